/*
 * Registers a team with the server. The register button's handler URL-encodes the six text fields
 * through enc and adds the logged-in uid. It sends them as one GET to the addUnion endpoint from a
 * worker thread, using connServerForResult. The reply's "result" is stored in upok, and a what-0
 * message is posted to mHandler. On the main thread mHandler turns that value into a dialog
 * through daanjiaodui and dismisses the loading dialog that the click showed.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 团队注册
 */
public class RegisterassActivity extends Activity {
	ImageButton tdzcback;
	EditText edtname2, edthz, edtmsz, edtcjr, edtphone, edtcity2;
	Button btnreg2;
	HKDialogLoading mydialog;
	/**
	 * Written by the worker thread just before it posts the what-0 message, and read by mHandler,
	 * so it always holds the result of the latest request.
	 */
	String upok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering lets SysApplication.exit() finish this screen together with the others.
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.registerass);
		init();
	}

	public void init() {
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		tdzcback = (ImageButton) findViewById(R.id.tdzcback);
		edtname2 = (EditText) findViewById(R.id.edtname2);
		edthz = (EditText) findViewById(R.id.edthz);
		edtmsz = (EditText) findViewById(R.id.edtmsz);
		edtcjr = (EditText) findViewById(R.id.edtcjr);
		edtphone = (EditText) findViewById(R.id.edtphone);
		edtcity2 = (EditText) findViewById(R.id.edtcity2);
		btnreg2 = (Button) findViewById(R.id.btnreg2);
		tdzcback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnreg2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mydialog.show();
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Each field goes through enc so that spaces, '&' and Chinese text
							// cannot break the query, and an empty field is sent as an empty
							// parameter. The uid is appended unencoded.
							String urldo = "http://" + MainActivity.mainurl + "/api/addUnion.aspx?unionname="
									+ enc(edtname2) + "&chairman=" + enc(edthz) + "&secretary=" + enc(edtmsz)
									+ "&contact=" + enc(edtcjr) + "&phone=" + enc(edtphone) + "&city=" + enc(edtcity2)
									+ "&uid=" + MainActivity.loginuid;
							// connServerForResult returns "" on a non-200 status or a network
							// error. The JSONObject constructor then throws JSONException, and the
							// catch below only dismisses the loading dialog, so no result dialog
							// appears.
							JSONObject temp = new JSONObject(connServerForResult(urldo));
							upok = temp.getString("result");
							Message message = new Message();
							message.what = 0;
							// The AlertDialogs in daanjiaodui are built on the main thread, so the
							// result is handed over through mHandler instead of being shown from
							// this worker.
							mHandler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
							mydialog.dismiss();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							mydialog.dismiss();
						}
					}
				});
				thread.start();
			}
		});
	}

	/**
	 * Form-encodes the field text as UTF-8, so "a b&c" becomes "a+b%26c". UTF-8 is a charset every
	 * Java platform must support.
	 */
	private String enc(EditText edt) throws UnsupportedEncodingException {
		return URLEncoder.encode(edt.getText().toString(), "UTF-8");
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Only "0" and "ERROR" count as failure. Any other value is taken as success.
				if (upok.equals("0") || upok.equals("ERROR")) {
					daanjiaodui("-1");
				} else {
					daanjiaodui("0");
				}
				mydialog.dismiss();
			}
		}
	};

	/**
	 * re "0" shows the success dialog, whose OK button closes this screen. re "-1" shows the
	 * failure dialog and leaves the form filled for another try. Any other value shows nothing.
	 */
	public void daanjiaodui(String re) {
		if (re.equals("0")) {
			new AlertDialog.Builder(this).setTitle("注册成功")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		}
		if (re.equals("-1")) {
			new AlertDialog.Builder(this).setTitle("注册失败")
					.setIcon(R.drawable.err).show();
		}
	}

	/**
	 * Blocks until the server answers, so it is called only from worker threads. It uses a new
	 * client per call, returns the body only for status 200, and returns "" otherwise. Exceptions
	 * are printed and not rethrown.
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
