/*
 * Logs in with a user name and password. The button copies both fields into user and pwsd, then a
 * worker thread queries the server and copies the returned profile and team data into
 * MainActivity's static login fields. It records a login log entry and sends what=0, or what=1 on
 * any exception. mHandler then either saves the credentials and switches the main tab host to
 * "info", or shows an error dialog.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录（"gdbz"标签，未登录时显示）
 */
public class RegisterActivity extends Activity {
	EditText username, password;
	Button button;
	TextView forget;
	HKDialogLoading mydialog;
	/**
	 * Captured on the main thread before the worker starts, then read by both the worker and the
	 * handler.
	 */
	String user, pwsd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.register);
		init();
	}

	public void init() {
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		button = (Button) findViewById(R.id.button);
		forget = (TextView) findViewById(R.id.forget);
		forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RegisterActivity.this, PwdgetActivity.class));
			}
		});
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				user = username.getText().toString();
				pwsd = password.getText().toString();
				mydialog.show();
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						Message message = new Message();
						try {
							// Both values are URL-encoded as UTF-8, so characters such as & or
							// Chinese text survive in the query.
							String res = connServerForResult("http://" + MainActivity.mainurl
									+ "/api/getuser.aspx?name=" + URLEncoder.encode(user, "UTF-8")
									+ "&pwd=" + URLEncoder.encode(pwsd, "UTF-8"));
							// 用户名或密码错误时返回 []，get(0) 抛出异常
							JSONArray arr = new JSONArray(res);
							JSONObject temp = (JSONObject) arr.get(0);
							String UID = temp.getString("ID");
							String PUBNAME = temp.getString("PUBNAME");
							String TIGERNUMBER = temp.getString("TIGERNUMBER");
							String USERICONURL = temp.getString("USERICONURL");
							String INTEGRALNUMBER = temp.getString("INTEGRALNUMBER");
							String USERNAME = temp.getString("USERNAME");
							String EMAIL = temp.getString("EMAIL");
							String UnionInfo = temp.getString("UnionInfo");
							// A value other than "0" is itself JSON text describing the team and
							// is parsed separately; with "0" the team fields in MainActivity are
							// left untouched.
							if (!UnionInfo.equals("0")) {
								JSONObject temp1 = new JSONObject(UnionInfo);
								String Chairman = temp1.getString("Chairman");
								String UnionID = temp1.getString("ID");
								String Secretary = temp1.getString("Secretary");
								String UNIONNAME = temp1.getString("UNIONNAME");
								MainActivity.loginuuid = UnionID;
								MainActivity.loginUNIONNAME = UNIONNAME;
								// Becomes "1" only when the user name equals the team's Chairman
								// or Secretary.
								MainActivity.loginmain = "0";
								if (USERNAME.equals(Chairman) || USERNAME.equals(Secretary)) {
									MainActivity.loginmain = "1";
								}
							}

							// The reply is ignored, so an empty or failed log request does not
							// fail the login.
							connServerForResult("http://" + MainActivity.mainurl
									+ "/api/addLoginLog.aspx?uid=" + UID);

							// Assigned only after every profile field has parsed, so a missing
							// field fails the login before loginstatus becomes "1".
							MainActivity.loginstatus = "1";
							MainActivity.loginuid = UID;
							MainActivity.loginpubname = PUBNAME;
							MainActivity.loginTIGERNUMBER = TIGERNUMBER;
							MainActivity.loginUSERICONURL = USERICONURL;
							MainActivity.loginINTEGRALNUMBER = INTEGRALNUMBER;
							MainActivity.loginemail = EMAIL;
							MainActivity.loginname = user;
							message.what = 0;
						} catch (Exception e) {
							e.printStackTrace();
							message.what = 1;
						}
						mHandler.sendMessage(message);
					}
				});
				thread.start();
			}
		});
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// 保存帐号，下次启动时自动登录
				getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
						.putString("USER_NAME", user).putString("PASSWORD", pwsd).commit();
				MainActivity.tabHostmain.setCurrentTabByTag("info");
			}
			if (msg.what == 1) {
				new AlertDialog.Builder(RegisterActivity.this).setTitle("用户名或密码错误")
						.setIcon(R.drawable.err).show();
			}
			// Runs for both outcomes, so the spinner never outlives the reply.
			mydialog.dismiss();
		}
	};

	/**
	 * Blocking GET from the worker thread; it returns the body on 200 and "" otherwise.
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
