/*
 * Lists all riddle meetings and opens the riddles of the one tapped. relist(), called from every
 * onStart, fetches the array into newlist_item on a worker thread and sends message 1. mHandler
 * then binds it through a MySimpleAdapter and dismisses the spinner. Each row map carries a title,
 * a date range and an id, and the click handler reads the title and id back for
 * MysteryridderActivity.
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

/**
 * 参与谜会：谜会列表，点击进入该谜会的谜语
 */
public class MysterylistActivity extends Activity {

	ImageButton steryback;
	ListView sterylist;
	HKDialogLoading mydialog;
	List<HashMap<String, String>> newlist_item;
	SimpleAdapter mSimpleAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.mystery);
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		steryback = (ImageButton) findViewById(R.id.steryback);
		sterylist = (ListView) findViewById(R.id.sterylist);

		steryback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		sterylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row maps built in relist() supply steryname and steryid, which are passed on
				// as title and sid.
				HashMap<String, String> map = (HashMap<String, String>) sterylist
						.getItemAtPosition(position);
				Intent intent = new Intent(MysterylistActivity.this,
						MysteryridderActivity.class);
				intent.putExtra("title", map.get("steryname"));
				intent.putExtra("sid", map.get("steryid"));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onStart() {
		// Fetching here rather than in onCreate refreshes the list whenever the screen comes back
		// into view.
		relist();
		super.onStart();
	}

	public void relist() {
		mydialog.show();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String resmes = "http://"+MainActivity.mainurl+"/api/getThemeRiddleall.aspx";
					String res = connServerForResult(resmes);
					JSONArray arr = new JSONArray(res);
					int datanum = arr.length();
					newlist_item = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < datanum; i++) {
						HashMap<String, String> newlist_item_map = new HashMap<String, String>();
						JSONObject temp = (JSONObject) arr.get(i);
						newlist_item_map.put("steryname", temp.getString("MWTITLE"));
						// The start and end values are joined with 至 into one display string.
						newlist_item_map.put("sterydate", temp.getString("STARTDATE") + "至" + temp.getString("ENDDATE"));
						// The id is also bound into the row, and it is what the click handler
						// passes on as sid.
						newlist_item_map.put("steryid", temp.getString("ID"));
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

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					mSimpleAdapter = new MySimpleAdapter(MysterylistActivity.this,
							newlist_item, R.layout.listitem5,
							new String[] { "steryname", "sterydate", "steryid" },
							new int[] { R.id.steryname, R.id.sterydate, R.id.steryid });
					sterylist.setAdapter(mSimpleAdapter);
				} catch (Exception e) {
				}
				mydialog.dismiss();
			}
		}
	};

	/**
	 * Runs only on the worker thread; it returns the body on status 200, and the empty string
	 * otherwise or on any exception.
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
