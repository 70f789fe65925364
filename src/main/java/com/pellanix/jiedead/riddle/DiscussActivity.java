/*
 * Lets the user give a half-step star rating and a written comment, and sends both to the server's
 * addEvalInfo endpoint. onStart fills rid from the launching intent and uid from
 * MainActivity.loginuid. The submit button builds the request on a background thread, stores the
 * JSON reply's result field in upok and posts message 0. mHandler then reads upok to pick the
 * failure or success dialog, and the success dialog's button closes the screen.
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
import android.widget.RatingBar;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussActivity extends Activity{
	Button comit;
	ImageButton back;
	EditText conect;
	String rid;
	RatingBar starts;
	String uid;
	String upok;
	HKDialogLoading mydialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.discuss);
		init();
	}
	public void init() {
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		back = (ImageButton) findViewById(R.id.discussback);
		comit = (Button) findViewById(R.id.pinglunup);
		conect = (EditText) findViewById(R.id.edtpingjia);
		starts = (RatingBar) findViewById(R.id.pingjiaBar);
		// Half-star steps keep every rating a multiple of 0.5, so doubling it for the score always
		// gives a whole number.
		starts.setStepSize(0.5f);
		 //设置星级变更监听器
		starts.setOnRatingBarChangeListener(new RatingBarListener());
		comit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mydialog.show();
				Thread thread=new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							// The score is the star count doubled and cut to int, e.g. 3.5 stars
							// gives 7. The comment text is UTF-8 percent-encoded so spaces and
							// non-ASCII characters survive in the query string.
							String urls="http://"+MainActivity.mainurl+"/api/addEvalInfo.aspx?uid="+uid+"&rid="+rid
									+"&score="+String.valueOf(((int)(starts.getRating()*2)))+"&desc="+URLEncoder.encode(conect.getText().toString(),"UTF-8");
							String res=connServerForResult(urls);
							// A failed request comes back from connServerForResult as an empty
							// string, which is not valid JSON and lands in the JSONException
							// branch.
							JSONObject temp=new JSONObject(res);
							upok=temp.getString("result");
							Message message = new Message();
							message.what = 0;
							mHandler.sendMessage(message);

						}catch(JSONException e){
							e.printStackTrace();
							// Setting upok to "0" makes the handler show the failure dialog for an
							// unparsable reply.
							upok="0";
							Message message = new Message();
							message.what = 0;
							mHandler.sendMessage(message);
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
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		try{
			rid=getIntent().getStringExtra("rid");
			uid=MainActivity.loginuid;

		}catch(Exception e)
		{
			Toast.makeText(DiscussActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
		}
		super.onStart();
	}
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what==0){
				// Any result other than "0" or "error" counts as success.
				if(upok.equals("0")||upok.equals("error")){
					//提交失败
					daanjiaodui("0");
				}else{
					//提交成功，确定后关闭当前界面
					daanjiaodui("1");
				}
				mydialog.dismiss();
			}
		}
	};
	/**
	 * "0" shows a failure dialog that leaves the form open, and "1" shows a success dialog whose
	 * button finishes the activity. Any other value shows nothing.
	 */
	public void daanjiaodui(String re){
		if(re.equals("0")){
			new AlertDialog.Builder(DiscussActivity.this).setTitle("评论失败！").setIcon(R.drawable.cuo).show();
		}
		if(re.equals("1")){
			new AlertDialog.Builder(DiscussActivity.this).setTitle("评论成功！").setIcon(R.drawable.dui)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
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
			// A new client is built for each call, and its connection manager is shut down after
			// the request completes.
			httpClient.getConnectionManager().shutdown();
		}catch(Exception e){
			e.printStackTrace();
		}
		return strResult;
	}
	private class RatingBarListener implements RatingBar.OnRatingBarChangeListener {

		// 星级变化时的回调
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
									boolean fromUser) {
		}
	}
}
