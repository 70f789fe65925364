/*
 * Entry screen: the back button closes it and another button opens YhmpmainActivity. daanjiaodui
 * maps a code to a dialog, and connServerForResult is the same blocking GET helper the other
 * screens use.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class YhmpwelcomeActivity extends Activity {
	ImageButton yhmp1back;
	Button yhmpin,yhmpbottom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.yhmp1);
		init();
	}

	public void init() {
		yhmp1back = (ImageButton) findViewById(R.id.yhmp1back);
		yhmpin = (Button) findViewById(R.id.yhmpin);
		yhmpbottom = (Button) findViewById(R.id.yhmpbottom);
		
		yhmp1back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		yhmpin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No extras are passed; YhmpmainActivity loads its own riddle in onStart.
				Intent intent=new Intent(YhmpwelcomeActivity.this, YhmpmainActivity.class);
				startActivity(intent);
			}
		});
		
		yhmpbottom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	}


	// 答案检验及其他类型反馈
	public void daanjiaodui(String RE) {
		// Code "0" shows a success dialog and "-1" a network-error dialog; other codes show
		// nothing.
		if (RE.equals("0")) {
			new AlertDialog.Builder(this).setTitle("提交成功")
					.setIcon(android.R.drawable.ic_dialog_info).show();
		}

		if (RE.equals("-1")) {
			new AlertDialog.Builder(this).setTitle("网络异常，请联系管理员")
					.setIcon(R.drawable.err).show();
		}
	}

	/**
	 * Blocking call; returns the body only on HTTP 200, and "" on any other status or exception.
	 */
	private String connServerForResult(String url) {
		HttpGet httpRequest = new HttpGet(url);
		String strResult = "";
		try {
			// 获取HttpClient对象
			HttpClient httpClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取得返回的Json字符串
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strResult;
	}

}
