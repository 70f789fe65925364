/*
 * Form for creating a challenge: name, hosting team (prefilled with the user's team), start date
 * and end date. The submit button shows the spinner and sends every field plus MainActivity's team
 * and user ids as one GET on a worker thread. The reply's "result" goes into upok, and message 1
 * makes mHandler show success or failure on the main thread.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创办擂台赛
 */
public class MycreatchallActivity extends Activity {

	// ************变量定义区**************//
	ImageButton createchallback;
	EditText edtchallname;
	EditText edtcreatechalluname;
	EditText edtcreatechallsdate;
	EditText edtcreatechalledate;
	Button btncreatechall;
	HKDialogLoading mydialog;
	/**
	 * Written by the worker thread before message 1 is sent, and read by the handler afterwards.
	 */
	String upok;

	// ********************自定义函数区************************//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.createchall);
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		createchallback = (ImageButton) findViewById(R.id.createchallback);
		edtchallname = (EditText) findViewById(R.id.edtchallname);
		edtcreatechalluname = (EditText) findViewById(R.id.edtcreatechalluname);
		edtcreatechallsdate = (EditText) findViewById(R.id.edtcreatechallsdate);
		edtcreatechalledate = (EditText) findViewById(R.id.edtcreatechalledate);
		btncreatechall = (Button) findViewById(R.id.btncreatechall);
		// 承办团队默认为本人所在团队
		edtcreatechalluname.setText(MainActivity.loginUNIONNAME);

		createchallback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		btncreatechall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mydialog.show();
				Thread thread = new Thread(new Runnable() {
					// 在后台线程中连接服务器
					public void run() {
						// The typed fields go through Uri.encode, so spaces, ampersands and
						// Chinese characters cannot split the query; the two ids are appended as
						// they are.
						try {
							// 日期格式 yyyy-MM-dd
							String urldo = "http://" + MainActivity.mainurl
									+ "/api/addChallenge.aspx?name="
									+ Uri.encode(edtchallname.getText().toString())
									+ "&unname="
									+ Uri.encode(edtcreatechalluname.getText().toString())
									+ "&sdate="
									+ Uri.encode(edtcreatechallsdate.getText().toString())
									+ "&edate="
									+ Uri.encode(edtcreatechalledate.getText().toString())
									+ "&unid=" + MainActivity.loginuuid
									+ "&uid=" + MainActivity.loginuid;
							// An empty reply after a failed request makes the JSONObject
							// constructor throw, which lands in the catch below.
							String res = connServerForResult(urldo);
							JSONObject temp = new JSONObject(res);
							upok = temp.getString("result");
							// 信息读取完成，返回mHandler
							Message message = new Message();
							message.what = 1;
							mHandler.sendMessage(message);
						} catch (JSONException e) {
							// Without a message the handler never runs, so the spinner is
							// dismissed here and no result dialog is shown.
							e.printStackTrace();
							mydialog.dismiss();
						}
					}// 进程结束
				});
				thread.start();
			}
		});
	}

	/**
	 * 存储线程完成后回来的message
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// The server signals failure with "0" or "ERROR"; any other value counts as
				// created.
				if (upok.equals("0") || upok.equals("ERROR")) {
					daanjiaodui("-1");
				} else {
					daanjiaodui("0");
				}
				// Runs after the result dialog is built, so only that dialog stays on screen.
				mydialog.dismiss();
			}
		}
	};

	public void daanjiaodui(String re) {
		if (re.equals("0")) {
			new AlertDialog.Builder(this)
					.setTitle("创办成功")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Success closes the form only once confirmed; the failure
									// dialog has no button and leaves the form filled in for
									// editing.
									finish();
								}
							}).show();
		}
		if (re.equals("-1")) {
			new AlertDialog.Builder(this).setTitle("创办失败，请检查填写的信息")
					.setIcon(R.drawable.err).show();
		}
	}

	// 联网读回数据并处理的程序
	private String connServerForResult(String url) {
		// Blocking GET that returns the body on HTTP 200 and "" otherwise or on any exception.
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
}
