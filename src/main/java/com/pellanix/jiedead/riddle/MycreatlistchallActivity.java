/*
 * Lists the riddles submitted to the current challenge and lets the user accept or reject each
 * one. onStart loads only when the logged-in user owns the challenge. relist then fetches JSON on
 * a worker thread, builds one map per riddle including its id and show flag, and posts message 1
 * so mHandler binds MySimpleAdapter2. Tapping a row's button calls uniondo with that riddle's id,
 * which asks for a decision and sends it on another thread. The reply is stored in upok and
 * reported through message 2 or 3, and a success reloads the list.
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

//擂台赛谜题列表
public class MycreatlistchallActivity extends Activity{
	ListView list;
	
	/**
	 * Object-valued maps, so each row also carries the listISSHOW and listRIDDLEID fields that the
	 * adapter and the click handler read.
	 */
	List<HashMap<String, Object>> newlist_item;
	SimpleAdapter mSimpleAdapter;
	
	HKDialogLoading mydialog;
	
	/**
	 * Reply from acceptRiddle. The worker thread writes it just before posting message 2 or 3, and
	 * mHandler reads it; "0" and "ERROR" count as failure.
	 */
	String upok;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.mycreatlist);
		
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		
		list = (ListView) findViewById(R.id.mycreatlist);	
	}
	
	@Override
	protected void onStart() {
		//仅拥有者才能进入
		if(MainActivity.loginchallunid.equals(MainActivity.loginuuid))
			relist();
		super.onStart();
	}
	
	public void relist(){
		mydialog.show();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// Keyed by the current challenge id from MainActivity rather than a user id,
					// so the list covers that one challenge.
					String resmes = "http://"+MainActivity.mainurl+"/api/getChallRiddle.aspx?challid="+MainActivity.loginchallid;
					String res = connServerForResult(resmes);
					
					// An empty reply from connServerForResult throws JSONException here, and the
					// catch only closes the dialog.
					JSONArray arr = new JSONArray(res);		
					int datanum = arr.length();
					
					newlist_item = new ArrayList<HashMap<String, Object>>();
					for(int i = 0; i<datanum; i++){
						HashMap<String, Object> newlist_item_map = new HashMap<String, Object>();
						JSONObject temp = (JSONObject) arr.get(i);
						
						String ANSWER = temp.getString("ANSWER");
						String CREATEDATE = temp.getString("CREATEDATE");
						String MYSTERY = temp.getString("MYSTERY");
						String PUZZLEGRID = temp.getString("PUZZLEGRID");
						String RIDDLE = temp.getString("RIDDLE");
						String ISSHOW = temp.getString("ISSHOW");
						// The row id is kept so the row's button can later send it to
						// acceptRiddle.
						String RIDDLEID = temp.getString("ID");
						
						if(PUZZLEGRID.equals("0"))
							PUZZLEGRID="--";
						
						if(ANSWER.equals("0"))
							ANSWER="--";
							
						if(MYSTERY.equals("0"))
							MYSTERY="--";
						
						if(RIDDLE.equals("0"))
							RIDDLE="--";
						
						
						newlist_item_map.put("listANSWER", "谜底："+ANSWER);
						newlist_item_map.put("listCREATEDATE", "创作时间："+CREATEDATE);
						newlist_item_map.put("listMYSTERY", "谜目："+MYSTERY);
						newlist_item_map.put("listPUZZLEGRID", "谜格："+PUZZLEGRID);
						newlist_item_map.put("listRIDDLE", RIDDLE);
						// ISSHOW is stored without a prefix because getView compares the bound
						// button text with "1".
						newlist_item_map.put("listISSHOW", ISSHOW);
						newlist_item_map.put("listRIDDLEID", RIDDLEID);
						
						newlist_item.add(newlist_item_map);
						
					}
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
	
	private String connServerForResult(String url) {
		HttpGet httpRequest = new HttpGet(url);
		String strResult = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// Only a 200 response body is returned; any other status leaves the empty string.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}
	
	private Handler mHandler = new Handler() {  
		  
        @Override  
        public void handleMessage(Message msg) {  
        	
            if (msg.what == 1) { 
            	try {
            		
            		// Keys pair with ids by position: listISSHOW's text lands on the
            		// R.id.listISSHOW button that getView checks, and listRIDDLEID on
            		// R.id.listRIDDLEID. Both arrays must keep the same order.
            		mSimpleAdapter = new MySimpleAdapter2(MycreatlistchallActivity.this, newlist_item,  
            			R.layout.listitem7, new String[]{ "listANSWER", "listMYSTERY", "listPUZZLEGRID", "listCREATEDATE", "listRIDDLE","listISSHOW","listRIDDLEID" },  
            			new int[]{ R.id.listANSWER1, R.id.listMYSTERY1, R.id.listPUZZLEGRID1, R.id.listCREATEDATE1, R.id.listRIDDLE1, R.id.listISSHOW, R.id.listRIDDLEID });  
            		list.setAdapter(mSimpleAdapter);  
            	
            	} catch (Exception e) {
            	}
            	mydialog.dismiss();

        	}  
            if (msg.what == 2) { 
            	// Any result other than "0" or "ERROR" counts as success, and relist then
            	// refetches so the rows show the server's current state.
            	if(!upok.equals("0")&&!upok.equals("ERROR")){
            		Toast.makeText(MycreatlistchallActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
            		relist();
            	}
            	else
            		Toast.makeText(MycreatlistchallActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
            	mydialog.dismiss();
            }  
            
            // Same handling as message 2; message 3 comes from the reject choice.
            if (msg.what == 3) { 
            	if(!upok.equals("0")&&!upok.equals("ERROR")){
            		Toast.makeText(MycreatlistchallActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
            		relist();
            	}
            	else
            		Toast.makeText(MycreatlistchallActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
            	mydialog.dismiss();
            }  
        }  
    };  
    
    /**
	 * 自定义simpleAdapter实现按钮点击响应事件
	 * 
	 */
	private class MySimpleAdapter2 extends SimpleAdapter {  
        
        public MySimpleAdapter2(Context context,  
        	//数据源   
            List<? extends Map<String, ?>> data,  
            //显示布局  
            int resource,     
            //数据源的属性字段  
            String[] from,    
            //布局里的控件id  
            int[] to) {  
                super(context, data, resource, from, to);  
        }  
        public View getView(int position, View convertView, ViewGroup parent) {  
            View v = super.getView(position, convertView, parent);  
            // SimpleAdapter has already written this row's listISSHOW value into the button text,
            // so the check below reads the current row's flag.
            Button buttonAdd = (Button) v.findViewById(R.id.listISSHOW); 
            
            // The button is hidden when the flag is "1" or MainActivity.loginmain is "0";
            // otherwise its text becomes "审核". Both branches set visibility because convertView
            // may be a recycled row from the other case.
            if(buttonAdd.getText().toString().equals("1") || MainActivity.loginmain.equals("0")){
            	buttonAdd.setVisibility(View.GONE);
            }
			else{
				buttonAdd.setVisibility(View.VISIBLE);
				buttonAdd.setText("审核");
			}
            
            
            //取到当前position，设置tag  
            buttonAdd.setTag(position);  
            //点击事件还是再次根据tag的position计算的  
            buttonAdd.setOnClickListener(new View.OnClickListener() {  
                @Override  
                public void onClick(View v) {  
                	// The tag holds the row position, and getItemAtPosition returns that row's
                	// map, whose listRIDDLEID is the id sent to the server.
                	String cuid = ((HashMap<String, Object>) list.getItemAtPosition(Integer.valueOf(v.getTag().toString()))).get("listRIDDLEID").toString();
                	uniondo(cuid);
                    notifyDataSetChanged();  
                }  
            });  
            return v;  
          }  
      }  
	
	
	/**
	 * Shows a confirm dialog. The positive button sends tag=1 and the negative sends tag=0 to
	 * acceptRiddle for rid, each on its own thread.
	 */
	public void uniondo(final String rid){
		
		new AlertDialog.Builder(this)
        .setTitle("是否同意该谜语参入本次擂台赛？")
        .setIcon(R.drawable.cuo)
        .setPositiveButton("同意", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	Thread thread = new Thread(new Runnable() {
        			public void run() {	
        				try {
        					String urldo = "http://"+MainActivity.mainurl+"/api/acceptRiddle.aspx?tag=1&id="+rid;

        					// An empty reply makes the JSONObject constructor throw, which lands
        					// in the catch below.
        					String res = connServerForResult(urldo);					
        					JSONObject temp = new JSONObject(res);				
        					upok = temp.getString("result");
        						
        					Message message = new Message();				
        	                message.what = 2;
        	                mHandler.sendMessage(message);
        					    					
        				} catch (JSONException e) {
        					e.printStackTrace();
        					mydialog.dismiss();
        					// On a JSON error, upok is forced to "0" so the handler still runs and
        					// reports failure.
        					upok = "0";
        					Message message = new Message();
        					message.what = 2;
        					mHandler.sendMessage(message);
        				}
        			}
        		});
        		thread.start(); 
            }
        }).setNegativeButton("不同意", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	Thread thread = new Thread(new Runnable() {
        			public void run() {	
        				try {
        					String urldo = "http://"+MainActivity.mainurl+"/api/acceptRiddle.aspx?tag=0&id="+rid;
        					String res = connServerForResult(urldo);					
        					
        					JSONObject temp = new JSONObject(res);				
        					upok = temp.getString("result");
        						
        					Message message = new Message();				
        	                message.what = 3;
        	                mHandler.sendMessage(message);
        					    					
        				} catch (JSONException e) {
        					e.printStackTrace();
        					mydialog.dismiss();
        					// Same fallback as the accept path, but reported through message 3.
        					upok = "0";
        					Message message = new Message();
        					message.what = 3;
        					mHandler.sendMessage(message);
        				}
        			}
        		});
        		thread.start();
            	
            }
        }).show();
		
	}
    
}
