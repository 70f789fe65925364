/*
 * Lists every union fetched from the server and lets the user apply to join one. relist runs on a
 * worker thread from onStart, fills newlist_item from a JSON array and posts message 1, and
 * mHandler then binds MySimpleAdapter2 on the main thread. Each row's button calls uniondo with
 * tag "3", whose reply code is left in the shared field upok and posted as message 2. A "-1" reply
 * leads to daanjiaodui, which resubmits with tag 5 and posts message 3. Every path ends in
 * mHandler, which picks a result dialog through messagetit and dismisses the loading dialog
 * mydialog.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnioninlistActivity extends Activity {
	SimpleAdapter mSimpleAdapter;
	List<HashMap<String, Object>> newlist_item;
	ListView unioninlist;
	/**
	 * Loading dialog shown when each request starts and dismissed by whichever handler branch or
	 * error path ends that request.
	 */
	HKDialogLoading mydialog;
	ImageButton unioninback;
	/**
	 * Reply code of the latest application request, written by a worker thread before it posts
	 * message 2 or 3 and read on the main thread by mHandler.
	 */
	String upok;
	/**
	 * Union id of the pending application; uniondo and daanjiaodui set it so the worker threads
	 * build their URLs from it.
	 */
	String uunid;
	String tempnamp;
	String utag;
	String cuid;
	// 创建 Handler
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {//这里更新UI
			if(msg.what==1){
				 // Any exception while binding is swallowed, so the loading dialog below is still
				 // dismissed.
				 try{
					//绑定数据
						mSimpleAdapter  = new MySimpleAdapter2(UnioninlistActivity.this,newlist_item,R.layout.uninlistitem,
							new String[] {"unlistin_name","unlistin_id"},new int[] {R.id.unlistin_name,R.id.unlistin_id} );
						unioninlist.setAdapter(mSimpleAdapter);
				
			}catch(Exception e){}
			 	mydialog.dismiss();
			}
			if(msg.what==2){
				// Example: "0" or "ERROR" shows the failure dialog, "-1" opens the change prompt
				// with the name in tempnamp, and any other value such as "1" counts as success.
				if(upok.equals("0")||upok.equals("ERROR")){
					messagetit("1");
				}else{
					if(upok.equals("-1")){daanjiaodui(tempnamp,uunid);}else{
					messagetit("0");
				}}
			 	mydialog.dismiss();
			}
			// mydialog is not dismissed here because messagetit dismisses it after showing the
			// error dialog.
			if(msg.what==-1){
				messagetit("-1");
			}
			// Same as case 2 but without the "-1" branch, so a resubmit never reopens the change
			// prompt.
			if(msg.what==3){
				if(upok.equals("0")||upok.equals("ERROR")){
					messagetit("1");
				}else{
					messagetit("0");
			}
			 	mydialog.dismiss();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this); // 添加到退出程序数组
		setContentView(R.layout.unionintolist);
		mydialog = new HKDialogLoading(this,R.style.HKDialog);
		unioninlist=(ListView)findViewById(R.id.unioninlist);
		// 返回按钮
		unioninback = (ImageButton) findViewById(R.id.unioninback);
		unioninback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	@Override
	protected void onStart() {
		// The fetch runs on every onStart, so returning to this screen reloads the list. The catch
		// only covers starting the thread, because network and parse errors happen later on the
		// worker.
		try{
			relist();
		}catch(Exception e){Toast.makeText(UnioninlistActivity.this,"网络连接错误", Toast.LENGTH_SHORT).show();}
		super.onStart();
	}
	/**
	* 刷新数据
	  */
		public void relist(){
		mydialog.show();
	    Thread thread = new Thread(new Runnable() {
		public void run() {
			String res = null;
			try  
			{  
				String resmes = "http://"+MainActivity.mainurl+"/api/getAllUnionInfo.aspx";
				// An empty string comes back on a non-200 status or exception, which makes new
				// JSONArray throw and routes to message -1.
				res = connServerForResult(resmes);
	            JSONArray arr = new JSONArray(res);
	    		int datanum = arr.length();
	    		// A fresh list is built on each call, and message 1 builds a new adapter around
	    		// it.
	    		newlist_item = new ArrayList<HashMap<String, Object>>();
	    		for(int i=0;i<datanum;i++){
	                HashMap<String, Object> newlist_item_map = new HashMap<String, Object>();  
	                JSONObject temp = (JSONObject) arr.get(i);
	            	String uuid = temp.getString("ID");
	            	String UNIONNAME = temp.getString("UNIONNAME");
	            	String CREATEUNIONUSER = temp.getString("CREATEUNIONUSER");
	            	// TYPE "0" labels the row with the creator's name; every other TYPE is
	            	// labelled as a school. A missing key in any element throws JSONException and
	            	// drops the whole list.
	            	if(temp.getString("TYPE").equals("0")){
		            	newlist_item_map.put("unlistin_name", UNIONNAME+"（群主："+CREATEUNIONUSER+"）");}else{
		            		newlist_item_map.put("unlistin_name", UNIONNAME+"（学校）");
		            	}
	        	    // ID is kept under unlistin_id so the row button can read it back through
	        	    // getItemAtPosition.
	        	    newlist_item_map.put("unlistin_id", uuid);
	        	    newlist_item.add(newlist_item_map);
	            }
		         Message message = new Message();
		         message.what = 1;
		         mHandler.sendMessage(message);             
		     } catch (JSONException e)
				{  
					e.printStackTrace();  
					mydialog.dismiss();
					mHandler.sendEmptyMessage(-1);
				}	
			}
		});
		   thread.start();
	}
	/**
	* 加入社团
	  */
		public void uniondo(String unid,String tag){
			// Kept in fields because the worker thread reads utag and uunid when it builds the
			// request URL.
			utag=tag;
			uunid=unid;
			mydialog.show();
		    Thread thread = new Thread(new Runnable() {
			public void run() {
				String res = null;
				try  
				{   
			       String urldo ="http://"+MainActivity.mainurl+"/api/application.aspx?tag="+utag+"&unid="+uunid+"&uid="+MainActivity.loginuid;
					res = connServerForResult(urldo);
					JSONObject temp = new JSONObject(res);
	            	upok = temp.getString("result");
	            	// name is read only for a "-1" reply, so otherwise tempnamp keeps whatever
	            	// value it last held.
	            	if(upok.equals("-1")){
	            		tempnamp = temp.getString("name");
	            	}
			         Message message = new Message();
			         message.what = 2;
			         mHandler.sendMessage(message);             
			     } catch (JSONException e)
					{  
						e.printStackTrace();  
						mydialog.dismiss();
						mHandler.sendEmptyMessage(-1);
					}	
				}
			});
			   thread.start();
		}
		/**
		 * Asks whether to change an existing application. re is only shown in the title, and unnid
		 * replaces uunid. Confirming resends the request with tag 5 on a new thread, which then
		 * posts message 3; cancelling does nothing.
		 */
		public void daanjiaodui(String re,String unnid){
			uunid=unnid;
			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(UnioninlistActivity.this);
			builder.setTitle("您已申请加入"+re+"，是否更改申请！");
			builder.setIcon(R.drawable.cuo);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							mydialog.show();
							// 用线程提交更改申请
							Thread thread = new Thread(new Runnable() {
								public void run() {
									String res = null;
									try {
										String urldo = "http://"+MainActivity.mainurl+"/api/application.aspx?tag=5&unid="+uunid+"&uid="+MainActivity.loginuid;
										res = connServerForResult(urldo);
										JSONObject temp = new JSONObject(res);
						            	upok = temp.getString("result");
										Message message = new Message();
										message.what = 3;
										mHandler.sendMessage(message);
									} catch (JSONException e) {
										e.printStackTrace();
										mydialog.dismiss();
										mHandler.sendEmptyMessage(-1);
									}
								}
							});
							thread.start();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			builder.show();
		}
	/**
	* 消息框提示
	  */
	public void messagetit(String re){
		// Codes map to dialogs: "0" success, "1" failure, "-1" network error. Any other code shows
		// nothing, and mydialog is dismissed in every case.
		if(re.equals("0")){new android.app.AlertDialog.Builder(this) 	       //对话框定义开始   
	    .setTitle("申请成功")     
	    .setIcon(android.R.drawable.ic_dialog_info)  
	    .show();     			
			}
		if(re.equals("1")){new android.app.AlertDialog.Builder(this) 	       //对话框定义开始   
	    .setTitle("申请失败")     
	    .setIcon(android.R.drawable.ic_dialog_info)  
	    .show();  }
		if(re.equals("-1")){new android.app.AlertDialog.Builder(this) 	       //对话框定义开始   
	    .setTitle("网络异常，请联系管理员")     
	    .setIcon(R.drawable.err)  
	    .show();   }
		mydialog.dismiss(); 
	}
   /**
    * Sends a blocking GET with a new DefaultHttpClient and returns the body only for status 200.
    * Any other status or exception yields an empty string, which the callers' JSON parsing turns
    * into a JSONException. It is called only from worker threads.
    */
   private String connServerForResult(String url) 
   {  
       HttpGet httpRequest = new HttpGet(url);  
       String strResult = "";  
       try   
       {  
           HttpClient httpClient = new DefaultHttpClient();  
           HttpResponse httpResponse = httpClient.execute(httpRequest);  
           if (httpResponse.getStatusLine().getStatusCode()  == 200)   
           {  
               strResult = EntityUtils.toString(httpResponse.getEntity());  
           }   
           httpClient.getConnectionManager().shutdown();
       } catch (Exception e)   
       {  
           e.printStackTrace();  
       }  
       return strResult;  
   }
 //继承SimpleAdapter，重写getView方法。在该方法中获取申请按钮，然后添加事件监听
//setTag（）是为了获取当前的位置
 private class MySimpleAdapter2 extends SimpleAdapter {
   public MySimpleAdapter2( Context context, List<? extends Map<String, ?>> data,int resource, String[] from, int[] to) {
    super(context, data, resource, from, to);
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
    View view = super.getView(position, convertView, parent);

    Button buttonAdd = (Button) view.findViewById(R.id.unlistin_score);

    // The position is stored as the tag so the listener can find its row when clicked, even after
    // the view has been recycled for another position.
    buttonAdd.setTag(position);
    buttonAdd.setOnClickListener(new View.OnClickListener() {
     @Override
     public void onClick(View v) {
      @SuppressWarnings("unchecked")
      HashMap<String, Object> map = (HashMap<String, Object>) unioninlist.getItemAtPosition((Integer) v.getTag());//获取当前行数据
   	  cuid=map.get("unlistin_id").toString();
   	  // Tag "3" sends a first application; the reply comes back through message 2.
   	  uniondo(cuid,"3");
      MySimpleAdapter2.this.notifyDataSetChanged();//以便listView更新完成
     }

    });
    return view;
   }
  }     //结束MySimpleAdapter
}
