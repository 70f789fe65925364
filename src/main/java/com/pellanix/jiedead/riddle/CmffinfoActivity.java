/*
 * Lists the articles stored under one fixed article name and opens the tapped one in
 * DmgsconActivity. onStart calls relist, which fetches a JSON array on a worker thread. Each item
 * becomes a row map with title, summary, edit date and id, and message 1 makes mHandler bind the
 * rows on the main thread. A tap stores the row's id and title in cid and title and posts message
 * 0, which starts DmgsconActivity with them as extras. The loading dialog shown for a load or a
 * tap is dismissed when the matching message is handled.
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
import android.widget.TextView;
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

public class CmffinfoActivity extends Activity {
	SimpleAdapter mSimpleAdapter;
	ListView list;
	ImageButton dmgsback;
	TextView titlestr;
	HKDialogLoading mydialog;
	/**
	 * Set by the item click before the thread that posts message 0 is started, so mHandler always
	 * reads the tapped row's values.
	 */
	String cid;
	String title;
	List<HashMap<String, String>> newlist_item;

	/**
	 * what 0 opens the tapped article. what 1 binds newlist_item to the list after a load. what 2
	 * reports a failed load.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Intent  intent = new Intent(CmffinfoActivity.this,DmgsconActivity.class);
				intent.putExtra("cid", cid);
				intent.putExtra("title", title);
				startActivity(intent);
				mydialog.dismiss();
			}

			if(msg.what ==  1){
				try{
					// Each key fills the view id at the same position; the keys are those relist
					// puts in every row.
					mSimpleAdapter = new MySimpleAdapter(CmffinfoActivity.this,
							newlist_item, R.layout.listitem, new String[] {"listtitle",
							"listcon", "listdate","listid"}, new int[] { R.id.listtitle,
							R.id.listcon, R.id.listdate,R.id.listid});

					//在当前UI线程创建所包含的组件
					list.setAdapter(mSimpleAdapter);
				}catch (Exception ex)
				{

				}

				// Reached even when binding threw, because the catch above is empty.
				mydialog.dismiss();
			}
			if(msg.what ==  2){
				Toast.makeText(CmffinfoActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.dmgsinfo);
		mydialog = new HKDialogLoading(this,R.style.HKDialog);
		titlestr=(TextView)findViewById(R.id.txtdmgs);
		// The header shows the same fixed name that relist sends, URL-encoded, as the article
		// query.
		titlestr.setText("猜谜方法");
		dmgsback = (ImageButton)findViewById(R.id.dmgsback);
		list=(ListView)findViewById(R.id.dmgslist);


		dmgsback.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		list.setOnItemClickListener(new OnItemClickListener() { 
			@Override 
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) { 
				mydialog.show();
				@SuppressWarnings("unchecked") 
				HashMap<String, String> map =(HashMap<String, String>)list.getItemAtPosition(arg2);//获取选择行
				cid = map.get("listid");
				title=map.get("listtitle");
				// The thread only posts message 0, so the new screen is started from mHandler on
				// the main thread.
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
			relist();
		}catch (Exception ex)
		{
			Toast.makeText(CmffinfoActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
		}
		super.onStart();
	}
	public void relist()
	{
		// The network call runs on the worker thread below, so the main thread is not blocked
		// while the dialog shows.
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
					// An empty string from connServerForResult makes this throw JSONException,
					// which sends message 2 and shows the network error toast.
					JSONArray  arr = new JSONArray(res);
					int datanum = arr.length();

					newlist_item = new ArrayList<HashMap<String, String>>();
					for(int i=0;i<datanum;i++)
					{
						HashMap<String, String> newlist_item_map = new HashMap<String, String>();
						JSONObject  temp = (JSONObject) arr.get(i);
						// Every item needs TITLE, SUMMARY, EDITDATE and ID; a missing key throws
						// and the whole list is dropped.
						String  TITLE = temp.getString("TITLE");
						String  SUMMARY = temp.getString("SUMMARY");
						String  EDITDATE = temp.getString("EDITDATE");
						String  ID=temp.getString("ID");
						newlist_item_map.put("listtitle", TITLE);
						newlist_item_map.put("listcon", SUMMARY);
						newlist_item_map.put("listdate", EDITDATE);
						newlist_item_map.put("listid", ID);
						newlist_item.add(newlist_item_map);
					}

					Message  message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);

				}

				catch(JSONException e){ 
					e.printStackTrace(); 
					Message  message = new Message();
					message.what = 2;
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
