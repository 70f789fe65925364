/*
 * Lets the user score one riddle. The riddle text and ids arrive as intent extras from the judging
 * list and are shown in onStart. The submit button sends the rating bar's whole-star value, the
 * riddle id, the user id and pid to the server on a worker thread. The reply's result field is
 * stored in upok, and message 1 is posted to mHandler. The handler shows a failure dialog, or a
 * success dialog whose button closes the screen.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JmpxpingfengActivity extends Activity {

	TextView jmpxpfmm;
	TextView jmpxpfmu;
	TextView jmpxpfmg;
	TextView jmpxpfmd;
	RatingBar jmpxpfbar;
	Button jmpxpftj;
	ImageButton jmpxpfback;
	
	/**
	 * upok is written by the worker thread before it posts message 1, and mHandler reads it only
	 * after that message arrives.
	 */
	String jmpxlistid,jmpxlistmm,jmpxlistmu,jmpxlistmg,jmpxlistmd,jmpxlistpid,upok,tag;

	HKDialogLoading mydialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.jmpxpingfeng);
		init();
	}

	@Override
	protected void onStart() {
		// Runs after onCreate's init, so the views already exist. Extras are re-read and the texts
		// reset every time the screen becomes visible.
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		
		Intent intent = getIntent();
		jmpxlistid = intent.getStringExtra("jmpxlistid");
		jmpxlistmu = intent.getStringExtra("jmpxlistmu");
		jmpxlistmg = intent.getStringExtra("jmpxlistmg");
		jmpxlistmd = intent.getStringExtra("jmpxlistmd");
		jmpxlistmm = intent.getStringExtra("jmpxlistmm");
		jmpxlistpid = intent.getStringExtra("jmpxlistpid");
		jmpxpfmm.setText(jmpxlistmm);
		jmpxpfmu.setText(jmpxlistmu);
		jmpxpfmg.setText(jmpxlistmg);
		jmpxpfmd.setText(jmpxlistmd);
		jmpxpftj.setVisibility(View.VISIBLE);
		super.onStart();
	}

	public void init() {
		jmpxpfback = (ImageButton) findViewById(R.id.jmpxpfback);
		jmpxpftj = (Button) findViewById(R.id.jmpxpftj);
		jmpxpfmm = (TextView) findViewById(R.id.jmpxpfmm);
		jmpxpfmu = (TextView) findViewById(R.id.jmpxpfmu);
		jmpxpfmg = (TextView) findViewById(R.id.jmpxpfmg);
		jmpxpfbar = (RatingBar) findViewById(R.id.jmpxpfbar);
		jmpxpfmd = (TextView) findViewById(R.id.jmpxpfmd);
		// A step of 1 keeps ratings whole, so the int cast at submit time loses nothing, e.g. 4.0
		// becomes "4".
		jmpxpfbar.setStepSize(1);
		jmpxpfbar.setOnRatingBarChangeListener(new RatingBarListener());

		jmpxpftj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mydialog.show();
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String urls = "http://"
									+ MainActivity.mainurl
									+ "/api/addRiddlediscuss.aspx?rid="
									+ jmpxlistid + "&score="
									+ String.valueOf((int)jmpxpfbar.getRating())+"&uid="+MainActivity.loginuid+"&pid="+jmpxlistpid;
							// A failed request yields the empty initial result. new JSONObject
							// then throws, and the catch below marks the attempt failed.
							String res = connServerForResult(urls);
							JSONObject temp = new JSONObject(res);
							upok = temp.getString("result");
							Message message = new Message();
							message.what = 1;
							mHandler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
							mydialog.dismiss();
							// Sets failure and still posts message 1, so the user always sees a
							// result dialog.
							upok = "0";
							Message message = new Message();
							message.what = 1;
							mHandler.sendMessage(message);
						}
					}
				});
				thread.start();
				
			}
		});

		jmpxpfback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {				
				// Only "0" or "ERROR" count as failure. Any other result text is treated as
				// success.
				if (upok.equals("0") || upok.equals("ERROR")) {
					daanjiaodui("0");
				} else {
					daanjiaodui("1");
				}
				mydialog.dismiss();
			}
		}
	};
	/**
	 * re "0" shows a failure dialog with no button. "1" shows a success dialog whose confirm
	 * button finishes the screen. Any other value shows nothing.
	 */
	public void daanjiaodui(String re) {
		if (re.equals("0")) {
			new AlertDialog.Builder(JmpxpingfengActivity.this).setTitle("评论失败！").setIcon(R.drawable.cuo).show();
		}
		if (re.equals("1")) {
			new AlertDialog.Builder(JmpxpingfengActivity.this).setTitle("评论成功！").setIcon(R.drawable.dui)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							finish();
						}
					}).show();
		}
	}
	/**
	 * Performs a blocking GET that returns the body only for status 200. It prints any exception
	 * and returns the initial empty result.
	 */
	private String connServerForResult(String strUrl) {
		HttpGet httpRequest = new HttpGet(strUrl);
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

	/**
	 * Does nothing on change; the submit handler reads the current rating directly from jmpxpfbar.
	 */
	private class RatingBarListener implements RatingBar.OnRatingBarChangeListener {

		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
		}

	}

}
