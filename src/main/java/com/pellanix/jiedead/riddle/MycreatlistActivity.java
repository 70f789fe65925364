/*
 * Fetches the riddles created by the logged-in user and shows them in a list. onStart calls
 * relist, which shows the loading dialog and starts a worker thread. The thread downloads JSON
 * through connServerForResult, turns each array element into a map of display strings and posts
 * message 1 to mHandler. The handler runs on the main thread, binds newlist_item to the ListView
 * through MySimpleAdapter and closes the dialog, so the list is written before the message and
 * read only after it.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.xc.xcskin.view.MySimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//我的谜题
public class MycreatlistActivity extends Activity{
	ListView list;
	
	/**
	 * Replaced as a whole on each reload, with one map per riddle, keyed by the same names that
	 * the handler maps to view ids.
	 */
	List<HashMap<String, String>> newlist_item;
	SimpleAdapter mSimpleAdapter;
	
	HKDialogLoading mydialog;
	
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
		// Runs every time the activity becomes visible, so the list is fetched again on each
		// return to it.
		relist();
		super.onStart();
	}
	
	public void relist(){
		mydialog.show();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// Server host and user id are read from static MainActivity fields at request
					// time.
					String resmes = "http://"+MainActivity.mainurl+"/api/getRiddleByUid.aspx?uid="+MainActivity.loginuid;
					String res = connServerForResult(resmes);
					
					// An empty reply from connServerForResult makes this throw JSONException. The
					// catch below then closes the dialog and leaves the previous list in place.
					JSONArray arr = new JSONArray(res);		
					int datanum = arr.length();
					
					newlist_item = new ArrayList<HashMap<String, String>>();
					for(int i = 0; i<datanum; i++){
						HashMap<String, String> newlist_item_map = new HashMap<String, String>();
						JSONObject temp = (JSONObject) arr.get(i);
						
						String ANSWER = temp.getString("ANSWER");
						String CREATEDATE = temp.getString("CREATEDATE");
						String MYSTERY = temp.getString("MYSTERY");
						String PUZZLEGRID = temp.getString("PUZZLEGRID");
						String RIDDLE = temp.getString("RIDDLE");
						
						// A stored value of "0" is shown as "--"; for example, PUZZLEGRID "0" is
						// displayed as "谜格：--".
						if(PUZZLEGRID.equals("0"))
							PUZZLEGRID="--";
						
						if(ANSWER.equals("0"))
							ANSWER="--";
							
						if(MYSTERY.equals("0"))
							MYSTERY="--";
						
						if(RIDDLE.equals("0"))
							RIDDLE="--";
						
						
						newlist_item_map.put("listANSWER", "谜底："+ANSWER);
						newlist_item_map.put("listCREATEDATE", CREATEDATE);
						newlist_item_map.put("listMYSTERY", "谜目："+MYSTERY);
						newlist_item_map.put("listPUZZLEGRID", "谜格："+PUZZLEGRID);
						newlist_item_map.put("listRIDDLE", RIDDLE);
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
	
	/**
	 * Blocking GET meant for the worker thread. It returns the body only on status 200 and "" on
	 * any other status or exception, so callers see "" as a failed request.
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
	
	private Handler mHandler = new Handler() {  
		  
        @Override  
        public void handleMessage(Message msg) {  
        	
            if (msg.what == 1) { 
            	try {
            		
            		// The from keys and to ids pair by position: listANSWER goes to
            		// R.id.listANSWER, listMYSTERY to R.id.listMYSTERY, and so on, so both arrays
            		// must keep the same order.
            		mSimpleAdapter = new MySimpleAdapter(MycreatlistActivity.this, newlist_item,  
            			R.layout.listitem4, new String[]{ "listANSWER", "listMYSTERY", "listPUZZLEGRID", "listCREATEDATE", "listRIDDLE" },  
            			new int[]{ R.id.listANSWER, R.id.listMYSTERY, R.id.listPUZZLEGRID, R.id.listCREATEDATE, R.id.listRIDDLE });  
            		list.setAdapter(mSimpleAdapter);  
            		
            	} catch (Exception e) {
            	}
            	// Runs even if building the adapter throws, so the loading dialog never stays open
            	// after message 1.
            	mydialog.dismiss();
        	}  
        }  
    };  
    
}
