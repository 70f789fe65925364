/*
 * Shows a ranking screen made of a header with one user's position, count and name, plus a list of
 * ranked entries. Both are parsed from JSON strings already held in Ranklist3Activity's static
 * fields, so nothing is fetched here. onResume calls relist_g, whose worker thread fills the three
 * header strings and posts message 2. The handler writes them to the text views and only then
 * calls relist, whose worker builds newlist_item and posts message 1 so the handler can bind it.
 * The worker threads and the handler share the header strings and newlist_item.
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

public class Ranklist4Activity extends Activity {

	ListView ranklist;
	HKDialogLoading mydialog;
	/**
	 * Rows built by relist's worker, one map per entry keyed by the four names the adapter binds;
	 * the handler reads this field after message 1.
	 */
	List<HashMap<String, Object>> newlist_item;
	/**
	 * Scratch map for the row being built in relist; a fresh map is made for each entry, so no two
	 * added rows share a map.
	 */
	HashMap<String, Object> newlist_item_map = null;
	SimpleAdapter mSimpleAdapter;
	/**
	 * Header strings written by relist_g's worker and copied into the text views by the handler on
	 * message 2.
	 */
	String rankmcs;
	String rangkpms;
	String ranknames;

	TextView rangkpm,rankname,rankmc;

	/**
	 * Created without a looper argument, so it runs on the looper of the thread that builds the
	 * activity, the main one, where views may be touched. Message 1 binds the list; message 2
	 * shows the header and chains into relist, so the list always loads after the header.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					// A new adapter is built from the finished list instead of updating the old
					// one; an exception here is swallowed and the dialog is still dismissed below.
					mSimpleAdapter = new MySimpleAdapter(Ranklist4Activity.this, newlist_item,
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
				// Starts the second load, which shows the dialog again until its own message or
				// failure dismisses it.
				relist();
			}
		}
	};
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    SysApplication.getInstance().addActivity(this);// 管理Activity
		setContentView(R.layout.rankinglist);
		mydialog = new HKDialogLoading(Ranklist4Activity.this,R.style.HKDialog);
		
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
			  // An empty adapter is set first so no rows from an earlier load show while this one
			  // runs; because this is onResume, every return to the screen reloads both header and
			  // list.
			  mSimpleAdapter = new MySimpleAdapter(Ranklist4Activity.this, clist,
					  R.layout.listitem2, new String[] { "listjf","listch", "listmc", "mtfcxh" },
						new int[] { R.id.listjf,R.id.listch, R.id.listmc, R.id.mtfcxh});
				ranklist.setAdapter(mSimpleAdapter);
			  
			  relist_g();
		  }
		  catch(Exception e)
		  {
			  Toast.makeText(Ranklist4Activity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
		  }
		  
		super.onResume();
	  }
	  
	  public void relist_g() {
			mydialog.show();
			final Thread thread = new Thread(new Runnable() {
				public void run() {
					String Ranker;
					try {
						// Element 2 of this array holds a "Kcer" value that is itself a JSON
						// string, so it is parsed a second time as an object carrying MC, GS and
						// PUBNAME.
						String res = Ranklist3Activity.urlstring2;
						JSONArray nameList = new JSONArray(res);
						Ranker =  nameList.getJSONObject(2).getString("Kcer"); 						
						JSONObject temp1 = new JSONObject(Ranker);
						rankmcs = "第 " + temp1.getString("MC") + " 位";
						// For example, GS "30" gives "30 条", and MC "12" puts 12 inside the
						// position text.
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
				int datanum;
				JSONObject temp;
				try {
					String res = Ranklist3Activity.urlstring;
					// Same layout as in relist_g but read from urlstring, and here the "Kcer"
					// string holds an array of entry objects.
					JSONArray nameList = new JSONArray(res);
					Ranker =  nameList.getJSONObject(2).getString("Kcer"); 						
					JSONArray arr = new JSONArray(Ranker);
					datanum = arr.length();
					newlist_item = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < datanum; i++) {
						newlist_item_map = new HashMap<String, Object>();
						temp = (JSONObject) arr.get(i);
						Integer GS = temp.getInt("GS");
						String PUBNAME = temp.getString("PUBNAME");
						// INTEGRALNUMBER arrives as a string; a non-numeric value throws and
						// aborts the whole list, not just this row.
						Integer INTEGRALNUMBER = Integer.valueOf(temp.getString("INTEGRALNUMBER"));
						
						newlist_item_map.put("listjf", GS+"条");
						
						// The default title stays unless a band matches. For example, 4500 falls
						// in the 3000–4999 band, 10000 or more gets the last title, and anything
						// below 1000, negatives included, keeps the default.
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
						
						
						
						
						// The row index picks the badge image: indexes 0–9 map to bt1–bt10, and
						// rows from index 10 on reuse bt1.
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
					// On failure no message is sent, so the list keeps whatever adapter was set
					// before. clear is wrapped because newlist_item is still null if the first run
					// fails before the list is created.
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
	 * Runs a blocking HTTP GET and returns the body only for status 200; any other status or any
	 * exception yields an empty string.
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
