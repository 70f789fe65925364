/*
 * Lists help articles from the server and opens a detail screen for the tapped one. On each start
 * relist fetches a JSON array of articles on a worker thread, turns each article into a row map in
 * newlist_item and posts message 1. mHandler then binds the rows to the ListView and hides the
 * loading dialog. Tapping a row saves its id and title in cid and title and posts message 0, which
 * makes mHandler start DmgsconActivity with them as extras.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class HelpinfoActivity extends Activity {

	SimpleAdapter mSimpleAdapter;
	/**
	 * Filled by relist off the main thread and read by mHandler only after message 1 arrives.
	 */
	List<HashMap<String, String>> newlist_item;
	HKDialogLoading mydialog;
	String cid;
	String title;
	ImageButton dmgsback;
	ListView list;
	TextView txtdmgs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.dmgsinfo);
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		dmgsback = (ImageButton) findViewById(R.id.dmgsback);
		list = (ListView) findViewById(R.id.dmgslist);
		txtdmgs = (TextView) findViewById(R.id.txtdmgs);
		txtdmgs.setText("使用帮助");
		dmgsback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				mydialog.show();
				HashMap<String, String> map = (HashMap<String, String>) list
						.getItemAtPosition(arg2);
				// listid and listtitle are the keys relist stored, so the extras carry the
				// article's ID and TITLE.
				cid = map.get("listid");
				title = map.get("listtitle");
				// 独立线程
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						Message message = new Message();
						message.what = 0;
						mHandler.sendMessage(message);
					}
				});
				thread.start();
			}
		});

	};

	/**
	 * Built on the main thread during construction, so it handles both messages there; what 0
	 * opens the tapped article and what 1 binds the list.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Intent i = new Intent(HelpinfoActivity.this, DmgsconActivity.class);
				i.putExtra("cid", cid);
				i.putExtra("title", title);
				startActivity(i);
				mydialog.dismiss();
			}
			if (msg.what == 1) {
				try {
					mSimpleAdapter = new MySimpleAdapter(HelpinfoActivity.this,
							newlist_item,
							R.layout.listitem,
							new String[] { "listtitle",
									"listcon", "listdate" ,"listid"},
							new int[] {R.id.listtitle,R.id.listcon,R.id.listdate,R.id.listid});
					// 生成适配器的Item和动态数组对应的元素
					list.setAdapter(mSimpleAdapter);
				} catch (Exception e) {
				}
				mydialog.dismiss();
			}

		}
	};

	@Override
	protected void onStart() {

		try {
			// Fetches again on every start, including the return from the article screen; failures
			// inside the worker thread are handled there, not by this catch.
			relist();
		} catch (Exception e) {
			Toast.makeText(HelpinfoActivity.this, "网络连接错误",
					Toast.LENGTH_SHORT).show();
		}
		super.onStart();

	}

	// 向服务器发送请求，再获取返回的内容
	public void relist() {
		mydialog.show();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// 发送http请求建立连接


					String resmes = "http://"+MainActivity.mainurl+"/api/article.aspx?name="+ URLEncoder.encode("使用帮助","UTF-8");
					String res = connServerForResult(resmes);
					// An empty string from connServerForResult makes this throw JSONException, so
					// no message 1 is posted and the previous adapter stays in place.
					JSONArray arr = new JSONArray(res);
					int datanum = arr.length();
					// 生成动态数组，加入数据
					newlist_item = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < datanum; i++) {
						HashMap<String, String> newlist_item_map = new HashMap<String, String>();

						// Each element needs TITLE, SUMMARY, EDITDATE and ID; SUMMARY fills the
						// row text and EDITDATE fills the date field.
						JSONObject temp = (JSONObject) arr.get(i);
						String TITLE = temp.getString("TITLE");
						String SUMMARY = temp.getString("SUMMARY");
						String EDITDATE = temp.getString("EDITDATE");
						String ID = temp.getString("ID");
						newlist_item_map.put("listtitle", TITLE);
						newlist_item_map.put("listcon", SUMMARY);
						newlist_item_map.put("listdate", EDITDATE);
						newlist_item_map.put("listid", ID);
						newlist_item.add(newlist_item_map);
					}
					Message message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);
				} catch (JSONException e) {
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

	// 通过url发送，返回string
	private String connServerForResult(String strUrl) {
		// Returns the response body only for status 200, and an empty string for other statuses or
		// any exception; each call uses its own client and shuts its connection manager down after
		// a response.
		HttpGet httpRequest = new HttpGet(strUrl);
		String strResult = "";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				strResult = EntityUtils.toString(httpResponse.getEntity());
			}

			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}

}
