/*
 * Lists the articles of the "灯谜故事" category and opens one when it is tapped. onStart calls relist,
 * which downloads the category as a JSON array on a background thread. It turns each element into
 * a map keyed listtitle, listcon, listdate and listid, then posts message 1 so mHandler binds the
 * maps to the ListView. Tapping a row copies its listid and listtitle into cid and title and posts
 * message 0. On that message the handler starts DmgsconActivity with both as extras.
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

public class DmgsinfoActivity extends Activity {
	ImageButton dmgsback;
	ListView list;
	SimpleAdapter mSimpleAdapter;
	/**
	 * Replaced with a new list on each relist run. Rows read back from the ListView are these same
	 * maps.
	 */
	List<HashMap<String,String>> newlist_item;
	String cid;
	String title;
	HKDialogLoading mydialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.dmgsinfo);
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		dmgsback=(ImageButton)findViewById(R.id.dmgsback);
		list=(ListView)findViewById(R.id.dmgslist);
		dmgsback.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				mydialog.show();
				// getItemAtPosition returns the map the adapter was built from, so the cast holds
				// for rows made by relist.
				HashMap<String, String> map = (HashMap<String, String>) list.getItemAtPosition(arg2);
				cid=map.get("listid");
				title=map.get("listtitle");
				// The thread only posts message 0. cid and title are assigned before it starts, so
				// the handler reads this row's values.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						Message message = new Message();
						message.what = 0; // 标志是哪个线程传入的信息
						mHandler.sendMessage(message);
					}
				});
				thread.start();
			}
		});
	}
	@Override
	protected void onStart() {
		try{
			// Runs on every start, so returning from an article downloads the list again.
			relist();
		}catch(Exception e)
		{
			Toast.makeText(DmgsinfoActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
		}
		super.onStart();
	}
	public void relist(){
		mydialog.show();
		Thread thread=new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The category name is UTF-8 percent-encoded to fit in the query string.
					String resmes="http://"+MainActivity.mainurl+"/api/article.aspx?name="+ URLEncoder.encode("灯谜故事","UTF-8");
					String res=connServerForResult(resmes);
					// A failed request gives an empty string, which JSONArray rejects with
					// JSONException. The catch then only dismisses the dialog, and the ListView
					// keeps the adapter it already had.
					JSONArray arr=new JSONArray(res);
					int datanum=arr.length();
					// A new list is created rather than the old one cleared. An adapter bound
					// earlier keeps its rows until message 1 binds a fresh adapter.
					newlist_item=new ArrayList<HashMap<String,String>>();
					for(int i=0;i<datanum;i++){
						HashMap<String,String> newlist_item_map=new HashMap<String,String>();
						// Each element needs TITLE, SUMMARY, EDITDATE and ID. A missing key throws
						// JSONException and drops the whole list.
						JSONObject temp=(JSONObject)arr.get(i);
						String TITLE=temp.getString("TITLE");
						String SUMMARY=temp.getString("SUMMARY");
						String EDITDATE=temp.getString("EDITDATE");
						String ID=temp.getString("ID");
						newlist_item_map.put("listtitle",TITLE);
						newlist_item_map.put("listcon",SUMMARY);
						newlist_item_map.put("listdate",EDITDATE);
						newlist_item_map.put("listid",ID);
						newlist_item.add(newlist_item_map);
					}
					Message message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);
				} catch (JSONException e) {
					mydialog.dismiss();
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					mydialog.dismiss();
				}
			}
		});
		thread.start();
	}
	private String connServerForResult(String url) {
		HttpGet httpRequest=new HttpGet(url);
		String strResult = "";
		try{
			HttpClient httpClient=new DefaultHttpClient();
			HttpResponse httpResponse=httpClient.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode()==200){
				strResult=EntityUtils. toString(httpResponse.getEntity());
			}
			httpClient.getConnectionManager().shutdown();
		}catch(Exception e){
			e.printStackTrace();
		}
		return strResult;
	}
	public JSONObject getJSON(String sb) throws JSONException {
		return new JSONObject(sb);
	}
	/**
	 * Message 0 opens the tapped article, and message 1 shows the newly built list. Both dismiss
	 * the loading dialog.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what==0){
				Intent intent=new Intent(DmgsinfoActivity.this,DmgsconActivity.class);
				intent.putExtra("cid", cid);
				intent.putExtra("title", title);
				startActivity(intent);
				mydialog.dismiss();
			}
			if(msg.what==1){
				//获取数据成功，显示列表
				try{
					// Keys and view ids pair by position: listtitle fills R.id.listtitle, listcon
					// fills R.id.listcon, and so on through listid.
					mSimpleAdapter=new MySimpleAdapter(DmgsinfoActivity.this,newlist_item,
							R.layout.listitem, new String[]{"listtitle","listcon","listdate","listid"},
							new int[]{R.id.listtitle,R.id.listcon,R.id.listdate,R.id.listid});
					list.setAdapter(mSimpleAdapter);
				}catch(Exception e){}
				mydialog.dismiss();
			}
		}
	};
}
