/*
 * Shows the current riddle from the server and lets the user submit their own text for it, then
 * reports the server's reply in a dialog. onStart clears the fields and calls getyhmp, which does
 * an HTTP GET on a worker thread, stores the parsed JSON in the shared String fields and posts
 * message 2, or message 3 if parsing fails. The submit button works the same way: it fills upok
 * and posts message 1. mHandler runs on the UI thread, turns these results into codes for
 * daanjiaodui, and daanjiaodui shows the matching dialog and dismisses the loading dialog. The id
 * held in yhmpmainid keys the submit request and both list screens.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class YhmpmainActivity extends Activity {
	HKDialogLoading mydialog;
	ImageButton yhmpmainback;
	Button yhmpmainbottom,yhmpmaintj;
	EditText yhmpmainda;
	TextView yhmpmainmm,yhmpmainmg,yhmpmainid,yhmpmainrank;
	TextView txtmdzj;
	/**
	 * These fields are written on worker threads and read by mHandler after the message arrives,
	 * which is how fetched data reaches the UI thread.
	 */
	String upok,ANSWER,result,AID,MYSTERY,STATUS,CONTENTS;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.yhmpmain);
		init();
	}
	
	@Override
	protected void onStart() {
		// onStart runs on every return to this screen, so the riddle is fetched again each time;
		// clearing the fields first keeps old text off screen if the new fetch shows nothing.
		yhmpmainmm.setText("");
		yhmpmainmg.setText("");
		yhmpmainid.setText("");
		yhmpmainda.setText("");
		getyhmp();
		super.onStart();
	}
	
	public void init(){
		txtmdzj=(TextView)findViewById(R.id.txtmdzj);
		mydialog=new HKDialogLoading(this,R.style.HKDialog);
		yhmpmainback=(ImageButton)findViewById(R.id.yhmpmainback);
		yhmpmainbottom=(Button)findViewById(R.id.yhmpmainbottom);
		yhmpmaintj=(Button)findViewById(R.id.yhmpmaintj);
		yhmpmainda=(EditText)findViewById(R.id.yhmpmainda);
		yhmpmainmm=(TextView)findViewById(R.id.yhmpmainmm);
		yhmpmainrank=(TextView)findViewById(R.id.yhmpmainrank);
		yhmpmainmg=(TextView)findViewById(R.id.yhmpmainmg);
		yhmpmainid=(TextView)findViewById(R.id.yhmpmainid);
		
		yhmpmainback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				YhmpmainActivity.this.finish();
			}
		});
		
		yhmpmaintj.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty input never reaches the network; code "-2" makes daanjiaodui show the
				// prompt to fill in the text.
				if(yhmpmainda.getText().toString().equals("")){
					daanjiaodui("-2");
				}else{
				mydialog.show();
				Thread thread=new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {  
			                // 访问服务器并返回结果集  
							String resmes="http://"+MainActivity.mainurl+"/api/v3_addCommentInfo.aspx?tag=0&aid="+yhmpmainid.getText().toString()+"&uid="+MainActivity.loginuid+"&riddle="+URLEncoder.encode(yhmpmainda.getText().toString(), "UTF-8");
			                // Only the typed text is URL-encoded, as UTF-8; aid comes from
			                // yhmpmainid, which stays empty unless a riddle with STATUS "1" was
			                // shown.
			                String res = connServerForResult(resmes);  
			                // 取得JSON对象中的
			                JSONObject temp = new JSONObject(res);  
			                // A missing "result" key, or the empty string that connServerForResult
			                // returns on failure, throws JSONException and lands in the catch
			                // below.
			                upok = temp.getString("result");  
			                // 更新界面  
			                Message message = new Message();  
			                message.what = 1;  
			                mHandler.sendMessage(message); 
			            } catch (JSONException e) {  
			                e.printStackTrace();  
			                // Setting upok to "0" makes mHandler pick the network-error dialog.
			                upok = "0";
			                Message message = new Message();
			                message.what = 1;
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
			}
		});
		
		yhmpmainbottom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(YhmpmainActivity.this, YhmptopActivity.class);
				intent.putExtra("id", yhmpmainid.getText().toString());
				startActivity(intent);
			}
		});
		
		yhmpmainrank.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(YhmpmainActivity.this, YhmplistActivity.class);
				intent.putExtra("id", yhmpmainid.getText().toString());
				startActivity(intent);
			}
		});
		
	}
	
	//获取最新的谜面
	public void getyhmp(){
		// Both fields are reset so that a value left over from the previous fetch cannot steer
		// mHandler's branch.
		result="";
		STATUS="";
		mydialog.show();
		Thread thread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {  
			                // 访问服务器并返回结果集  
							String resmes="http://"+MainActivity.mainurl+"/api/v3_getAnswerToRiddle.aspx";
			                String res = connServerForResult(resmes);  
			                // 取得JSON对象中的
			                JSONObject temp = new JSONObject(res);  
			                // The reply has two shapes. One has a "result" key, and a value of "0"
			                // becomes code "4" in mHandler. The other has no such key, so
			                // getString throws and the catch reads the riddle fields. If those are
			                // missing too, the outer JSONException sends message 3.
			                try{
			                	// result为"0"时的提示由mHandler在界面线程中显示
			                	result = temp.getString("result");
			                }catch(Exception e){
				               ANSWER = temp.getString("ANSWER");  
				               AID = temp.getString("ID");  
				               MYSTERY = temp.getString("MYSTERY");  
				               STATUS = temp.getString("STATUS");  
				               CONTENTS = temp.getString("CONTENTS");  
			                }
			                // 更新界面  
			                Message message = new Message();  
			                message.what = 2;  
			                mHandler.sendMessage(message); 
			            } catch (JSONException e) {  
			                e.printStackTrace();  
			                Message message = new Message();
			                // Message 3 becomes the network-error dialog.
			                message.what = 3;
			                mHandler.sendMessage(message);
			                mydialog.dismiss();
			            }  
					}
				});
				thread.start();
				
	}
	
	//答案检验及其他类型反馈
	public void daanjiaodui(String RE){
		if(RE.equals("0")){
			new AlertDialog.Builder(this) 
			  .setTitle("提交成功") 
			  .setIcon(android.R.drawable.ic_dialog_info)
			  .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
			   
			   @Override 
			   public void onClick(DialogInterface dialog, int which) { 
				   Intent intent=new Intent(YhmpmainActivity.this, YhmplistActivity.class);
					intent.putExtra("id", yhmpmainid.getText().toString());
					startActivity(intent);
			    } 
			   
			  }).show(); 
			}
		
		if(RE.equals("1")){
			new AlertDialog.Builder(this) 
			  .setTitle("提交答案时间已过") 
			  .setIcon(android.R.drawable.ic_dialog_info)
			  .show(); 
			}
		
		if(RE.equals("3")){
			new AlertDialog.Builder(this) 
			  .setTitle("您最多只能提交3条谜面") 
			  .setIcon(R.drawable.err)
			  .show(); 
			}
		
		if(RE.equals("4")){
			new AlertDialog.Builder(this) 
			  .setTitle("目前没有可以参加的与虎谋皮活动") 
			  .setIcon(android.R.drawable.ic_dialog_info)
			  .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
				   
				   @Override 
				   public void onClick(DialogInterface dialog, int which) { 
					   finish();
				    } 
				   
				  }).show(); 
			}
		
		if(RE.equals("-1")){
			new AlertDialog.Builder(this) 
			  .setTitle("网络异常，请联系管理员") 
			  .setIcon(R.drawable.err)
			  .show(); 
			}
		if(RE.equals("-2")){
			new AlertDialog.Builder(this) 
			  .setTitle("请填写谜面") 
			  .setIcon(android.R.drawable.ic_dialog_info)
			  .show(); 
			}
		// Runs for every code, so every path through mHandler ends with the loading dialog closed.
		mydialog.dismiss();
		}
	private Handler mHandler = new Handler() {  
		  
        @Override  
        public void handleMessage(Message msg) {  
            // 更新UI  
            if (msg.what == 1) {  
            	// Example: a server reply of "-100" becomes "1" (time is over) and "-3" becomes
            	// "3" (three-entry limit). Either "0" or "ERROR" becomes "-1", and any other value
            	// counts as success, "0".
            	if(upok.equals("-100")){
            		daanjiaodui("1");
            	}else if(upok.equals("-3")){
            		daanjiaodui("3");
            	}else if(upok.equals("0")||upok.equals("ERROR")){
            		daanjiaodui("-1");
            	}else{
            		daanjiaodui("0");
            	}
            }
            
            if (msg.what == 2) {      	
            	if(result.equals("0")){
            		daanjiaodui("4");
            	}else{
            		// The riddle is shown only when STATUS is "1"; any other status leaves the
            		// fields blank and shows no dialog.
            		if(STATUS.equals("1")){
            			yhmpmainmm.setText(MYSTERY);
            			yhmpmainmg.setText(ANSWER);
            			yhmpmainid.setText(AID);
            			// CONTENTS is treated as HTML markup rather than plain text.
            			txtmdzj.setText(Html.fromHtml(CONTENTS));
            		}
            	}
            }
            
            if (msg.what == 3) {
            	daanjiaodui("-1");
            }

           mydialog.dismiss();
        	
        }};
		 
	/**
	 * Blocking GET that returns the body only on HTTP 200. Any other status, or any exception,
	 * returns "", which the callers' JSON parsing then rejects. Both callers run it on a worker
	 * thread.
	 */
	private String connServerForResult(String url) {  
		        HttpGet httpRequest = new HttpGet(url);  
		        String strResult = "";  
		        try {  
		            // 获取HttpClient对象  
		            HttpClient httpClient = new DefaultHttpClient();  
		            // 获得HttpResponse对象  
		            HttpResponse httpResponse = httpClient.execute(httpRequest);  
		            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
		                // 取得返回的Json字符串  
		                strResult = EntityUtils.toString(httpResponse.getEntity());  
		            }  
		            // Each call creates its own client, so its connection manager is shut down
		            // here.
		            httpClient.getConnectionManager().shutdown();
		        } catch (Exception e) {  
		            e.printStackTrace();  
		        }  
		  
		        return strResult;  
		    }  
}
