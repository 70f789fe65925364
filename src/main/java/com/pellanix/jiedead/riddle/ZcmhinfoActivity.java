/*
 * Shows the details of one themed riddle event and lets the user enter it. onStart reads the "tid"
 * and "state" extras and calls getinfo, which fetches the event as JSON on a worker thread and
 * stores its fields in the String members. The worker then posts message 1 to mHandler, which
 * fills the text views on the UI thread and closes the loading dialog. The enter button reads the
 * shared "state" and either opens ZcmhridderActivity or shows a notice through daanjiaodui.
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
import android.widget.ImageButton;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ZcmhinfoActivity extends Activity{

	ImageButton zcmhinfoback;
	Button zcmhinfoin;
	TextView zcmhinofname, zcmhinfosdate, zcmhinfoinfo,
			zcmhinfoedate, zcmhinofwelcome;
	HKDialogLoading mydialog;
	String tid,state;
	String MWTITLE;
	String STARTDATE;
	String DESCRIPTION;
	String ENDDATE;
	String CREATEDEPART;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.zcmhinfo);
		init();
	}
	
	@Override
	protected void onStart() {
		// The extras are read in onStart rather than onCreate, so every return to this screen
		// re-reads them and fetches the event again.
		Intent intent=getIntent();
		tid=intent.getStringExtra("tid");
		state=intent.getStringExtra("state");
		getinfo();
		super.onStart();
	}

	public void init() {
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		zcmhinfoback = (ImageButton) findViewById(R.id.zcmhinofback);
		zcmhinfoin = (Button) findViewById(R.id.zcmhinfoin);
		zcmhinofname = (TextView) findViewById(R.id.zcmhinofname);
		zcmhinfosdate = (TextView) findViewById(R.id.zcmhinfosdate);
		zcmhinfoinfo = (TextView) findViewById(R.id.zcmhinfoinfo);
		zcmhinfoedate = (TextView) findViewById(R.id.zcmhinfoedate);
		zcmhinofwelcome = (TextView) findViewById(R.id.zcmhinofwelcome);

		zcmhinfoback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		zcmhinfoin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only state "3" opens the riddle list, passing the loaded MWTITLE as its title;
				// if the fetch has not finished yet, MWTITLE is still null.
				if (state.equals("3")) {
					Intent intent=new Intent(ZcmhinfoActivity.this,ZcmhridderActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("title", MWTITLE);
					startActivity(intent);
				}else {
					daanjiaodui(state);
				}
			}
		});
	}
	
	public void getinfo(){
		mydialog.show();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// tid is appended to the query string as it is, with no encoding.
					String resmes = "http://"+MainActivity.mainurl+"/api/getThemeRiddlebyid.aspx?id="
							+ tid;
					String res = connServerForResult(resmes);
					JSONObject temp = new JSONObject(res);
					MWTITLE = temp.getString("MWTITLE");
					STARTDATE = temp.getString("STARTDATE");
					DESCRIPTION = temp.getString("DESCRIPTION");
					ENDDATE = temp.getString("ENDDATE");
					CREATEDEPART=temp.getString("CREATEDEPART");
					Message message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
					mydialog.dismiss();
				}
			}
		});
		thread.start();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				zcmhinofname.setText("主办单位："+CREATEDEPART);
				zcmhinfosdate.setText("开始时间："+STARTDATE);
				zcmhinfoedate.setText("结束时间："+ENDDATE);
				// The server sends "0" for an empty description, so it is shown as a blank after
				// the label.
				if (DESCRIPTION.equals("0")) {
					DESCRIPTION="";
				}
				zcmhinfoinfo.setText("相关事项："+DESCRIPTION);
				zcmhinofwelcome.setText(MWTITLE);
				mydialog.dismiss();
			}
		}
	};

	/**
	 * Maps state "0", "1" and "2" to an info dialog each. Any other value, such as "3", shows
	 * nothing.
	 */
	public void daanjiaodui(String re) {
		if (re.equals("0")) {
			new AlertDialog.Builder(ZcmhinfoActivity.this)
					.setTitle("该谜会还未开始").setIcon(android.R.drawable.ic_dialog_info)
					.show();
		}
		if (re.equals("1")) {
			new AlertDialog.Builder(ZcmhinfoActivity.this)
					.setTitle("该谜会活动已结束")
					.setIcon(android.R.drawable.ic_dialog_info).show();
		}
		if (re.equals("2")) {
			new AlertDialog.Builder(ZcmhinfoActivity.this)
					.setTitle("无法参加自己创办的谜会")
					.setIcon(android.R.drawable.ic_dialog_info).show();
		}
	}

	/**
	 * Blocking GET that returns the response body only for HTTP 200. Any other status, or any
	 * exception, yields "". It must run off the UI thread, and a new client is built for each
	 * call.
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
