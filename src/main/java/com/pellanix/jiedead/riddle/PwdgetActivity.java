/*
 * Asks the server to send a password-recovery email for a user name and email address. It then
 * reports success or failure in a dialog. The button shows the loading dialog and starts a worker
 * thread that sends the request and stores the server's "result" value in upok. The worker then
 * posts message 1, and mHandler, on the main thread, turns upok into a code for daanjiaodui.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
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
 * 密码找回
 */
public class PwdgetActivity extends Activity {

	// ************变量定义区**************//
	ImageButton forgetback;
	Button forgetbtn;
	EditText forgetname;
	EditText forgetfmail;
	HKDialogLoading mydialog;
	/**
	 * The server's raw "result" value. The worker thread writes it before posting message 1, and
	 * mHandler reads it only after that message arrives.
	 */
	String upok;

	// ********************自定义函数区************************//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.forgetpwd);
		init();
	}

	public void init() {
		mydialog = new HKDialogLoading(PwdgetActivity.this, R.style.HKDialog);
		forgetback = (ImageButton) findViewById(R.id.forgetback);
		forgetbtn = (Button) findViewById(R.id.forgetbtn);
		forgetname = (EditText) findViewById(R.id.forgetname);
		forgetfmail = (EditText) findViewById(R.id.forgetfmail);

		forgetback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		forgetbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mydialog.show();
				Thread thread = new Thread(new Runnable() {
					// 在后台线程中连接服务器
					public void run() {
						try {
							// Uri.encode percent-escapes both inputs so characters such as "&" or
							// spaces cannot split the query; "a b" becomes "a%20b".
							String urldo = "http://" + MainActivity.mainurl
									+ "/api/findpwd.aspx?name="
									+ Uri.encode(forgetname.getText().toString()) + "&"
									+ "email="
									+ Uri.encode(forgetfmail.getText().toString());
							// 连接服务器获取数据
							String res = connServerForResult(urldo);
							// An empty or non-JSON response throws here. No message is posted
							// then, so no result dialog appears.
							JSONObject temp = new JSONObject(res);
							upok = temp.getString("result");
							// 信息读取完成，返回mHandler
							Message message = new Message();
							message.what = 1;
							mHandler.sendMessage(message);
						} catch (JSONException e) {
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
				// Any result except "0" or "ERROR" counts as success. For example, "1" shows the
				// sent dialog, while "0" shows the failure dialog.
				if (!upok.equals("0") && !upok.equals("ERROR")) {
					daanjiaodui("0");
				} else {
					daanjiaodui("-1");
				}
				mydialog.dismiss();
			}

		}
	};

	/***********************************************************************************/

	public void daanjiaodui(String result) {
		// Only the codes "0" and "-1" produce a dialog; any other value just closes the loader.
		if (result.equals("0")) {
			new AlertDialog.Builder(this)
					.setTitle("邮件发送成功")
					.setIcon(android.R.drawable.ic_dialog_info)
					.show();
		}

		if (result.equals("-1")) {
			new AlertDialog.Builder(this).setTitle("邮件已发送失败")
					.setIcon(R.drawable.err).show();
		}

		// The handler also dismisses the loader after this call, so it closes on either path.
		mydialog.dismiss();
	}

	// 联网读回数据并处理的程序
	private String connServerForResult(String url) {
		// 创建HttpGet连接对象
		HttpGet httpRequest = new HttpGet(url);
		// Stays empty unless the request succeeds with status 200; an exception also returns "".
		String strResult = "";
		// 使用HttpClient发送请求，分析返回结果
		try {
			// 创建HttpClient对象
			HttpClient httpClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)// 判断请求是否成功
			{
				// 获得响应信息
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 返回结果
		return strResult;
	}
}
