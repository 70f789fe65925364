/*
 * Fetches the ranking for the id passed in the "id" extra and shows it as a list. relist runs on
 * every onStart. A worker thread GETs a JSON array, turns each element into a map of display
 * strings in newlist_item, and posts message 1. mHandler then binds newlist_item to a
 * MySimpleAdapter with layout listitem11. newlist_item is built on the worker thread and read by
 * the handler only after that message.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.xc.xcskin.view.MySimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//本期与虎谋皮当前排名
public class YhmptopActivity extends Activity{
	ListView yhmplistlist;
	String cuid;
	ImageButton yhmplistback;
	HKDialogLoading mydialog;
	/**
	 * Each map's keys match the adapter's from-array, so a key renamed here must also be renamed
	 * in mHandler.
	 */
	List<HashMap<String, Object>> newlist_item;
	SimpleAdapter mSimpleAdapter;
	TextView yhmplisttitle; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.yhmplist);
		mydialog=new HKDialogLoading(this,R.style.HKDialog);
		yhmplistlist=(ListView)findViewById(R.id.yhmplistlist);
		yhmplistback=(ImageButton)findViewById(R.id.yhmplistback);
		yhmplistback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				YhmptopActivity.this.finish();
			}
		});
		yhmplisttitle=(TextView)findViewById(R.id.yhmplisttitle);
	}
	
	@Override
	protected void onStart() {
		// Called on every start, so the ranking is refreshed each time the screen becomes visible.
		relist();
		yhmplisttitle.setText("本期与虎谋皮当前排名");
		super.onStart();
	}

	//查找排名列表
		public void relist(){
			mydialog.show();
			Thread thread=new Thread(new Runnable() {
						
						@Override
						public void run() {
							Intent intent=getIntent();
							String AID=intent.getStringExtra("id");
							try {  
				                // 访问服务器并返回结果集  
								String resmes="http://"+MainActivity.mainurl+"/api/v3_rankingnow.aspx?id="+AID+"&tag=10";
				                String res = connServerForResult(resmes);  
				                // The reply must be a JSON array. An empty reply, or an object,
				                // throws JSONException, which only dismisses the loading dialog
				                // and leaves the list unchanged.
				                JSONArray arr = new JSONArray(res); 
				                int datanum=arr.length();
				                newlist_item = new ArrayList<HashMap<String, Object>>();
				                for(int i=0;i<datanum;i++){ 
				                	HashMap<String, Object> newlist_item_map = new HashMap<String, Object>();
				                	JSONObject temp=(JSONObject) arr.get(i); 
				                	String cid=temp.getString("ID");
				                	String AUTHOR=temp.getString("AUTHOR");
				                	String RIDDLE=temp.getString("RIDDLE");
				                	String COMMENTSCORE=temp.getString("COMMENTSCORE");
				                	// Rank comes from array position, so the server's order is
				                	// kept; element 0 is shown as "1、".
				                	newlist_item_map.put("yhmptopnum", String.valueOf(i+1)+"、");
				                	newlist_item_map.put("yhmptopmm", "谜面："+RIDDLE);
				                	newlist_item_map.put("yhmptopmg", "作者："+AUTHOR);
				                	newlist_item_map.put("yhmptopscore", COMMENTSCORE+"分");
				                	// The entry id is bound to R.id.yhmptopid along with the
				                	// visible fields.
				                	newlist_item_map.put("yhmptopid", cid);
				                	newlist_item.add(newlist_item_map);
				                }
				                
				               
				                // 更新界面  
				                Message message = new Message();  
				                message.what = 1;  
				                mHandler.sendMessage(message);  
				            } catch (JSONException e) {  
				                e.printStackTrace();  
				                mydialog.dismiss();
				            }  
						}
					});
				thread.start();
			}
		
	//显示排名列表
	private Handler mHandler = new Handler() {  
		  
	        @Override  
	        public void handleMessage(Message msg) {  
	            // 更新UI  
	            if (msg.what == 1) {  
	            // Adapter errors are swallowed, so the loading dialog below is still dismissed.
	            try{
	            	mSimpleAdapter = new MySimpleAdapter(YhmptopActivity.this,newlist_item,  
	                        R.layout.listitem11,  
	                        new String[] {"yhmptopnum","yhmptopmm","yhmptopmg","yhmptopscore","yhmptopid"},   
	                        new int[] {R.id.yhmptopnum,R.id.yhmptopmm,R.id.yhmptopmg,R.id.yhmptopscore,R.id.yhmptopid});  
	                yhmplistlist.setAdapter(mSimpleAdapter);  
	            }catch(Exception e){
	            	
	            }
	           mydialog.dismiss();
	           }} 
	        };
			 
			 
	/**
	 * Blocking GET that returns the body on HTTP 200 and "" otherwise.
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
			            httpClient.getConnectionManager().shutdown();
			        } catch (Exception e) {  
			            e.printStackTrace();  
			        }  
			  
			        return strResult;  
			    }  
}
