/*
 * Shows a list of entries fetched from the server and opens a detail screen for the tapped one.
 * onStart calls relist, which downloads and parses a JSON array on a worker thread and then posts
 * message 1 to mHandler. The handler runs on the main thread, binds newlist_item to the ListView
 * and hides the loading dialog. A row tap stores that row's id and title in cid and title and
 * posts message 0, and the handler then starts GssminconActivity with them. The header button
 * opens WyfbActivity only when MainActivity.loginstatus is "1"; otherwise it shows a login prompt.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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

public class GssminfoActivity extends Activity {

	SimpleAdapter mSimpleAdapter;

	/**
	 * Rows built by relist on the worker thread and read by mHandler when message 1 arrives; each
	 * map holds the keys listtitle, listcon, listdate and listid.
	 */
	List<HashMap<String, String>> newlist_item;
	TextView titlestr;
	HKDialogLoading mydialog;
	/**
	 * Id and title of the last tapped row, written by the click listener before message 0 is
	 * posted and read by mHandler when it builds the detail Intent.
	 */
	String cid;
	String title;
	Button btnfb;
	ImageButton dmgsback;
	ListView list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.dmgsinfo);
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		titlestr=(TextView)findViewById(R.id.txtdmgs);
		dmgsback=(ImageButton)findViewById(R.id.dmgsback);
		list=(ListView)findViewById(R.id.dmgslist);
		btnfb=(Button)findViewById(R.id.btnfb);
		btnfb.setVisibility(View.VISIBLE);
		titlestr.setText("谜人说谜");
		btnfb.setTextSize(20);
		btnfb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any loginstatus other than "1" counts as not logged in, and daanjiaodui("0")
				// then shows the login prompt instead of opening the form.
				if (MainActivity.loginstatus.equals("1")) {
					Intent i = new Intent(GssminfoActivity.this,
							WyfbActivity.class);
					i.putExtra("mttx", "1");
					startActivity(i);
				} else {
					daanjiaodui("0");
				}
			}
		});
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
				// Reads back the keys relist put into each row map, so these names must match the
				// ones used there.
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
	 * Created on the main thread during construction, so both messages are handled there and may
	 * touch views and start activities; what 0 opens the detail screen and what 1 binds the list.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Intent i = new Intent(GssminfoActivity.this, GssminconActivity.class);
				i.putExtra("cid", cid);
				i.putExtra("title", title);
				startActivity(i);
				mydialog.dismiss();
			}
			if (msg.what == 1) {
				try {
					// The from keys and the to view ids pair up by position: listtitle goes to
					// R.id.listtitle, listcon to R.id.listcon, and so on.
					mSimpleAdapter =new MySimpleAdapter(GssminfoActivity.this,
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
			// Runs on every start, so the list is fetched again each time the user returns from
			// the detail screen; the request runs on another thread, so its failures do not reach
			// this catch.
			relist();
		} catch (Exception e) {
			Toast.makeText(GssminfoActivity.this, "网络连接错误",
					Toast.LENGTH_SHORT).show();
		}
		super.onStart();

	}

	/**
	 * Only "0" shows the prompt; any other value does nothing.
	 */
	public void daanjiaodui(String r) {
		if (r.equals("0")) {
			new AlertDialog.Builder(GssminfoActivity.this)
					.setTitle("请先登录帐号")
					.setIcon(android.R.drawable.ic_dialog_info).show();

		}
	}

	// 向服务器发送请求，再获取返回的内容
	public void relist() {
		mydialog.show();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// 发送http请求建立连接


					String resmes = "http://"+ MainActivity.mainurl+ "/api/getAllConsultationInfo.aspx?pstart=0";
					// A failed request or a non-200 status returns an empty string, which makes
					// new JSONArray throw JSONException; that is caught below, so message 1 is
					// never sent.
					String res = connServerForResult(resmes);
					JSONArray arr = new JSONArray(res);
					int datanum = arr.length();
					// 生成动态数组，加入数据
					newlist_item = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < datanum; i++) {
						HashMap<String, String> newlist_item_map = new HashMap<String, String>();

						// Each element must be an object holding TITLE, DESCRIPTION, SUBDATA and
						// ID; a missing key makes getString throw and drops the whole list.
						JSONObject temp = (JSONObject) arr.get(i);
						String TITLE = temp.getString("TITLE");
						String DESCRIPTION = temp.getString("DESCRIPTION");
						String SUBDATA = temp.getString("SUBDATA");
						String ID = temp.getString("ID");
						newlist_item_map.put("listtitle", TITLE);
						newlist_item_map.put("listcon", DESCRIPTION);
						newlist_item_map.put("listdate", SUBDATA);
						newlist_item_map.put("listid", ID);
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

	// 通过url发送，返回string
	private String connServerForResult(String strUrl) {
		// Returns the body text only for status 200, and an empty string for any other status or
		// any exception. Each call creates its own client and shuts its connection manager down
		// after a response.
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
