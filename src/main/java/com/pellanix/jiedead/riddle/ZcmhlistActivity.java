/*
 * Lists all themed riddle events and opens the detail screen for the one that is tapped. onStart
 * resets the geterr flag and calls relist. relist fetches a JSON array on a worker thread, turns
 * each event into a map of zcmhlist* keys in newlist_item, and posts message 1 to mHandler. The
 * handler binds that list through MySimpleAdapter on the UI thread and swaps in the empty-notice
 * view when geterr is "1". On a tap, the item's dates and creator uid are turned into a state code
 * that is passed to ZcmhinfoActivity together with the event id.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import com.xc.xcskin.view.MySimpleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class ZcmhlistActivity extends Activity {

	ImageButton zcmhlistback;
	ListView zcmhlistlist;
	HKDialogLoading mydialog;
	/**
	 * Written by the worker thread in relist and read by the handler only after message 1 arrives.
	 * Each map holds the name, start date, id, end date and creator uid of one event.
	 */
	List<HashMap<String, String>> newlist_item;
	TextView zcmhlistcon;
	ProgressDialog dialog;
	/**
	 * "1" means the server returned an empty array or unparsable JSON. The handler then hides the
	 * list and shows zcmhlistcon instead.
	 */
	String geterr;
	SimpleAdapter mSimpleAdapter;
	String title, tid, state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.zcmhlist);
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		zcmhlistback = (ImageButton) findViewById(R.id.zcmhlistback);
		zcmhlistlist = (ListView) findViewById(R.id.zcmhlistlist);
		zcmhlistcon = (TextView) findViewById(R.id.zcmhlistcon);

		zcmhlistback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		zcmhlistlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, String> map = (HashMap<String, String>) zcmhlistlist
						.getItemAtPosition(position);
				tid = map.get("zcmhlistid");
				String zcmhlistsdate = map.get("zcmhlistsdate").toString();
				String zcmhlistedate = map.get("zcmhlistedate").toString();
				String zcmhlistuid = map.get("zcmhlistuid").toString();
				// Both dates are parsed at local midnight. A parse failure leaves the date null,
				// which the checks below treat as no limit.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date sdte = null, edte = null;
				try {
					sdte = sdf.parse(zcmhlistsdate);
					edte = sdf.parse(zcmhlistedate);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}

				// The checks run in this order: ended gives "1", own event gives "2", started
				// gives "3", otherwise "0". Because the end date parses to midnight, any moment
				// later on the end day already counts as ended. For example, at 10:00 on the end
				// day the result is "1", even for the user's own event.
				Date curDate = new Date(System.currentTimeMillis());
				if (edte != null && curDate.getTime() > edte.getTime()) {
					state = "1";
				} else {
					if (zcmhlistuid.equals(MainActivity.loginuid)) {
						state = "2";
					} else {
						// A missing or unparsable start date is treated as already started, so the
						// user may enter.
						if (sdte == null || sdte.getTime() <= curDate.getTime()) {
							state = "3";
						} else {
							state = "0";
						}
					}
				}
				Intent intent = new Intent(ZcmhlistActivity.this,
						ZcmhinfoActivity.class);
				intent.putExtra("tid", tid);
				intent.putExtra("state", state);
				startActivity(intent);
			}

		});
	}

	@Override
	protected void onStart() {
		// Reset before each reload so that an earlier failure does not hide a list that now loads.
		geterr = "0";
		relist();
		super.onStart();
	}

	/**
	 * Same mapping of state codes to notice dialogs as in ZcmhinfoActivity.
	 */
	public void daanjiaodui(String re) {
		if (re.equals("0")) {
			new AlertDialog.Builder(ZcmhlistActivity.this)
					.setTitle("该谜会还未开始").setIcon(android.R.drawable.ic_dialog_info)
					.show();
		}
		if (re.equals("1")) {
			new AlertDialog.Builder(ZcmhlistActivity.this)
					.setTitle("该谜会活动已结束")
					.setIcon(android.R.drawable.ic_dialog_info).show();
		}
		if (re.equals("2")) {
			new AlertDialog.Builder(ZcmhlistActivity.this)
					.setTitle("无法参加自己创办的谜会")
					.setIcon(android.R.drawable.ic_dialog_info).show();
		}
	}

	public void relist() {
		// Restores the list view in case a previous load switched to the empty notice.
		zcmhlistcon.setVisibility(View.GONE);
		zcmhlistlist.setVisibility(View.VISIBLE);
		mydialog.show();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String resmes = "http://"+MainActivity.mainurl+"/api/getThemeRiddleall.aspx";
					String res = connServerForResult(resmes);
					JSONArray arr = new JSONArray(res);
					int datanum = arr.length();
					// An empty array still continues below and builds an empty list, so the
					// adapter is replaced with nothing to show.
					if (datanum == 0) {
						geterr = "1";
					}
					newlist_item = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < datanum; i++) {
						HashMap<String, String> newlist_item_map = new HashMap<String, String>();
						JSONObject temp = (JSONObject) arr.get(i);
						String MWTITLE = temp.getString("MWTITLE");
						String STARTDATE = temp.getString("STARTDATE");
						String ID = temp.getString("ID");
						String ENDDATE = temp.getString("ENDDATE");
						// UserInfo is itself a JSON string, parsed separately. Its ID is the
						// creator uid that the tap handler compares with MainActivity.loginuid.
						String UserInfo = temp.getString("UserInfo");
						JSONObject temp1 = new JSONObject(UserInfo);
						String Uid = temp1.getString("ID");
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						Date edte = null;
						try {
							edte = sdf.parse(ENDDATE);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						Date curDate=new Date(System.currentTimeMillis());
						// Uses the same midnight-of-end-date comparison as the tap handler, so an
						// event is marked ended on its end day.
						if (edte != null && curDate.getTime()>edte.getTime()) {
							MWTITLE = MWTITLE+"(已结束)";
						}
						newlist_item_map.put("zcmhlistname", MWTITLE);
						newlist_item_map.put("zcmhlistsdate", STARTDATE);
						newlist_item_map.put("zcmhlistid", ID);
						newlist_item_map.put("zcmhlistedate", ENDDATE);
						newlist_item_map.put("zcmhlistuid", Uid);
						newlist_item.add(newlist_item_map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					geterr = "1";
				}
				Message message = new Message();
				message.what = 1;
				mHandler.sendMessage(message);
			}
		});
		thread.start();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// The five keys are bound in order to the five view ids in listitem12. Any
				// exception while building or setting the adapter is ignored.
				try {
					mSimpleAdapter = new MySimpleAdapter(
							ZcmhlistActivity.this,
							newlist_item,
							R.layout.listitem12,
							new String[] { "zcmhlistname", "zcmhlistsdate",
									"zcmhlistid", "zcmhlistedate",
									"zcmhlistuid" }, new int[] {
									R.id.zcmhlistname, R.id.zcmhlistsdate,
									R.id.zcmhlistid, R.id.zcmhlistedate,
									R.id.zcmhlistuid });
					zcmhlistlist.setAdapter(mSimpleAdapter);
				} catch (Exception e) {
				}
				if (geterr.equals("1")) {
					zcmhlistcon.setVisibility(View.VISIBLE);
					zcmhlistlist.setVisibility(View.GONE);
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
