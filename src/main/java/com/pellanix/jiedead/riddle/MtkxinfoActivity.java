/*
 * Loads entries from the server on each onStart and lists them. Tapping an entry first records a
 * read on the server, then opens GssminconActivity with the entry's id and title. Worker threads
 * report to mHandler with code 1 when the list is ready, code 2 on a list error, and code 0 when
 * the read result arrives. The publish button opens WyfbActivity only while
 * MainActivity.loginstatus is "1".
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

public class MtkxinfoActivity extends Activity{
	
	ImageButton dmgsback;
	ListView list;
	SimpleAdapter mSimpleAdapter;
	List<HashMap<String, String>> newlist_item;
	TextView titlestr;
	Button btnfb;
	/**
	 * cid and title come from the tapped row and are read by the handler when starting the detail
	 * screen.
	 */
	String cid;
	String title;
	/**
	 * The server's result for the read request, or null if the request or its parsing failed.
	 */
	String upok;
	HKDialogLoading mydialog;
	
	
	/**
	 * Runs on the main thread, so all adapter and dialog work for the worker threads happens here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				
				// 请求失败时 upok 可能为空
				if(upok == null || upok.equals("0")){
					daanjiaodui("1");			
				}else{
					Intent intent = new Intent(MtkxinfoActivity.this,GssminconActivity.class);
					intent.putExtra("cid", cid);
					intent.putExtra("title", title);
					startActivity(intent);
				}
				mydialog.dismiss();
				
			}
			if (msg.what == 1) {
				try {
					// newlist_item was filled completely by the relist thread before it posted
					// message 1.
					mSimpleAdapter = new MySimpleAdapter(MtkxinfoActivity.this,
							newlist_item, R.layout.listitem,
							new String[] { "listtitle", "listcon", "listdate",
									"listid" },
							new int[] { R.id.listtitle, R.id.listcon,
									R.id.listdate, R.id.listid });
					list.setAdapter(mSimpleAdapter);
				} catch (Exception e) {

				}
				mydialog.dismiss();
			}
			if (msg.what == 2) {
				Toast.makeText(MtkxinfoActivity.this, "网络连接错误",Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.dmgsinfo);
		
		titlestr = (TextView) findViewById(R.id.txtdmgs);
		dmgsback = (ImageButton) findViewById(R.id.dmgsback);
		list = (ListView) findViewById(R.id.dmgslist);
		btnfb = (Button) findViewById(R.id.btnfb);
		
		titlestr.setText("谜事快递");
		btnfb.setTextSize(20);
		// This screen reuses the dmgsinfo layout that MtfcinfoActivity also uses, and shows the
		// publish button here.
		btnfb.setVisibility(View.VISIBLE);
		mydialog = new HKDialogLoading(MtkxinfoActivity.this, R.style.HKDialog);
		
		//发表
		btnfb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only "1" counts as logged in. Otherwise the login prompt dialog appears.
				if(MainActivity.loginstatus.equals("1")){
					Intent intent = new Intent(MtkxinfoActivity.this,WyfbActivity.class);
					intent.putExtra("mttx", "2");
					startActivity(intent);
				}else{
					daanjiaodui("0");			
				}
			}
		});
		
		
		dmgsback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				
				mydialog.show();
				
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) list.getItemAtPosition(arg2);
				cid = map.get("listid");
				title = map.get("listtitle");
				
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// loginuid is "" when no login has happened.
							String resmes = "http://"+MainActivity.mainurl+"/api/saveuserread.aspx?uid="+MainActivity.loginuid+"&cid="+cid;
							String res = connServerForResult(resmes);
							JSONObject temp = new JSONObject(res);
							upok = temp.getString("result");
						} catch (Exception e) {
							upok = null;
						}	

						Message message = new Message();
						message.what = 0;
						mHandler.sendMessage(message);
					}
				});
				thread.start();
			}
		});
		
	}
	
	@Override
	protected void onStart() {
		try {
			// Runs in onStart, so the list is fetched again every time the screen becomes visible.
			relist();
		} catch (Exception e) {
			Toast.makeText(MtkxinfoActivity.this, "网络连接错误",Toast.LENGTH_SHORT).show();
		}
		super.onStart();
	}
	
	/**
	 * "0" shows the login prompt and "1" shows the error title. Other values show nothing.
	 */
	public void daanjiaodui(String re){
		if(re.equals("0")){
			new AlertDialog.Builder(this).setTitle("请先登录帐号")
			.setIcon(android.R.drawable.ic_dialog_info).show();
		}
		if(re.equals("1")){
			new AlertDialog.Builder(this).setTitle("异常")
			.setIcon(android.R.drawable.ic_dialog_info).show();	
		}
	}
	
	public void relist() {
		
		mydialog.show();
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String resmes = "http://"+MainActivity.mainurl+"/api/getAllConsultationInfo.aspx?pstart=-1";
					String res = connServerForResult(resmes);
					// A failed request returns "", which throws JSONException here and leads to
					// message 2.
					JSONArray arr = new JSONArray(res);
					int datanum = arr.length();
					// A new list is built and the field is replaced with it, rather than the old
					// list being changed in place.
					newlist_item = new ArrayList<HashMap<String, String>>();
					for (int i=0;i<datanum;i++) {
						
						HashMap<String, String> newlist_item_map = new HashMap<String, String>();
						// Each element must have TITLE, DESCRIPTION, SUBDATA and ID. A missing key
						// aborts the whole list through the JSONException path.
						JSONObject temp = (JSONObject)arr.get(i);
						String TITLE = temp.getString("TITLE");
						String DESCRIPTION = temp.getString("DESCRIPTION");
						String SUBDATA = temp.getString("SUBDATA");
						String ID = temp.getString("ID");
						
						newlist_item_map.put("listtitle",TITLE);
						newlist_item_map.put("listcon",DESCRIPTION);
						newlist_item_map.put("listdate",SUBDATA);
						newlist_item_map.put("listid",ID);

						newlist_item.add(newlist_item_map);
					}	
					Message message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
					mydialog.dismiss();
					// Message 2 shows the network error toast on the main thread.
					Message message = new Message();
					message.what = 2;
					mHandler.sendMessage(message);
				} 
			}
		});
		thread.start(); 
		
		
	}
	
	/**
	 * 返回查询结构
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
