/*
 * Collects a free-text opinion and sends it to the server's addConsultation endpoint together with
 * MainActivity.loginuid. The submit button shows the loading dialog and starts a background
 * thread. That thread either sends the request and stores the reply's result field in upok, or
 * skips the request when the box is empty. Both paths post message 0. mHandler then checks the
 * text again and calls daanjiaodui with "-2" for empty input, "-1" for a failed reply or "0" for
 * success.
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

public class FeedbackActivity extends Activity {
	String upok;
	Button feedbtn;
	ImageButton feedback1;
	EditText feededt;
	HKDialogLoading mydialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.feedback);
		init();
	}
	public void init() {
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		feedback1 = (ImageButton) findViewById(R.id.feedback1);
		feedbtn = (Button) findViewById(R.id.feedbtn);
		feededt = (EditText) findViewById(R.id.feededt);
		feededt.setHint("请输入您的宝贵意见");
		feedback1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		feedbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 提交反馈意见
				mydialog.show();
				Thread thread=new Thread(new Runnable() {
					@Override
					public void run() {
						// Only an exactly empty string counts as empty, so a box holding just
						// spaces is still sent.
						if(!feededt.getText().toString().equals("")){
							try{
								// title=1 and tag=0 are the same for every submission; only des
								// and uid change.
								String urldo="http://"+MainActivity.mainurl+"/api/addConsultation.aspx?" +
										"title=1&tag=0&des="+URLEncoder.encode(feededt.getText().toString(),"UTF-8")+"&uid="+MainActivity.loginuid;
								String res=connServerForResult(urldo);
								// A failed request returns an empty string, which fails JSON
								// parsing and reaches the catch. The catch sets upok to "0", so
								// the handler reports failure.
								JSONObject temp=new JSONObject(res);
								upok=temp.getString("result");
								Message message = new Message();
								message.what = 0;
								mHandler.sendMessage(message);
							}catch(JSONException e){
								e.printStackTrace();
								mydialog.dismiss();
								upok = "0";
								Message message = new Message();
								message.what = 0;
								mHandler.sendMessage(message);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								mydialog.dismiss();
							}
						}else{
							// 内容为空，交给界面提示
							Message message = new Message();
							message.what = 0;
							mHandler.sendMessage(message);
						}

					}
				});
				thread.start();
			}
		});
	}

	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what==0){
				// The text is read again here instead of being carried in the message, so it
				// reflects the box when the handler runs.
				if(!feededt.getText().toString().equals("")){
					// Only "0" and "ERROR" count as failure; any other result value is treated as
					// success.
					if(upok.equals("0")||upok.equals("ERROR")){
						//提交失败
						daanjiaodui("-1");
					}else{
						//提交成功
						daanjiaodui("0");
					}
				}else{
					//未填写内容
					daanjiaodui("-2");
				}
				mydialog.dismiss();
			}
		}
	};

	/**
	 * Only the success dialog finishes the activity. The "-1" and "-2" dialogs leave the form open
	 * for editing and resubmitting.
	 */
	public  void daanjiaodui(String re){
		if(re.equals("0")){
			new AlertDialog.Builder(FeedbackActivity.this).setTitle("提交成功")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
		}
		if(re.equals("-1")){
			new AlertDialog.Builder(FeedbackActivity.this).setTitle("网络异常，请与管理员联系").setIcon(
					R.mipmap.cuo
			).show();
		}
		if(re.equals("-2")){
			new AlertDialog.Builder(FeedbackActivity.this).setTitle("请输入意见内容").setIcon(
					android.R.drawable.ic_dialog_info
			).show();
		}
	}
	/*从服务器获取信息的方法*/
	private String connServerForResult(String url) {
		// Returns the body only for status 200. Any other status or thrown exception leaves the
		// empty string.
		HttpGet httpRequest=new HttpGet(url);
		String strResult = "";
		try{
			HttpClient httpClient=new DefaultHttpClient();
			HttpResponse httpResponse=httpClient.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode()==200){
				strResult=EntityUtils. toString(httpResponse.getEntity());
			}
			httpClient.getConnectionManager().shutdown();
		}catch(Exception e){
			e.printStackTrace();
		}
		return strResult;
	}
}
