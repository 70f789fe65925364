/*
 * Home screen. Plain buttons open their screens directly through go(), while the challenge button
 * first asks the server for the current challenge on a worker thread. That thread stores the name
 * in CHALLENGENAME and sends what=0 (found), 1 (server reports none) or 2 (unreadable reply).
 * mHandler opens ChallridderActivity for 0 and an info dialog for 1.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页（"sy"标签）：各功能入口
 */
public class HomeActivity extends Activity {
	HKDialogLoading mydialog;
	String CHALLENGENAME;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_main);
		init();
	}

	public void init() {
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		go(R.id.ttxy, MyflinfoActivity.class);
		go(R.id.mtfc, RanktabActivity.class);
		go(R.id.yhmp, YhmpwelcomeActivity.class);
		go(R.id.zcmh, ZcmhlistActivity.class);
		go(R.id.mtkx, MctxinfoActivity.class);
		go(R.id.gssm, GssminfoActivity.class);
		go(R.id.jmpx, JmpxwelcomeActivity.class);
		// 擂台赛：先取本期擂台赛名称
		((Button) findViewById(R.id.dhlt)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mydialog.show();
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Returns "" on a network error or a non-200 status; that fails both JSON
						// parses below and leaves what at 2.
						String res = connServerForResult("http://" + MainActivity.mainurl
								+ "/api/getNowChallInfo.aspx");
						Message message = new Message();
						// Default for any reply that matches neither expected shape.
						message.what = 2;
						try {
							// 无擂台赛时返回 {"result":"0"}
							if (new JSONObject(res).getString("result").equals("0")) {
								message.what = 1;
							}
						} catch (JSONException e) {
							try {
								JSONArray arr = new JSONArray(res);
								CHALLENGENAME = ((JSONObject) arr.get(0)).getString("CHALLENGENAME");
								message.what = 0;
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
						mHandler.sendMessage(message);
					}
				});
				thread.start();
			}
		});
	}

	// 按键打开对应界面
	private void go(int id, final Class<?> cls) {
		((Button) findViewById(id)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, cls));
			}
		});
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Intent intent = new Intent(HomeActivity.this, ChallridderActivity.class);
				intent.putExtra("CHALLENGENAME", CHALLENGENAME);
				startActivity(intent);
			}
			if (msg.what == 1) {
				new AlertDialog.Builder(HomeActivity.this).setTitle("当前没有进行中的擂台赛")
						.setIcon(android.R.drawable.ic_dialog_info).show();
			}
			// Runs for every code, including 2, so the spinner is closed whatever the reply was.
			mydialog.dismiss();
		}
	};

	/**
	 * Blocking GET that returns the body on status 200 and "" otherwise or on any exception. It
	 * shuts the connection manager down after a response arrives.
	 */
	private String connServerForResult(String url) {
		HttpGet httpRequest = new HttpGet(url);
		String strResult = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}
}
