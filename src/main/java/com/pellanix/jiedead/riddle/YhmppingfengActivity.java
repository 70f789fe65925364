/*
 * Lets the user score one entry with a whole-star rating bar and sends that score to the server.
 * onStart reads the entry's id, two text values and a tag from the Intent extras and shows the
 * texts. The submit button sends tag, id, the integer rating and uid on a worker thread, stores
 * the "result" value in upok and posts message 1. mHandler turns upok into a failure or success
 * dialog, and the success dialog's button closes the screen.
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
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class YhmppingfengActivity extends Activity {
	TextView yhmppfzz, yhmppfmm;
	Button yhmppftj;
	String upok;
	ImageButton yhmppfback;
	HKDialogLoading mydialog;
	String yhmplistid, yhmplistmg, yhmplistmm, tag;
	RatingBar yhmppfbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加入Activity到程序中
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.yhmppingfeng);
		init();
	}

	@Override
	protected void onStart() {
		// 加载load框
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		Intent intent = getIntent();
		// getStringExtra returns null for a missing extra, and string concatenation would then put
		// the text "null" into the request URL.
		yhmplistid = intent.getStringExtra("yhmplistid");
		yhmplistmg = intent.getStringExtra("yhmplistmg");
		yhmplistmm = intent.getStringExtra("yhmplistmm");
		yhmppfmm.setText(yhmplistmm);
		yhmppfzz.setText(yhmplistmg);
		tag = intent.getStringExtra("tag");
		// 评论
		
		yhmppftj.setVisibility(View.VISIBLE);
		super.onStart();
	}

	// 初始化
	public void init() {
		// 各种控件index与功能
		yhmppfback = (ImageButton) findViewById(R.id.yhmppfback);
		yhmppftj = (Button) findViewById(R.id.yhmppftj);
		yhmppfmm = (TextView) findViewById(R.id.yhmppfmm);
		yhmppfzz = (TextView) findViewById(R.id.yhmppfzz);
		yhmppfbar = (RatingBar) findViewById(R.id.yhmppfbar);
		// A step of 1 keeps the rating whole, so the int cast when building the URL loses nothing.
		yhmppfbar.setStepSize(1);
		// 评分条
		yhmppfbar.setOnRatingBarChangeListener(new RatingBarListener());

		yhmppftj.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mydialog.show();
				Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// Example: a rating of 3.0 is sent as score=3.
							String urls = "http://"+ MainActivity.mainurl
							+ "/api/v3_addCommentInfo2.aspx?tag="+ tag + "&cid=" + yhmplistid + "&score="
							+ String.valueOf((int) yhmppfbar.getRating())+ "&uid="+ MainActivity.loginuid;
							String res = connServerForResult(urls);
							// 取得JSON对象中的
							JSONObject temp = new JSONObject(res);
							upok = temp.getString("result");
							// 更新界面
							Message message = new Message();
							message.what = 1;
							mHandler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
							mydialog.dismiss();
							// "0" makes mHandler show the failure dialog.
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
		// 返回按钮
		yhmppfback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	// 根据服务器反馈信息进行操作
	public void daanjiaodui(String RE) {

		// 评论失败
		if (RE.equals("0")) {
			// Code "0" shows a failure dialog that has no button. Code "1" shows success, and its
			// button finishes the activity.
			new AlertDialog.Builder(this).setTitle("评论失败！")
					.setIcon(R.drawable.cuo).show();
		}
		// 评论成功
		if (RE.equals("1")) {
			new AlertDialog.Builder(this).setTitle("评论成功！")
					.setIcon(R.drawable.dui)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}

					})

					.show();
		}
	}

	// 更新界面
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Any reply other than "0" or "ERROR" counts as success.
				if (upok.equals("0") || upok.equals("ERROR")) {
					daanjiaodui("0");
				} else {
					daanjiaodui("1");
				}
				mydialog.dismiss();
			}
		}
	};

	// 访问网络
	private String connServerForResult(String url) {
		// Returns the body only on HTTP 200 and returns "" otherwise, which new JSONObject
		// rejects.
		HttpGet httpRequest = new HttpGet(url);
		String strResult = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strResult;
	}

	// 评分条
	private class RatingBarListener implements RatingBar.OnRatingBarChangeListener {

		/**
		 * The rating is read directly from the bar at submit time, so this listener keeps no
		 * state.
		 */
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
		}
	}
}
