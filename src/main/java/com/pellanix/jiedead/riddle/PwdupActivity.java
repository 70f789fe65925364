/*
 * Changes the logged-in user's password after checking the form locally. The outcome is shown as a
 * dialog. Each start clears the password fields and prefills the stored login email. The button
 * starts a worker thread that sends the request only if check() returns "0", stores the server's
 * "result" in upok and posts message 1 on every path. mHandler runs check() again on the main
 * thread. A local error code is shown first; otherwise upok decides between success and failure,
 * and success closes the screen.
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更改密码
 */
public class PwdupActivity extends Activity {

	// ************变量定义区**************//
	ImageButton pwdback;
	Button pwdbtn;
	EditText pwdold;
	EditText pwdnew;
	EditText pwdnewagain;
	EditText pwdemail;
	HKDialogLoading mydialog;
	/**
	 * The server's "result" value. It is written by the worker, or forced to "0" on a parse
	 * failure, and read by mHandler only when check() passes.
	 */
	String upok;

	// ********************自定义函数区************************//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.uppwd);
		init();
	}

	@Override
	protected void onStart() {
		// The dialog is rebuilt and the fields are cleared on every start, so reopening the screen
		// never shows passwords typed earlier.
		mydialog = new HKDialogLoading(PwdupActivity.this, R.style.HKDialog);
		pwdemail.setText(MainActivity.loginemail);
		pwdold.setText("");
		pwdnew.setText("");
		pwdnewagain.setText("");
		super.onStart();
	}

	public void init() {
		pwdback = (ImageButton) findViewById(R.id.pwdback);
		pwdbtn = (Button) findViewById(R.id.pwdbtn);
		pwdold = (EditText) findViewById(R.id.pwdold);
		pwdnew = (EditText) findViewById(R.id.pwdnew);
		pwdnewagain = (EditText) findViewById(R.id.pwdnewagain);
		pwdemail = (EditText) findViewById(R.id.pwdemail);

		pwdback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		pwdbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mydialog.show();
				Thread thread = new Thread(new Runnable() {
					// 在后台线程中连接服务器
					public void run() {

						// The request is sent only when the local checks pass. Either way a
						// message follows, so the loader is always closed by the handler.
						if (check().equals("0")) {
							try {
								// The uid is added to the URL as it is; the three user-typed
								// values are percent-encoded.
								String urldo = "http://" + MainActivity.mainurl
										+ "/api/updatePwd2.aspx?uid="
										+ MainActivity.loginuid + "&oldpwd="
										+ Uri.encode(pwdold.getText().toString())
										+ "&newpwd="
										+ Uri.encode(pwdnew.getText().toString())
										+ "&email="
										+ Uri.encode(pwdemail.getText().toString());
								// 连接服务器获取数据
								String res = connServerForResult(urldo);
								JSONObject temp = new JSONObject(res);
								upok = temp.getString("result");
								// 信息读取完成，返回mHandler
								Message message = new Message();
								message.what = 1;
								mHandler.sendMessage(message);
							} catch (JSONException e) {
								e.printStackTrace();
								mydialog.dismiss();
								// A bad or empty response is treated as result "0", so the handler
								// still runs and shows the failure dialog.
								upok = "0";
								Message message = new Message();
								message.what = 1;
								mHandler.sendMessage(message);
							}
						} else {
							// 输入不合法时不发送，也通知界面，以便关闭加载框并提示
							Message message = new Message();
							message.what = 1;
							mHandler.sendMessage(message);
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
				// The worker passes no code, so check() is run again here. Its error codes take
				// priority, which also keeps upok from being read when no request was sent and it
				// may still be null.
				String checked = check();
				if (!checked.equals("0")) {
					daanjiaodui(checked);
				} else if (!upok.equals("0") && !upok.equals("ERROR")) {
					daanjiaodui("0");
				} else {
					daanjiaodui("-1");
				}
				mydialog.dismiss();
			}

		}
	};

	// 发送前的判断："-2" 信息不完整，"-3" 两次新密码不一致，"-4" 邮箱不合法，"0" 可以发送
	String check() {
		// The email field is not tested here; an empty email fails the pattern and returns "-4".
		// The checks run in order, so a form that is both incomplete and mismatched reports "-2".
		if (pwdold.length() == 0 || pwdnew.length() == 0 || pwdnewagain.length() == 0) {
			return "-2";
		}
		// Example: new password "abc" with confirmation "abd" returns "-3".
		if (!pwdnew.getText().toString().equals(pwdnewagain.getText().toString())) {
			return "-3";
		}
		return isEmail(pwdemail.getText().toString()) ? "0" : "-4";
	}

	/********************************************************************/
	// 验证邮箱地址是否合法
	public boolean isEmail(String email) {
		String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/***********************************************************************************/

	public void daanjiaodui(String result) {
		// At most one branch matches a given code. Only the success dialog has a button, and
		// pressing it finishes the activity.
		if (result.equals("0")) {
			new AlertDialog.Builder(this)
					.setTitle("密码修改成功")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		}
		if (result.equals("-2")) {
			new AlertDialog.Builder(this).setTitle("请输入完整信息")
					.setIcon(R.drawable.err).show();
		}
		if (result.equals("-3")) {
			new AlertDialog.Builder(this).setTitle("2次密码输入不一致")
					.setIcon(R.drawable.err).show();
		}
		if (result.equals("-1")) {
			new AlertDialog.Builder(this)
					.setTitle("密码修改失败，请与管理员联系")
					.setIcon(R.drawable.err).show();
		}
		if (result.equals("-4")) {
			new AlertDialog.Builder(this).setTitle("邮箱格式不合法")
					.setIcon(R.drawable.err).show();
		}
		mydialog.dismiss();
	}

	// 联网读回数据并处理的程序
	private String connServerForResult(String url) {
		// 创建HttpGet连接对象
		HttpGet httpRequest = new HttpGet(url);
		// Stays empty unless the request returns status 200; a thrown exception also leaves "".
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
