/*
 * Shows the list of riddles the logged-in user has guessed correctly, loaded from the server each
 * time the screen becomes visible. onStart calls relist, which shows a loading dialog and starts a
 * worker thread. That thread fetches a JSON array through connServerForResult and turns each
 * element into a row map. It then posts message 1 to mHandler, which builds a MySimpleAdapter2
 * over those rows on the main thread and dismisses the dialog. The newlist_item field is written
 * by the worker thread and read afterwards by the handler.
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

public class CmjllistActivity extends Activity {
	/**
	 * One map per row, keyed by the same strings the adapter's from-array uses; relist replaces
	 * the whole list on each load rather than appending.
	 */
	List<HashMap<String, Object>> newlist_item;
	SimpleAdapter mSimpleAdapter = null;
	ListView jmpxlistlist;
	ImageButton jmpxlistback;
	TextView jmpxlisttitle;
	String cuid;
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

		jmpxlisttitle.setText("猜中谜语");

		jmpxlistback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onStart() {
		// Runs on every start, not just the first, so coming back from another screen reloads the
		// list; any exception while starting the load is ignored.
		try {
			relist();
		} catch (Exception E) {
		}

		super.onStart();
	}

	public void relist() {
		mydialog.show();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// The server is chosen by MainActivity.mainurl and the records by
					// MainActivity.loginuid, both read when the thread runs.
					String resmes = "http://" + MainActivity.mainurl
							+ "/api/getriddlejl.aspx?uid="
							+ MainActivity.loginuid;
					String res = connServerForResult(resmes);
					// A body that is not a JSON array, including the empty string
					// connServerForResult returns on failure, throws JSONException; the catch then
					// only dismisses the dialog and no message is posted, so the old adapter
					// stays.
					JSONArray arr = new JSONArray(res);
					int datanum = arr.length();
					newlist_item = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < datanum; i++) {
						HashMap<String, Object> newlist_item_map = new HashMap<String, Object>();
						JSONObject temp_1 = (JSONObject) arr.get(i);
						String cid = temp_1.getString("ID");
						String RIDDLE = temp_1.getString("RIDDLE");
						String MYSTERY = temp_1.getString("MYSTERY");
						String PUZZLEGRID = temp_1.getString("PUZZLEGRID");
						String ANSWER = temp_1.getString("ANSWER");
						String PUBNAME = "";
						// The server sends "0" for an empty field; it is shown as "--" so the row
						// reads "谜格：--" instead of "谜格：0".
						if (PUZZLEGRID.equals("0")) {
							PUZZLEGRID = "--";
						}
						if (MYSTERY.equals("0")) {
							MYSTERY = "--";
						}
						if (RIDDLE.equals("0")) {
							RIDDLE = "--";
						}
						if (ANSWER.equals("0")) {
							ANSWER = "--";
						}
						
						PUBNAME = "-";
						
						// Display numbers start at 1, so the element at index 2 is labelled "3、".
						newlist_item_map.put("jmpxlistnum", String.valueOf(i+1) + "、");

						newlist_item_map.put("jmpxlistmm", "谜面：" + RIDDLE);
						newlist_item_map.put("jmpxlistmu", "谜目：" + MYSTERY);
						newlist_item_map.put("jmpxlistmg", "谜格：" + PUZZLEGRID);
						newlist_item_map.put("jmpxlistmd", "谜底：" + ANSWER);
						newlist_item_map.put("jmpxlistzz", "作者：" + PUBNAME);

						// The id and the three empty strings still need keys, because the adapter
						// binds every key in its from-array to a view in the row.
						newlist_item_map.put("jmpxlistid", cid);
						newlist_item_map.put("jmpxlistscore", "");
						newlist_item_map.put("jmpxlistpfid", "");
						newlist_item_map.put("jmpxlistpid", "");

						newlist_item.add(newlist_item_map);
					}
					// The worker thread must not build the adapter itself; message 1 hands that
					// work to mHandler on the main thread.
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
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					// The key array and the view-id array are parallel: the nth key fills the nth
					// view, so both must change together.
					mSimpleAdapter = new MySimpleAdapter2(
							CmjllistActivity.this,
							newlist_item,
							R.layout.listitem13,
							new String[] { "jmpxlistnum", "jmpxlistmm",
									"jmpxlistmu", "jmpxlistmg", "jmpxlistmd",
									"jmpxlistzz", "jmpxlistid",
									"jmpxlistscore", "jmpxlistpfid",
									"jmpxlistpid" },
							new int[] { R.id.jmpxlistnum, R.id.jmpxlistmm,
									R.id.jmpxlistmu, R.id.jmpxlistmg,
									R.id.jmpxlistmd, R.id.jmpxlistzz,
									R.id.jmpxlistid, R.id.jmpxlistscore,
									R.id.jmpxlistpfid, R.id.jmpxlistpid });
					jmpxlistlist.setAdapter(mSimpleAdapter);
				} catch (Exception E) {
				}
				mydialog.dismiss();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Returns the response body only for HTTP 200; any other status, or an exception, yields an
	 * empty string.
	 */
	private String connServerForResult(String url) {
		HttpGet httpRequest = new HttpGet(url);
		String strResult = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			// 3．请求httpClient，取得HttpResponse
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// 4．若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 5．取出响应字符串
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}
	private class MySimpleAdapter2 extends SimpleAdapter {// 自定义适配器
		public MySimpleAdapter2(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base class binds the text first; the two arrow images and the score text are
			// then hidden on every call, so reused rows stay hidden too.
			View view = super.getView(position, convertView, parent);
			ImageView buttonAdd = (ImageView) view
					.findViewById(R.id.jmpxlistjiantou);
			TextView dztxt = (TextView) view.findViewById(R.id.jmpxlistscore);
			ImageView dzbtn = (ImageView) view.findViewById(R.id.jmpxlistjiantou2);
			buttonAdd.setVisibility(View.GONE);
			dztxt.setVisibility(View.GONE);
			dzbtn.setVisibility(View.GONE);
			return view;
		}
	}

}
