/*
 * Shows a read-only ranking of riddles with their total scores. onStart calls relist, which
 * fetches a JSON array on a worker thread without sending a user id. It builds one map of display
 * strings per entry and posts message 1 to mHandler. The handler binds the maps to the list with
 * MySimpleAdapter2 and dismisses the loading dialog. Rows here carry no ids or COM value, and the
 * adapter always hides the arrow, so no row opens another screen.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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

public class JmpxlisttopActivity extends Activity {

	ListView jmpxlistlist;
	ImageButton jmpxlistback;
	TextView jmpxlisttitle;
	String cuid;
	
	/**
	 * Filled by the worker thread and read by mHandler after message 1 arrives. Each relist
	 * replaces it with a new list.
	 */
	List<HashMap<String, Object>> newlist_item;
	SimpleAdapter mSimpleAdapter;
	HKDialogLoading mydialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.yhmplist);
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		jmpxlistlist = (ListView) findViewById(R.id.yhmplistlist);
		jmpxlistback = (ImageButton) findViewById(R.id.yhmplistback);
		jmpxlisttitle = (TextView) findViewById(R.id.yhmplisttitle);
		jmpxlisttitle.setText("上月佳谜");
		jmpxlistback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		// Runs on every start, so the ranking is fetched again whenever the screen becomes
		// visible.
		try {
			relist();
		} catch (Exception e) {
		}
		super.onStart();
	}

	public void relist() {
		mydialog.show();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String resmes = "http://" + MainActivity.mainurl
							+ "/api/getriddlediscusstop.aspx";
					// A failed request returns the empty initial result. Parsing it throws
					// JSONException, which only dismisses the dialog.
					String res = connServerForResult(resmes);

					JSONArray arr = new JSONArray(res);
				    int datanum = arr.length();
					newlist_item = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < datanum; i++) {
						HashMap<String, Object> newlist_item_map = new HashMap<String, Object>();
						JSONObject temp = (JSONObject) arr.get(i);
						String SCOREALL = temp.getString("SCOREALL");
						String RiddleInfo = temp.getString("RiddleInfo");
						// RiddleInfo arrives as text and is parsed a second time to reach the
						// riddle fields.
						JSONObject temp_1 = new JSONObject(RiddleInfo);
						String RIDDLE = temp_1.getString("RIDDLE");
						String MYSTERY = temp_1.getString("MYSTERY");
						String PUZZLEGRID = temp_1.getString("PUZZLEGRID");
						String ANSWER = temp_1.getString("ANSWER");
						String PERSIONUSER = temp_1.getString("PERSIONUSER");
						// The author name is read only when PERSIONUSER is not "0"; otherwise "--"
						// is shown.
						String PUBNAME = "--";
						if (!PERSIONUSER.equals("0")){
							JSONObject temp_t = new JSONObject(PERSIONUSER);
							PUBNAME = temp_t.getString("PUBNAME");
						}
						// Riddle fields equal to "0" display as "--".
						if (PUZZLEGRID.equals("0"))
							PUZZLEGRID = "--";
						if (MYSTERY.equals("0"))
							MYSTERY = "--";
						if (RIDDLE.equals("0"))
							RIDDLE = "--";
						if (ANSWER.equals("0"))
							ANSWER = "--";
                        
						// Rank number is i + 1, e.g. the first entry shows "1、".
						newlist_item_map.put("jmpxlistnum", String.valueOf(i+1)+"、");
						newlist_item_map.put("jmpxlistmm", "谜面：" + RIDDLE);
						newlist_item_map.put("jmpxlistmu", "谜目：" + MYSTERY);
						newlist_item_map.put("jmpxlistmg", "谜格：" + PUZZLEGRID);
						newlist_item_map.put("jmpxlistmd", "谜底：" + ANSWER);
						newlist_item_map.put("jmpxlistzz", "作者：" + PUBNAME);
						// The score text gets a "分" suffix, e.g. SCOREALL "12" shows "12分".
						newlist_item_map.put("jmpxlistscore", SCOREALL+"分");		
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
	 * Bound to the UI thread's looper because it is created during construction. This lets it set
	 * the adapter safely from worker results.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					// This from list has seven keys, matched by index to the seven view ids. Views
					// in listitem13 with no key keep their layout defaults.
					mSimpleAdapter = new MySimpleAdapter2(JmpxlisttopActivity.this, newlist_item,
							R.layout.listitem13,
							new String[] { "jmpxlistnum", "jmpxlistmm", "jmpxlistmu",
									"jmpxlistmg", "jmpxlistmd", "jmpxlistzz","jmpxlistscore" }, new int[] {
									R.id.jmpxlistnum, R.id.jmpxlistmm, R.id.jmpxlistmu,
									R.id.jmpxlistmg, R.id.jmpxlistmd,
									R.id.jmpxlistzz,R.id.jmpxlistscore });
					jmpxlistlist.setAdapter(mSimpleAdapter);
				} catch (Exception e) {
				}
				mydialog.dismiss();
			}

		}
	};

	/**
	 * Performs a blocking GET that returns the body only on status 200. It prints and swallows any
	 * exception and returns the initial empty result.
	 */
	private String connServerForResult(String strUrl) {
		HttpGet httpRequest = new HttpGet(strUrl);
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

	/**
	 * Forces a fixed visibility on every row: score and author shown, arrow hidden.
	 */
	private class MySimpleAdapter2 extends SimpleAdapter {

		public MySimpleAdapter2(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView,
                            ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			ImageView buttonAdd = (ImageView) view
					.findViewById(R.id.jmpxlistjiantou);

			TextView jmpxlistscore = (TextView) view
					.findViewById(R.id.jmpxlistscore);
			TextView jmpxlistzz = (TextView) view
					.findViewById(R.id.jmpxlistzz);
			// Visibility is set on every call because recycled views may come from layouts that
			// changed it.
			jmpxlistzz.setVisibility(View.VISIBLE);
			buttonAdd.setVisibility(View.GONE);
			jmpxlistscore.setVisibility(View.VISIBLE);
			return view;

		}
	}
}
