/*
 * Shows the riddles of one themed event. onStart reads "title" and "tid", and relist fetches the
 * riddle array on a worker thread. Only items with ISSHOW "1" are kept in newlist_item as maps of
 * prefixed display strings. mHandler binds these on the UI thread. Tapping an item opens
 * ZcmhridlleActivity with the riddle id, answer, display texts, event id and title.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZcmhridderActivity extends Activity {

	/**
	 * Filled on the worker thread and read by the handler and the click listener only after
	 * message 1.
	 */
	List<HashMap<String, String>> newlist_item;
	SimpleAdapter mSimpleAdapter;
	ImageButton dhltmainback;
	TextView dhltmainname;
	TextView dhltmaintitle;

	
	HKDialogLoading mydialog;
	ListView list;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.dhltmain);
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		dhltmainback = (ImageButton) findViewById(R.id.dhltmainback);
		list = (ListView) findViewById(R.id.dhtlmainlist);
		dhltmainname = (TextView) findViewById(R.id.dhltmainname);
		dhltmaintitle = (TextView) findViewById(R.id.dhltmaintitle);
		dhltmainback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, String> map = (HashMap<String, String>) list
						.getItemAtPosition(position);
				
				// These values already carry their label prefixes and "--" placeholders from
				// relist. The text passed on is therefore the displayed text, not the raw server
				// value.
				String dhltmainid=map.get("dhltmainid");
				String dhltmainda=map.get("dhltmainda");
				String dhltmainmm=map.get("dhltmainmm");
				String dhltmainmu=map.get("dhltmainmu");
				String dhltmainmg=map.get("dhltmainmg");
				
				Intent intent = new Intent(ZcmhridderActivity.this,
						ZcmhridlleActivity.class);
				intent.putExtra("riddleid", dhltmainid);
				intent.putExtra("ANSWER", dhltmainda);
				intent.putExtra("dhltriddlemm", dhltmainmm);
				intent.putExtra("dhltriddlemiu", dhltmainmu);
				intent.putExtra("dhltriddlemg", dhltmainmg);
				intent.putExtra("ANSWER", dhltmainda);
				// gettid is set by relist, so a tap depends on onStart having run relist first.
				intent.putExtra("tid", gettid);
				intent.putExtra("dhltriddletitle", dhltmainname.getText().toString());
				startActivity(intent);
			}
			
		});
	}

	@Override
	protected void onStart() {
		try {
			Intent intent=this.getIntent();
			String title=intent.getStringExtra("title");
			String tid=intent.getStringExtra("tid");
			// The header is fixed, and the event name comes from the caller's "title" extra.
			dhltmaintitle.setText("专场谜会");
			dhltmainname.setText(title);
			relist(tid);
		} catch (Exception e) {
			Toast.makeText(this, "网络连接错误", Toast.LENGTH_SHORT).show();
		}
		super.onStart();
	}
	
	/**
	 * Written on the UI thread before the worker starts, then read by the worker's URL and by the
	 * click listener.
	 */
	String gettid;
	public void relist(String tid) {
		gettid=tid;
		mydialog.show();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String resmes = "http://"+MainActivity.mainurl+"/api/getThemeRiddleTitle.aspx?id="
							+ gettid;
				
					
					String res = connServerForResult(resmes);
					JSONArray arr = new JSONArray(res);
					int datanum = arr.length();
					newlist_item = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < datanum; i++) {
						HashMap<String, String> newlist_item_map = new HashMap<String, String>();
						JSONObject temp = (JSONObject) arr.get(i);
						String MYSTERY = temp.getString("MYSTERY");
						String PUZZLEGRID = temp.getString("PUZZLEGRID");
						String RIDDLE = temp.getString("RIDDLE");
						String RIDDLEID = temp.getString("ID");
						String ISSHOW=temp.getString("ISSHOW");
						String ANSWER=temp.getString("ANSWER");
						// The server sends "0" for an empty field, and it is shown as "--".
						if (PUZZLEGRID.equals("0")) {
							PUZZLEGRID = "--";
						}
						if (MYSTERY.equals("0")) {
							MYSTERY = "--";
						}
						if (RIDDLE.equals("0")) {
							RIDDLE = "--";
						}
						// Only visible riddles are added, but the number comes from the index in
						// the full array. If the item at index 1 is hidden, the list reads "1、"
						// then "3、".
						if (ISSHOW.equals("1")) {
							newlist_item_map.put("dhltmainnum", String.valueOf(i+1)+"、");
							newlist_item_map.put("dhltmainid", RIDDLEID);
							newlist_item_map.put("dhltmainmm", "谜面："+RIDDLE);
							newlist_item_map.put("dhltmainmu", "谜目："+MYSTERY);
							newlist_item_map.put("dhltmainmg", "谜格："+PUZZLEGRID);
							// The answer is trimmed so that stray whitespace from the server is
							// not carried to the next screen.
							newlist_item_map.put("dhltmainda", ANSWER.trim());
							newlist_item.add(newlist_item_map);
						}	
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

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// The six keys map in order to the six view ids in listitem8. Adapter exceptions
				// are ignored and the dialog is closed either way.
				try {
					mSimpleAdapter = new MySimpleAdapter(
							ZcmhridderActivity.this,
							newlist_item,
							R.layout.listitem8,
							new String[] { "dhltmainnum", "dhltmainid",
									"dhltmainmm", "dhltmainmu", "dhltmainmg",
									"dhltmainda" }, new int[] {
									R.id.dhltmainnum, R.id.dhltmainid,
									R.id.dhltmainmm, R.id.dhltmainmu,
									R.id.dhltmainmg, R.id.dhltmainda });
					list.setAdapter(mSimpleAdapter);
				} catch (Exception e) {
				}
				mydialog.dismiss();
			}
		}
	};

	/**
	 * Blocking GET that returns the body only for HTTP 200 and "" for any other status or
	 * exception.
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
}
