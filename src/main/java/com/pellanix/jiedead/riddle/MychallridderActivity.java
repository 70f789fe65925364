/*
 * Lists the riddles of one challenge, named by the "sid" extra, and offers a button to create a
 * challenge riddle. Every onStart reads the title and sid from the intent and calls relist().
 * relist() shows the spinner, flattens the JSON array into newlist_item on a worker thread and
 * sends message 1. The handler then binds the list to the ListView and dismisses the spinner, so
 * the list is refetched each time the screen becomes visible again.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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

/**
 * 本团队承办的擂台赛谜语
 */
public class MychallridderActivity extends Activity {

	// ************变量定义区**************//
	SimpleAdapter mSimpleAdapter;// 谜语列表的适配器
	/**
	 * Replaced by a fresh list on each fetch and handed to a new adapter only after message 1
	 * arrives.
	 */
	List<HashMap<String, String>> newlist_item;// 谜语列表的数据集
	ImageButton worksback;
	ListView list;
	TextView worksname;
	HKDialogLoading mydialog;
	Button workscreate;
	/**
	 * Challenge id from the launching intent, appended to the request as challid.
	 */
	String sid;

	// ********************自定义函数区************************//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.steryworks);
		mydialog = new HKDialogLoading(MychallridderActivity.this,
				R.style.HKDialog);
		worksback = (ImageButton) findViewById(R.id.worksback);
		list = (ListView) findViewById(R.id.workslist);
		worksname = (TextView) findViewById(R.id.worksname);
		workscreate = (Button) findViewById(R.id.workscreate);

		// 顶部返回
		worksback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		// 跳转到创建页面（擂台赛谜语）
		workscreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(MychallridderActivity.this,
						CreateActivity.class);
				// Fixed extras for CreateActivity; coming back from it triggers onStart and so a
				// fresh list.
				intent.putExtra("back", "1");
				intent.putExtra("ctype", "0");
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onStart() {
		// 读取标题和擂台赛编号
		try {
			Intent intent = this.getIntent();
			String title = intent.getStringExtra("title");
			sid = intent.getStringExtra("sid");
			// Any exception here is swallowed, and relist() still runs with whatever sid holds.
			worksname.setText(title);
		} catch (Exception e) {
		}
		relist();
		super.onStart();
	}

	/**
	 * 存储线程完成后回来的message
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// An adapter failure is swallowed so the spinner is still dismissed below.
				try {
					// 绑定XML中的ListView，作为Item的容器
					mSimpleAdapter = new MySimpleAdapter(
							MychallridderActivity.this, newlist_item,
							R.layout.listitem6, new String[] { "worksnum",
									"worksmm", "worksmu", "worksmg", "worksmd" },
							new int[] { R.id.worksnum, R.id.worksmm,
									R.id.worksmu, R.id.worksmg, R.id.worksmd });
					// 将SimpleAdapter加入到list中
					list.setAdapter(mSimpleAdapter);
				} catch (Exception e) {
				}
				mydialog.dismiss();
			}
		}
	};

	public void relist() {
		mydialog.show();
		Thread thread = new Thread(new Runnable() {
			// 在后台线程中连接服务器
			public void run() {

				try {
					// 连接服务器获取数据
					String resmes = "http://" + MainActivity.mainurl
							+ "/api/getChallRiddle.aspx?challid=" + sid;
					String res = connServerForResult(resmes);
					JSONArray arr = new JSONArray(res);
					// An empty array gives an empty list and still sends message 1, so the
					// ListView is cleared.
					int datanum = arr.length();

					newlist_item = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < datanum; i++) {
						// HashMap存入ListView
						HashMap<String, String> newlist_item_map = new HashMap<String, String>();
						JSONObject temp = (JSONObject) arr.get(i);
						String RIDDLE = temp.getString("RIDDLE");
						String PUZZLEGRID = temp.getString("PUZZLEGRID");
						String MYSTERY = temp.getString("MYSTERY");
						String ANSWER = temp.getString("ANSWER");

						// Numbering starts at 1 for display, e.g. the third riddle shows as 3、.
						newlist_item_map.put("worksnum", String.valueOf(i + 1)
								+ "、");
						newlist_item_map.put("worksmm", "谜面："
								+ RIDDLE);
						newlist_item_map.put("worksmu", "谜目："
								+ MYSTERY);
						newlist_item_map.put("worksmg", "谜格："
								+ PUZZLEGRID);
						newlist_item_map.put("worksmd", "谜底："
								+ ANSWER);
						newlist_item.add(newlist_item_map);
					}
					// 信息读取完成，返回mHandler
					Message message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
					mydialog.dismiss();
				}
			}// 进程结束
		});
		thread.start();

	}

	// 联网读回数据并处理的程序
	private String connServerForResult(String url) {
		// 创建HttpGet连接对象
		HttpGet httpRequest = new HttpGet(url);
		String strResult = "";
		// 使用HttpClient发送请求，分析返回结果
		try {
			// 创建HttpClient对象
			HttpClient httpClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// Blocking GET, called only from the worker thread; anything but 200 leaves the result
			// as the empty string.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)// 判断请求是否成功
			{
				// 获得响应信息
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 返回结果
		return strResult;
	}
}
