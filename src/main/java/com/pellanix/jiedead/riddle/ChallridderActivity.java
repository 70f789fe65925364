/*
 * Shows the riddles of one challenge as a list and opens a riddle's detail screen when a row is
 * tapped. Each time the screen starts, onStart sets the header from the CHALLENGENAME extra and
 * calls relist. relist shows a loading dialog and fetches a JSON array on a worker thread through
 * connServerForResult. The worker fills newlist_item and posts to mHandler, which binds it on the
 * main thread. The row maps built in relist carry the keys that the item click reads back and
 * forwards as extras.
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

public class ChallridderActivity extends Activity {
	SimpleAdapter mSimpleAdapter;
	ImageButton dhltmainback;
	HKDialogLoading mydialog;
	ListView list;
	TextView dhltmainname;

	/**
	 * Row data built by the worker thread in relist and read by mHandler only after message 0;
	 * each load assigns a new list rather than clearing the old one.
	 */
	List<HashMap<String, String>> newlist_item;
	/**
	 * Created on the main thread, so handleMessage runs there. what == 0 means the worker thread
	 * has finished filling newlist_item. what == 1 means the load failed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what ==  0) {
				try{
					// The from-keys match the keys relist puts in each row map, and each key fills
					// the view id at the same position in the int array.
					mSimpleAdapter = new MySimpleAdapter(ChallridderActivity.this, newlist_item,
							R.layout.listitem8, new String[] {"dhltmainnum","dhltmainid", "dhltmainmm",
							"dhltmainmu","dhltmainmg", "dhltmainda"}, new int[] { R.id.dhltmainnum, R.id.dhltmainid,
							R.id.dhltmainmm, R.id.dhltmainmu, R.id.dhltmainmg, R.id.dhltmainda});
					
					//在当前UI线程创建所包含的组件
					list.setAdapter(mSimpleAdapter);
				}catch (Exception ex)
				{}
				// Reached even when binding threw, because the catch above is empty.
				mydialog.dismiss();
			}
			if(msg.what ==  1) {
				Toast.makeText(ChallridderActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.dhltmain);

		dhltmainback = (ImageButton) findViewById(R.id.dhltmainback);
		list = (ListView) findViewById(R.id.dhtlmainlist);
		dhltmainname = (TextView) findViewById(R.id.dhltmainname);   

		mydialog = new HKDialogLoading(this,R.style.HKDialog);


		dhltmainback.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		list.setOnItemClickListener(new OnItemClickListener() { 
			
			@Override 
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) { 
				@SuppressWarnings("unchecked") 
				HashMap<String, String> map =(HashMap<String, String>)list.getItemAtPosition(arg2);//获取选择行
				String dhltmainid = map.get("dhltmainid");//大会谜题对应的id
				String dhltmainda = map.get("dhltmainda");//大会谜底
				String dhltmainmm = map.get("dhltmainmm");//大会谜题内容
				String dhltmainmu= map.get("dhltmainmu"); //大会谜题的谜目
				String dhltmainmg= map.get("dhltmainmg"); //大会谜题的谜格

				// The detail screen receives the riddle under its own extra names, and ANSWER
				// carries the trimmed answer.
				Intent intent = new Intent(ChallridderActivity.this,DhltridlleActivity.class);  

				intent.putExtra("riddleid", dhltmainid);
				intent.putExtra("ANSWER", dhltmainda);
				intent.putExtra("dhltriddlemm", dhltmainmm);
				intent.putExtra("dhltriddlemiu", dhltmainmu);
				intent.putExtra("dhltriddlemg", dhltmainmg);
				intent.putExtra("ANSWER", dhltmainda);  

				startActivity(intent);
			} 
		}); 
	}

	/**
	 * Runs on every start, so the list is fetched again when the user comes back from the detail
	 * screen. Load errors happen on the worker thread and come back through mHandler; this catch
	 * only sees exceptions raised here on the main thread.
	 */
	protected void onStart(){
		try{
			Intent intent = getIntent();
			String CHALLENGENAME = intent.getStringExtra("CHALLENGENAME");  
			dhltmainname.setText(CHALLENGENAME);
			relist(); 
		}catch (Exception ex)
		{
			Toast.makeText(ChallridderActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
		}
		super.onStart();
	}

	//加载当前挑战的谜题列表
	public void relist()
	{
		// Dismissed by message 0 in mHandler or on the JSON failure path below.
		mydialog.show();

		Thread thread = new Thread(new Runnable()
		{ 
			@Override
			public void run() 
			{    	 
				try{
					// The host and challenge id are read from MainActivity's static fields when
					// the load runs.
					String resmes = "http://" + MainActivity.mainurl + "/api/getChallRiddle.aspx?challid="+ MainActivity.loginchallid ;
					String res=connServerForResult(resmes);
					// connServerForResult returns "" on failure. An empty string makes new
					// JSONArray throw JSONException, which ends the load with message 1.
					JSONArray  arr = new JSONArray(res);
					int datanum = arr.length();

					newlist_item = new ArrayList<HashMap<String, String>>();
					for(int i=0;i<datanum;i++)
					{
						HashMap<String, String> newlist_item_map = new HashMap<String, String>();
						// getString throws JSONException if any of the six keys is missing, which
						// drops the whole load and sends message 1.
						JSONObject  temp = (JSONObject) arr.get(i);
						String  MYSTERY = temp.getString("MYSTERY");
						String  PUZZLEGRID = temp.getString("PUZZLEGRID");
						String  RIDDLE= temp.getString("RIDDLE");
						String  RIDDLEID= temp.getString("ID");
						String  ISSHOW= temp.getString("ISSHOW");
						String  ANSWER= temp.getString("ANSWER");
						// A value of "0" is shown as a dash placeholder instead of zero.
						if(PUZZLEGRID.equals("0"))
						{
							PUZZLEGRID="--";
						}
						if(MYSTERY.equals("0"))
						{
							MYSTERY="--";
						}
						if(RIDDLE.equals("0"))
						{
							RIDDLE="--";
						}
						// Only rows with ISSHOW equal to "1" are listed, but the number comes from
						// the array index, so if index 1 is hidden the visible rows read 1、 and
						// 3、.
						if(ISSHOW.equals("1"))
						{
							newlist_item_map.put("dhltmainnum", String.valueOf(i+1)+"、");
							newlist_item_map.put("dhltmainid", RIDDLEID);
							newlist_item_map.put("dhltmainmm", "谜面："+ RIDDLE);
							newlist_item_map.put("dhltmainmu", "谜目："+ MYSTERY);
							newlist_item_map.put("dhltmainmg", "谜格："+ PUZZLEGRID);
							// Trimmed so the answer passed on as ANSWER has no surrounding
							// whitespace.
							newlist_item_map.put("dhltmainda", ANSWER.trim());
							newlist_item.add(newlist_item_map);
						}
					}

					Message  message = new Message();
					message.what = 0;
					mHandler.sendMessage(message);

				}
				catch(JSONException e){ 
					e.printStackTrace(); 
					Message  message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);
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
			// Releases the client's connections once the body has been read into a string.
			httpClient.getConnectionManager().shutdown();
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return strResult;
	}

}
