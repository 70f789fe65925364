/*
 * Shows the members of the union given by MainActivity.loginuuid and, when MainActivity.loginmain
 * is "1", offers a control on each row that makes that member an audit administrator. relist
 * fetches the member array on a worker thread from onStart and posts message 1, and mHandler then
 * binds MySimpleAdapter2 on the main thread. Tapping a row's control opens setuadmin's
 * confirmation dialog. Its worker sends the request and posts message 2 with the reply code in
 * upok. If the member fetch fails, the worker posts message 3, which shows a network-error toast.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class Unionlist2Activity extends Activity {
	SimpleAdapter mSimpleAdapter;
	ListView unlist;
	List<HashMap<String, Object>> newlist_item;
	HKDialogLoading mydialog;
	/**
	 * Reply code of the last set-admin request, written by the worker before it posts message 2. A
	 * parse or encoding failure forces it to "0".
	 */
	String upok;
	/**
	 * Display name and user name of the last tapped row; setuadmin's own u_name parameter shadows
	 * this field.
	 */
	String u_name;
	String uname;
	// 创建 Handler
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// 这里进行更新UI
				try {
					// 绑定数据
					mSimpleAdapter = new MySimpleAdapter2(
							Unionlist2Activity.this, newlist_item,
							R.layout.unlistitem2, new String[] {
									"listUSERICONURL", "listUSERNAME",
									"listPUBNAME", "listINTEGRALNUMBER" },
							new int[] { R.id.setadminhidd, R.id.usernameget,
									R.id.unlist_name, R.id.unlist_score });
					unlist.setAdapter(mSimpleAdapter);
				} catch (Exception e) {
				}
				mydialog.dismiss();
			}
			if (msg.what == 2) {
				// Example: "0" or "ERROR" shows the failure toast; any other reply, such as "1",
				// shows success.
				if (upok.equals("0") || upok.equals("ERROR")) {
					Toast.makeText(Unionlist2Activity.this, "添加失败",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(Unionlist2Activity.this, "添加成功",
							Toast.LENGTH_SHORT).show();
				}
				mydialog.dismiss();
			}
			if (msg.what == 3) {
				Toast.makeText(Unionlist2Activity.this, "网络连接错误",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this); // 添加到退出程序数组
		setContentView(R.layout.unionlist);
		unlist = (ListView) findViewById(R.id.unlist);
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
	}

	@Override
	protected void onStart() {
		// The list reloads on every onStart. The catch only covers starting the thread; fetch and
		// parse errors surface later as message 3.
		try {
			relist();
		} catch (Exception e) {
			Toast.makeText(Unionlist2Activity.this, "网络连接错误",
					Toast.LENGTH_SHORT).show();
		}
		super.onStart();
	}

	/**
	 * 刷新数据
	 */
	public void relist() {
		mydialog.show();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				String res = null;
				try {
					String resmes = "http://" + MainActivity.mainurl
							+ "/api/getUnionUser.aspx?unid=" + MainActivity.loginuuid;
					// A non-200 status or an exception yields an empty string, so new JSONArray
					// throws and message 3 is sent.
					res = connServerForResult(resmes);
					JSONArray arr = new JSONArray(res);
					int datanum = arr.length();
					newlist_item = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < datanum; i++) {
						HashMap<String, Object> newlist_item_map = new HashMap<String, Object>();
						JSONObject temp = (JSONObject) arr.get(i);
						// Every element must have PUBNAME, INTEGRALNUMBER, USERICONURL and
						// USERNAME. A missing key aborts the whole list through JSONException.
						String PUBNAME = temp.getString("PUBNAME");
						String INTEGRALNUMBER = temp
								.getString("INTEGRALNUMBER");
						String USERICONURL = temp.getString("USERICONURL");
						String USERNAME = temp.getString("USERNAME");
						newlist_item_map.put("listUSERICONURL", USERICONURL);
						newlist_item_map.put("listUSERNAME", USERNAME);
						newlist_item_map.put("listPUBNAME", PUBNAME);
						newlist_item_map.put("listINTEGRALNUMBER",
								INTEGRALNUMBER);
						newlist_item.add(newlist_item_map);
					}
					Message message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = 3;
					mHandler.sendMessage(message);
					mydialog.dismiss();
				}
			}
		});
		thread.start();
	}

	/**
	 * 设置审核管理员
	 */
	public void setuadmin(String un_name, String u_name) {
		// Asks for confirmation before promoting. un_name is the user name sent to the server, and
		// u_name only appears in the title. The request runs on a new thread after confirming;
		// cancelling does nothing.
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("确定要设置'" + u_name + "'为审核管理员吗？");
		builder.setIcon(R.drawable.dui);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mydialog.show();
				Thread thread = new Thread(new Runnable() {
					public void run() {
						String res = null;
						try {
							// Only the user name is URL-encoded as UTF-8; loginuuid is appended as
							// is.
							String urldo = "http://" + MainActivity.mainurl
									+ "/api/setadmin.aspx?uname=" + URLEncoder.encode(un_name, "UTF-8")
									+ "&unid=" + MainActivity.loginuuid;
							res = connServerForResult(urldo);
							JSONObject temp = new JSONObject(res);
							upok = temp.getString("result");
							Message message = new Message();
							message.what = 2;
							mHandler.sendMessage(message);
						} catch (JSONException | UnsupportedEncodingException e) {
							e.printStackTrace();
							// A parse or encoding failure still posts message 2, with "0", so the
							// user sees the failure toast rather than the network error.
							upok = "0";
							Message message = new Message();
							message.what = 2;
							mHandler.sendMessage(message);
							mydialog.dismiss();
						}
					}
				});
				thread.start();
			}
		});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * Sends a blocking GET with a new DefaultHttpClient and returns the body only for status 200;
	 * otherwise it returns an empty string. It is called only from worker threads.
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

	// 继承SimpleAdapter，重写getView方法。在该方法中获取设置管理员的按钮，然后添加事件监听
	// setTag（）是为了获取当前的位置
	private class MySimpleAdapter2 extends SimpleAdapter {
		public MySimpleAdapter2(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView setadmin = (TextView) view.findViewById(R.id.setadmin);
			// Visibility is set again on every getView because a recycled row would otherwise keep
			// its previous state.
			if (MainActivity.loginmain.equals("1")) {
				setadmin.setVisibility(View.VISIBLE);
			} else {
				setadmin.setVisibility(View.GONE);
			}
			// The position tag lets the listener find its row after the view has been recycled.
			setadmin.setTag(position);
			setadmin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) unlist
							.getItemAtPosition((Integer) v.getTag());// 获取当前行数据
					// USERNAME is sent in the request, while PUBNAME only labels the confirmation
					// dialog.
					uname = map.get("listUSERNAME").toString();
					u_name = map.get("listPUBNAME").toString();
					setuadmin(uname, u_name);
					MySimpleAdapter2.this.notifyDataSetChanged();// 以便listView更新完成
				}
			});
			return view;
		}
	} // 结束MySimpleAdapter
}
