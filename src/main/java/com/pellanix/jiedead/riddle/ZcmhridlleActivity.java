/*
 * Shows one riddle whose details come in through the launching Intent, fetches the user's current
 * rank for it and checks a typed answer against the expected one. Network calls run on plain
 * worker threads. Each thread calls connServerForResult, writes its results into shared fields
 * (upok, errstr, rank) and then posts a Message to mHandler, which updates the views on the main
 * thread. Message 1 ends the rank fetch. Message 2 ends a submission and picks a case code for
 * daanjiaodui, which shows the matching dialog and hides the loading dialog. init must run in
 * onCreate before onStart, because onStart and getscore use the views and dialog it sets up.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ZcmhridlleActivity extends Activity{
	 ImageButton dhltriddleback;
	 TextView dhltriddlerank,dhltriddletitle, dhltriddlemm,dhltriddlemg,dhltriddlemiu; 
	 Button submitButton;
	 Button dhltriddlebottom;
	 EditText dhltriddleda;
	 HKDialogLoading mydialog;
	 /**
	  * upok is written by both the rank thread and the submit thread and is read by the handler.
	  * rank keeps the value from getscore, so the ranking screen still gets the rank after a
	  * submit overwrites upok.
	  */
	 String rid,tid,rescheck,ANSWER,errstr,upok,rank;
	 Integer sint;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this); 
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.dhltriddle);
		init();

	}
	@Override
	protected void onStart() {
		// This runs on every start, so returning to this screen re-reads the extras, clears the
		// answer field and fetches the rank again.
		Intent intent=getIntent();
		rid = intent.getStringExtra("riddleid");
		tid = intent.getStringExtra("tid");
		ANSWER = intent.getStringExtra("ANSWER");
		dhltriddlemm.setText(intent.getStringExtra("dhltriddlemm"));
		dhltriddlemg.setText(intent.getStringExtra("dhltriddlemg"));
		dhltriddlemiu.setText(intent.getStringExtra("dhltriddlemiu"));
		dhltriddleda.setText("");
		String tit =intent.getStringExtra("dhltriddletitle");
		// Longer titles are cut to 12 characters; a 20-character title shows its first 12
		// characters followed by three dots.
		if (tit.length()>12) {
			tit=tit.substring(0,12)+"...";
		}
		dhltriddletitle.setText(tit);
		getscore(); 
		super.onStart();
	}
	/**
	 * For message 2, the typed text is compared with ANSWER and upok chooses the case. "0" means
	 * the save failed (code -1) and "-1" means the riddle was already answered (code 3). Any other
	 * value means the answer was saved, giving code 1 if it matches ANSWER or code 0 if it does
	 * not.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) 
        {
            if(msg.what == 1){
            	dhltriddlerank.setText(errstr);
            	mydialog.dismiss();
            } 
            if(msg.what == 2){
            	if(dhltriddleda.getText().toString().equals("")){
						daanjiaodui("2");
				} else if (dhltriddleda.getText().toString().equals(ANSWER)) {
					if(!upok.equals("0")){
						if(upok.equals("-1")){
							daanjiaodui("3");
						}else{
						// Only a saved correct answer adds 2 to the locally cached points; for
						// example, a cached "10" becomes "12".
						sint = Integer.parseInt(MainActivity.loginINTEGRALNUMBER);
						sint = sint + 2;
						MainActivity.loginINTEGRALNUMBER = String.valueOf(sint);
						daanjiaodui("1");
						}
					}else{
						daanjiaodui("-1");
					}
				} else {
					if(!upok.equals("0")){
						if(upok.equals("-1")){
							daanjiaodui("3");
						}else{
							daanjiaodui("0");
						}
					}else{
						daanjiaodui("-1");
					}
				}
            }
        }
	};
    public void getscore()
    { 
		mydialog.show();
    	Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String res,ress;
				try {
					// tag=0 asks for this user's result on riddle rid. The reply's "result" field
					// is the rank, and "0" means there is no score yet.
					res="http://"+MainActivity.mainurl+"/api/getThemeRiddleResult.aspx?tag=0&id="+rid+"&uid="+MainActivity.loginuid;
				    ress=connServerForResult(res);
					JSONObject temp = new JSONObject(ress);
					upok=temp.getString("result");
					rank=upok;
					if(upok.equals("0")){
						errstr="您目前无成绩";
					}else{
						errstr="您当前列"+upok+"位";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errstr="当前无排名";
				}
				Message message = new Message(); 
				message.what = 1; 
				mHandler.sendMessage(message);   
			}
			});
    	thread.start();
    }

	public void init() {
		mydialog = new HKDialogLoading(this,R.style.HKDialog);
		submitButton = (Button)findViewById(R.id.dhltriddletj);
		dhltriddlebottom= (Button)findViewById(R.id.dhltriddlebottom);
		dhltriddleda= (EditText)findViewById(R.id.dhltriddleda);
		dhltriddlemm= (TextView)findViewById(R.id.dhltriddlemm);
		dhltriddlemg= (TextView)findViewById(R.id.dhltriddlemg);
		dhltriddlemiu= (TextView)findViewById(R.id.dhltriddlemiu);
		dhltriddlerank= (TextView)findViewById(R.id.dhltriddlerank);
		dhltriddleback= (ImageButton)findViewById(R.id.dhltriddleback);
		dhltriddletitle= (TextView)findViewById(R.id.dhltriddletitle);
		dhltriddleback.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				ZcmhridlleActivity.this.finish();
			}});  
		submitButton.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				// An empty answer is rejected before any request is sent.
				if (dhltriddleda.getText().toString().equals("")) {
					daanjiaodui("2");
					return;
				}
				mydialog.show();
		    	Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						String res,ress;
						// rescheck tells the server whether the text matched ANSWER exactly, using
						// case-sensitive String.equals.
						if(dhltriddleda.getText().toString().equals(ANSWER)){
							rescheck="1";
						}else{
							rescheck="0";
						}
						try {
							// The riddle id rid is sent in the tid parameter. The answer is
							// URL-encoded as UTF-8 so any characters survive in the query.
							res="http://"+MainActivity.mainurl+"/api/savethemeriddle.aspx?res="+rescheck+"&uid="+MainActivity.loginuid+"&tid="+rid+"&ans="+java.net.URLEncoder.encode(dhltriddleda.getText().toString(),"UTF-8");
						    ress=connServerForResult(res);
							JSONObject temp = new JSONObject(ress);
							upok=temp.getString("result"); 
							Message message = new Message(); 
							message.what = 2; 
							mHandler.sendMessage(message); 
						} catch (JSONException e) {
							e.printStackTrace();
							mydialog.dismiss();
							upok = "0";
							Message message = new Message();
							message.what = 2;
							mHandler.sendMessage(message);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							mydialog.dismiss();
						}  
					}
					});
		    	thread.start(); 
		}}); 
		dhltriddlebottom.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opens the ranking screen with this riddle's id and the rank from getscore, not
				// the submit reply.
				Intent intent = new Intent(ZcmhridlleActivity.this, ZcmhttopActivity.class);
				intent.putExtra("tid", rid); 
				intent.putExtra("upok", rank); 
				startActivity(intent);
			}}); 
	}
	/**
	 * Maps a case code to a dialog: "1" correct (its button closes this screen), "0" wrong, "2"
	 * empty input, "3" already answered and "-1" network error. Codes "0" and "3" also clear the
	 * input, and every code hides the loading dialog at the end.
	 */
	public void daanjiaodui(String re){
		if(re.equals("0")){
			new AlertDialog.Builder(this).setTitle("可惜差一点，加油！")
			.setIcon(R.drawable.cuo)
			.show();
			dhltriddleda.setText("");
		}
		if (re.equals("3")) {
			new AlertDialog.Builder(this).setTitle("这题您已经答过了！")
			.setIcon(android.R.drawable.ic_dialog_info)
			.show();
			dhltriddleda.setText("");
		}
		if(re.equals("1")){
			new AlertDialog.Builder(this).setTitle("恭喜你，答对了！")
			.setIcon(R.drawable.dui)
			.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();
		}
		if(re.equals("2")){ 
				new AlertDialog.Builder(this).setTitle("请输入答案")
				.setIcon(android.R.drawable.ic_dialog_info)
				.show();
		}
		if(re.equals("-1")){
			new AlertDialog.Builder(this).setTitle("网络异常，请联系管理员")
			.setIcon(R.drawable.err)
			.show();
		}
		mydialog.dismiss();
	}
	/**
	 * Sends a GET and returns the body only for status 200. Any other status or any exception
	 * yields an empty string, which the callers' JSON parsing then rejects. Each call builds a new
	 * client.
	 */
	private String connServerForResult(String url) {
		HttpGet httpRequest = new HttpGet(url);
		//使用默认的请求参数
		String strResult = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);  
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				strResult=EntityUtils.toString(httpResponse.getEntity());
			} 
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}
}
