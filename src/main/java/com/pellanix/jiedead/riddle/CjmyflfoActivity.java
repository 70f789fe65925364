/*
 * Lets the user pick a category from an article list split across two columns and returns the pick
 * to the calling screen. onStart calls relist, which fetches the list on a worker thread. relist
 * puts the first half, plus the odd item, in list_item_R and the rest in list_item_L. It then
 * posts message 1 so mHandler binds both lists and dismisses the loading dialog. A tap in either
 * column stores the row's id and title in cid and fenlei and posts message 0. mHandler then sets
 * result 101 with a fenlei extra and finishes.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.xc.xcskin.view.MySimpleAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class CjmyflfoActivity extends Activity {
	private SimpleAdapter mSimpleAdapterR;
	private SimpleAdapter mSimpleAdapterL;
	ImageButton  myflback;
	HKDialogLoading mydialog;
	String cid;//标题的id
	ListView listL;
	ListView listR;
	List<HashMap<String, String>> list_item_L;
	List<HashMap<String, String>> list_item_R;
	/**
	 * Title of the tapped row, sent back to the caller as the fenlei extra.
	 */
	String fenlei;

	/**
	 * Runs on the main thread. Message 0 returns the chosen fenlei and closes the screen, and
	 * message 1 binds both columns after a load.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Intent intent = new Intent();
				intent.putExtra("fenlei", fenlei);
				// setResult comes before finish so the caller receives code 101 together with the
				// extra.
				setResult(101, intent);
				
				finish();
				
				mydialog.dismiss();
			}
			if(msg.what ==  1){

				// Both columns use the same row layout and the keys that relist puts in each map.
				mSimpleAdapterR = new MySimpleAdapter(CjmyflfoActivity.this,
						list_item_R, R.layout.listitem3, new String[] {"listclassname","listid"},
						new int[] {R.id.fenlei1,R.id.listid3});

				//在当前UI线程创建所包含的组件
				listR.setAdapter(mSimpleAdapterR);


				mSimpleAdapterL = new MySimpleAdapter(CjmyflfoActivity.this,
						list_item_L, R.layout.listitem3, new String[] {"listclassname","listid"},
						new int[] {R.id.fenlei1,R.id.listid3});

				//在当前UI线程创建所包含的组件
				listL.setAdapter(mSimpleAdapterL);

				mydialog.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.miyufenlei);
		mydialog = new HKDialogLoading(this,R.style.HKDialog);
		myflback=(ImageButton)findViewById(R.id.myflback);
		listR=(ListView)findViewById(R.id.myfllistR);
		listL=(ListView)findViewById(R.id.myfllistL);

		myflback.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listR.setOnItemClickListener(new OnItemClickListener() { 
			@Override 
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) { 
				// Dismissed by message 0 in mHandler.
				mydialog.show();
				@SuppressWarnings("unchecked") 
				HashMap<String, String> map =(HashMap<String, String>)listR.getItemAtPosition(arg2);//获取选择行
				cid = map.get("listid");
				fenlei=map.get("listclassname");
				// The thread only posts message 0, so the result is set and the screen closed from
				// mHandler on the main thread.
				Thread thread = new Thread(new Runnable() 
				{   	
					@Override
					public void run() 
					{ 
						Message  message = new Message();
						message.what = 0;
						mHandler.sendMessage(message);
					}
				});
				thread.start();

			} 
		}); 
		// Same path as the right column: the chosen row sets cid and fenlei and ends the screen.
		listL.setOnItemClickListener(new OnItemClickListener() { 
			@Override 
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) { 
				mydialog.show();
				@SuppressWarnings("unchecked") 
				HashMap<String, String> map =(HashMap<String, String>)listL.getItemAtPosition(arg2);//获取选择行
				cid = map.get("listid");
				fenlei=map.get("listclassname");
				Thread thread = new Thread(new Runnable() 
				{   	
					@Override
					public void run() 
					{ 
						Message  message = new Message();
						message.what = 0;
						mHandler.sendMessage(message);
					}
				});
				thread.start();
			} 
		}); 
	}
	protected void onStart()
	{
		try{
			// Reloads both columns each time the screen starts.
			relist();
		}catch (Exception ex)
		{
			Toast.makeText(CjmyflfoActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
		}
		super.onStart();
	}
	public void relist()
	{
		mydialog.show();

		Thread thread = new Thread(new Runnable()
		{ 
			@Override
			public void run() 
			{    	 
				try{
					String resmes = "http://" + MainActivity.mainurl + "/api/article.aspx?name="
							+ URLEncoder.encode("猜谜方法","UTF-8");
					String res=connServerForResult(resmes);
					JSONArray  arr = new JSONArray(res);
					int datanum = arr.length();
					// The right column takes the extra item when the count is odd: for 5 items
					// numL is 2 and numR is 3, so indices 0 to 2 go right and 3 to 4 go left. For
					// 4 items each column gets 2.
					int numL = datanum/2;
					int numR = numL + datanum % 2;


					list_item_R = new ArrayList<HashMap<String, String>>();
					list_item_L = new ArrayList<HashMap<String, String>>();
					HashMap<String, String> newlist_item_map;

					// Items fill the right column first, in server order.
					for(int i=0;i<numR;i++)
					{
						newlist_item_map = new HashMap<String, String>();
						JSONObject  temp = (JSONObject) arr.get(i);
						String  CLANAME = temp.getString("TITLE");
						String  ID =temp.getString("ID");
						newlist_item_map.put("listclassname", CLANAME);
						newlist_item_map.put("listid",ID);
						list_item_R.add(newlist_item_map);
					}
					// Starts where the right column stopped, so each item lands in exactly one
					// column.
					for(int i=numR;i<datanum;i++)
					{
						newlist_item_map = new HashMap<String, String>();
						JSONObject  temp = (JSONObject) arr.get(i);
						String  CLANAME = temp.getString("TITLE");
						String  ID =temp.getString("ID");
						newlist_item_map.put("listclassname", CLANAME);
						newlist_item_map.put("listid",ID);
						list_item_L.add(newlist_item_map);
					}


					Message  message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);

				}

				catch(JSONException e){ 
					e.printStackTrace(); 
					mydialog.dismiss();

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					mydialog.dismiss();

				}
			}
		});
		thread.start();
	}
	/**
	 * Sends a GET with a new DefaultHttpClient and returns the body only for status 200; any other
	 * status or any exception gives an empty string.
	 */
	private String connServerForResult(String strUrl) {
		HttpGet httpRequest = new HttpGet(strUrl);

		String strResult = "";
		try {
			HttpClient  httpClient = new DefaultHttpClient();  
			HttpResponse httpResponse = httpClient.execute(httpRequest);//使用execute方法发送HTTP Get请求，并返回HttpResponse对象  

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {//判断是够请求成功  

				strResult = EntityUtils.toString(httpResponse.getEntity());     //获得返回的字符串  

			}
			httpClient.getConnectionManager().shutdown();
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return strResult;
	}

}
