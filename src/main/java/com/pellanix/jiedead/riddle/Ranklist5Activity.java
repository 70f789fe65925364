/*
 * Shows a ranking screen: a header for one user and a ranked list beneath it. Both come from JSON
 * text kept in Ranklist3Activity's static fields, using element 3 and its "Lcer" value. Loading
 * runs in two chained stages. onResume starts relist_g, which parses the header on a worker thread
 * and posts message 2. The handler fills the header views and then starts relist, which builds the
 * rows and posts message 1 for binding. The loading dialog is shown at the start of each stage and
 * dismissed when that stage ends or fails.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import org.json.JSONObject;

public class Ranklist5Activity extends Activity {

	ListView ranklist;
	HKDialogLoading mydialog;
	/**
	 * Filled by relist's worker thread and bound by the handler when message 1 arrives; it is
	 * replaced with a new list on each load.
	 */
	List<HashMap<String, Object>> newlist_item;
	SimpleAdapter mSimpleAdapter;
	/**
	 * Header texts computed off the main thread and applied to the views by the handler when
	 * message 2 arrives.
	 */
	String rankmcs;
	String rangkpms;
	String ranknames;

	TextView rangkpm,rankname,rankmc;

	/**
	 * Bound to the main looper because it is created with the activity, so its view updates run on
	 * the main thread. The two message codes keep the stages in order: the list is only loaded
	 * after the header has been shown.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					// The adapter is rebuilt around the new list rather than refreshed; if
					// building it throws, the error is ignored and the dialog still closes.
					mSimpleAdapter = new MySimpleAdapter(Ranklist5Activity.this, newlist_item,
							R.layout.listitem2, new String[] { "listjf","listch", "listmc","mtfcxh" },
							new int[] { R.id.listjf,R.id.listch, R.id.listmc,R.id.mtfcxh});
					ranklist.setAdapter(mSimpleAdapter);
				} catch (Exception e) {
				}
				mydialog.dismiss();
			}
			if(msg.what == 2){
				
				rangkpm.setText(rangkpms);
				rankname.setText(ranknames);
				rankmc.setText(rankmcs);
				
				mydialog.dismiss();
				// Chains into the list stage; its dialog stays up until the list is bound or its
				// parse fails.
				relist();
			}
		}
	};
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    SysApplication.getInstance().addActivity(this);// 管理Activity
		setContentView(R.layout.rankinglist);
		mydialog = new HKDialogLoading(Ranklist5Activity.this,R.style.HKDialog);
		
		ranklist = (ListView) findViewById(R.id.ranklist);
		rankname = (TextView) findViewById(R.id.rankname);
		rangkpm = (TextView) findViewById(R.id.rangkpm);
		rankmc = (TextView) findViewById(R.id.rangkmc);
	  }
	  
	  @Override
	  protected void onResume() {
		  try
		  {
			  List<HashMap<String, Object>> clist = new ArrayList<HashMap<String, Object>>();
			  // Clears the visible list with an empty adapter before loading, so no old rows show
			  // while the workers run; this happens on every resume.
			  mSimpleAdapter = new MySimpleAdapter(Ranklist5Activity.this, clist,
					  R.layout.listitem2, new String[] { "listjf","listch", "listmc", "mtfcxh" },
						new int[] { R.id.listjf,R.id.listch, R.id.listmc, R.id.mtfcxh});
				ranklist.setAdapter(mSimpleAdapter);
			  
			  relist_g();
		  }
		  catch(Exception e)
		  {
			  Toast.makeText(Ranklist5Activity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
		  }
		  
		super.onResume();
	  }
	  
	  public void relist_g() {
			mydialog.show();
			final Thread thread = new Thread(new Runnable() {
				public void run() {
					String Ranker;
					try {
						// Element 3's "Lcer" field is a JSON string nested in the array, so it
						// needs its own parse into an object with MC, GS and PUBNAME.
						String res = Ranklist3Activity.urlstring2;
						JSONArray nameList = new JSONArray(res);
						Ranker =  nameList.getJSONObject(3).getString("Lcer"); 						
						JSONObject temp1 = new JSONObject(Ranker);
						rankmcs = "第 " + temp1.getString("MC") + " 位";
						// For example, GS "7" yields "7 条".
						rangkpms = temp1.getString("GS") + " 条";
						ranknames = temp1.getString("PUBNAME");
					} catch (Exception e) {
						e.printStackTrace();
						rankmcs = "--";
						ranknames = MainActivity.loginpubname;
						rangkpms = "0 条";
						mydialog.dismiss();
					}
					 Message message = new Message();                // Message 为 Android 中一种传递消息的机制  
					 message.what = 2;                      // 设置message所代表的常数值，  以在后面的 mHandler 的 handleMessage 中进行识  
					 mHandler.sendMessage(message);         // mHandler 有很多发送消息 的方法，这里用sendMessage 方法  
				}				
			});
			thread.start();			
		}	  
	  
	  	public void relist() {
		mydialog.show();
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				String Ranker;
				try {
					String res = Ranklist3Activity.urlstring;
					JSONArray nameList = new JSONArray(res);
					// Reads the same position from urlstring, where "Lcer" holds an array of entry
					// objects instead of one object.
					Ranker =  nameList.getJSONObject(3).getString("Lcer"); 						
					JSONArray arr = new JSONArray(Ranker);
					int datanum = arr.length();
					newlist_item = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < datanum; i++) {
						
						HashMap<String, Object> newlist_item_map = new HashMap<String, Object>();
						JSONObject temp = (JSONObject) arr.get(i);
						Integer GS = temp.getInt("GS");
						String PUBNAME = temp.getString("PUBNAME");
						// Parsed from a string, so a non-numeric value throws and stops the whole
						// list rather than skipping this row.
						Integer INTEGRALNUMBER = Integer.valueOf(temp.getString("INTEGRALNUMBER"));
						
						newlist_item_map.put("listjf", GS+"条");
						
						// Bands are tested in ascending order and the first match wins. For
						// example, 7500 gives the 7000–7999 title, 10000 or more gives the final
						// title, and anything under 1000 keeps the default.
						String chenghaotxt = "谜友";
						if(INTEGRALNUMBER >= 1000 && INTEGRALNUMBER < 2000)
							chenghaotxt = "初级谜手";
						else if(INTEGRALNUMBER >= 2000 && INTEGRALNUMBER < 3000)
							chenghaotxt = "中级谜手";
						else if(INTEGRALNUMBER >= 3000 && INTEGRALNUMBER < 5000)
							chenghaotxt = "高级谜手";
						else if(INTEGRALNUMBER >= 5000 && INTEGRALNUMBER < 6000)
							chenghaotxt = "特级谜手";
						else if(INTEGRALNUMBER >= 6000 && INTEGRALNUMBER < 7000)
							chenghaotxt = "初级谜师";
						else if(INTEGRALNUMBER >= 7000 && INTEGRALNUMBER < 8000)
							chenghaotxt = "中级谜师";
						else if(INTEGRALNUMBER >= 8000 && INTEGRALNUMBER < 10000)
							chenghaotxt = "高级谜师";
						else if(INTEGRALNUMBER >= 10000)
							chenghaotxt = "特级谜师";
						newlist_item_map.put("listch", chenghaotxt);						
						newlist_item_map.put("listmc", PUBNAME);
						
						
						
						
						// The badge image follows the row position: positions 0 through 9 get bt1
						// through bt10, and any later row falls back to bt1.
						switch(i)
						{
						  case 0:
							  newlist_item_map.put("mtfcxh", R.mipmap.bt1);
							  break;
						  case 1:
							  newlist_item_map.put("mtfcxh", R.mipmap.bt2);
							  break;
						  case 2:
							  newlist_item_map.put("mtfcxh", R.mipmap.bt3);
							  break;
						  case 3:
							  newlist_item_map.put("mtfcxh", R.mipmap.bt4);
							  break;
						  case 4:
							  newlist_item_map.put("mtfcxh", R.mipmap.bt5);
							  break;
						  case 5:
							  newlist_item_map.put("mtfcxh", R.mipmap.bt6);
							  break;
						  case 6:
							  newlist_item_map.put("mtfcxh", R.mipmap.bt7);
							  break;
						  case 7:
							  newlist_item_map.put("mtfcxh", R.mipmap.bt8);
							  break;
						  case 8:
							  newlist_item_map.put("mtfcxh", R.mipmap.bt9);
							  break;
						  case 9:
							  newlist_item_map.put("mtfcxh", R.mipmap.bt10);
							  break;
						  default:
							  newlist_item_map.put("mtfcxh", R.mipmap.bt1);
							  break;
						}						

						newlist_item.add(newlist_item_map);
					}
					Message message = new Message(); // Message 为 Android 中一种传递消息的机制
					message.what = 1; // 设置message所代表的常数值， 以在后面的 mHandler 的
										// handleMessage 中进行识
					mHandler.sendMessage(message); // mHandler 有很多发送消息
													// 的方法，这里用sendMessage
													// 方法
				} catch (Exception e) {
					// A failure sends no message, so the previously set adapter stays on screen.
					// The nested try covers the case where newlist_item has not been created yet
					// on the first load.
					e.printStackTrace();
					try
					{
						newlist_item.clear();
					}
					catch(Exception ee)
					{
						
					}
					mydialog.dismiss();
				}
			}	
		});
		thread.start();		
	}
	
	/**
	 * Does a blocking GET and hands back the response body for status 200, or an empty string for
	 * any other status or on any exception.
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
}
