/*
 * Downloads the monthly leaderboard and the logged-in user's own entry from the server, shows
 * them, and keeps each raw response in a static field that Ranklist2Activity parses for its own
 * screen. onResume calls relist_g, which fetches and parses the personal entry on a worker thread
 * and posts message 2. The handler then fills the three rank texts and calls relist, which fetches
 * the rows on another worker thread and posts message 1 for the handler to bind. Both requests
 * take the host from MainActivity.mainurl and the month from RanktabActivity.yearm.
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
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Ranklist3Activity extends Activity {
	
	ListView ranklist;   
	TextView rankname,rangkpm,rankmc;
	String rangkpms,ranknames,rankmcs;
	/**
	 * Assigned right after each download and before parsing, so a parse failure here still leaves
	 * the raw text for Ranklist2Activity.
	 */
	public static String urlstring,urlstring2;   // 排行列表与个人排名的原始响应
	// 内容数据
	SimpleAdapter mSimpleAdapter;
	List<HashMap<String, Object>> newlist_item;
	HKDialogLoading mydialog;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.rankinglist);
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		ranklist=(ListView)this.findViewById(R.id.ranklist);
		rankname=(TextView)this.findViewById(R.id.rankname);
		rangkpm=(TextView)this.findViewById(R.id.rangkpm);
		rankmc=(TextView)this.findViewById(R.id.rangkmc);
	}

	protected void onResume() { // 载入进行刷新
		// No empty adapter is bound first, so earlier rows stay visible until message 1 arrives.
		// Failures inside the worker threads never reach this catch.
		try {		
			relist_g();
		} catch (Exception e) {
			Toast.makeText(Ranklist3Activity.this, "网络连接错误", Toast.LENGTH_SHORT)
					.show();

		}
		super.onResume();
	}
	  /**
	   * Built on the main thread with the no-argument constructor, so view updates in
	   * handleMessage happen on that thread rather than in the workers.
	   */
	  private Handler mHandler = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	    	
	        	if (msg.what == 1) { //处理消息，成功后将图像绘制上去

               	  // relist assigns a new list each run, so a new adapter is built around it
               	  // instead of refreshing the old one.
               	  try {
						// 建立适配器指定数据上点，以便以list方式出现
						mSimpleAdapter = new MySimpleAdapter(
								Ranklist3Activity.this, newlist_item, R.layout.listitem2,
								new String[] { "listjf",
										"listch","listmc", "mtfcxh" }, new int[] {
										R.id.listjf, R.id.listch, R.id.listmc,
										R.id.mtfcxh });
						// 加载适配器的数据到界面上
						ranklist.setAdapter(mSimpleAdapter);
						
					} catch (Exception e) {
					}
     	          mydialog.dismiss();
               }
        	if (msg.what == 2) { // 显示个人排名后加载列表
        		rangkpm.setText(rangkpms);
        		rankname.setText(ranknames);
        		rankmc.setText(rankmcs);
        		mydialog.dismiss();
          	  relist();
             }
	       }
	     };
	public void relist_g(){
		mydialog.show();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The personal request adds the login uid; the reply must be a JSON array
					// whose element 4 has "Scoreer" holding a JSON object as a string.
					String urlstr="http://"+MainActivity.mainurl+"/api/Leaderboard_tabgr.aspx?ymm="+RanktabActivity.yearm+"&uid="+MainActivity.loginuid;;
					String urlstring2=connServerForResult(urlstr);
					Ranklist3Activity.urlstring2=urlstring2;
					JSONArray nameList = new JSONArray(urlstring2);
					JSONObject oj = (JSONObject) nameList.get(4);
					String Ranker=oj.getString("Scoreer");
					JSONObject temp=new JSONObject(Ranker);		
					rankmcs="第 "+temp.getString("MC")+" 位";
					// With MC "3" and INTEGRALNUMBER "4200" the texts become "第 3 位" and "4200 分".
					rangkpms=temp.getString("INTEGRALNUMBER")+" 分";
					ranknames=temp.getString("PUBNAME");
	
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure, including an empty reply, the user's login name is shown
					// with rank "--" and "0 分", and message 2 still follows so the list is
					// requested.
					rankmcs="--";
					ranknames=MainActivity.loginpubname;
					rangkpms="0 分";
					mydialog.dismiss();
				}
				Message message = new Message();
				message.what = 2;
				mHandler.sendMessage(message);
			}
		});
		thread.start();
	}
	public void relist(){
		mydialog.show();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The list request carries only the month; element 4's "Scoreer" string must
					// hold a JSON array of row objects.
					String urlstr="http://"+MainActivity.mainurl+"/api/Leaderboard_tab5.aspx?ymm="+RanktabActivity.yearm;;
					String urlstring=connServerForResult(urlstr);
					Ranklist3Activity.urlstring=urlstring;
					JSONArray nameList = new JSONArray(urlstring);
					JSONObject oj = (JSONObject) nameList.get(4);
					String Ranker=oj.getString("Scoreer");
					JSONArray temparr=new JSONArray(Ranker);
					int datanum=temparr.length();
					newlist_item=new ArrayList<HashMap<String, Object>>();
					for (int i=0;i<datanum;i++){
			               HashMap<String,Object>newlist_item_map=new HashMap<String, Object>(); 
			               JSONObject temp=(JSONObject) temparr.get(i);		
			               Integer GS=temp.getInt("GS");
			               String PUBNAME=temp.getString("PUBNAME");
				           // INTEGRALNUMBER is parsed from text for the title bands; a non-integer
				           // value throws and drops every row through the catch.
				           Integer INTEGRALNUMBER=Integer.valueOf(temp.getString("INTEGRALNUMBER"));
						newlist_item_map.put("listjf","积分："+temp.getString("INTEGRALNUMBER"));
						String chenghaotxt="谜友";
						// Bands with inclusive lower bounds: 5000 falls in 5000–5999 and gets
						// "特级谜手", 9999 gets "高级谜师", and any score under 1000 keeps "谜友".
						if ((INTEGRALNUMBER>=1000) && (INTEGRALNUMBER<2000)){chenghaotxt="初级谜手";}
						else if ((INTEGRALNUMBER>=2000) && (INTEGRALNUMBER<3000)){chenghaotxt="中级谜手";}
						else if ((INTEGRALNUMBER>=3000) && (INTEGRALNUMBER<5000)){chenghaotxt="高级谜手";}
						else if ((INTEGRALNUMBER>=5000) && (INTEGRALNUMBER<6000)){chenghaotxt="特级谜手";}
						else if ((INTEGRALNUMBER>=6000) && (INTEGRALNUMBER<7000)){chenghaotxt="初级谜师";}
						else if ((INTEGRALNUMBER>=7000) && (INTEGRALNUMBER<8000)){chenghaotxt="中级谜师";}
						else if ((INTEGRALNUMBER>=8000) && (INTEGRALNUMBER<10000)){chenghaotxt="高级谜师";}
						else if ((INTEGRALNUMBER>=10000)){chenghaotxt="特级谜师";}
						newlist_item_map.put("listch",chenghaotxt);
						newlist_item_map.put("listmc",PUBNAME);
						// The first ten rows get badges bt1 to bt10 in order; the eleventh and
						// later rows fall back to bt1.
						switch (i) {
						case 0:{newlist_item_map.put("mtfcxh",R.mipmap.bt1);break;}  
						case 1:{newlist_item_map.put("mtfcxh",R.mipmap.bt2);break;}  
						case 2:{newlist_item_map.put("mtfcxh",R.mipmap.bt3);break;}  
						case 3:{newlist_item_map.put("mtfcxh",R.mipmap.bt4);break;}  
						case 4:{newlist_item_map.put("mtfcxh",R.mipmap.bt5);break;}  
						case 5:{newlist_item_map.put("mtfcxh",R.mipmap.bt6);break;}  
						case 6:{newlist_item_map.put("mtfcxh",R.mipmap.bt7);break;}  
						case 7:{newlist_item_map.put("mtfcxh",R.mipmap.bt8);break;}  
						case 8:{newlist_item_map.put("mtfcxh",R.mipmap.bt9);break;}  
						case 9:{newlist_item_map.put("mtfcxh",R.mipmap.bt10);break;}  
						default: newlist_item_map.put("mtfcxh",R.mipmap.bt1);  
						}
						newlist_item.add(newlist_item_map); 
					}
					Message message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						// No rows this time: a fresh empty list, which message 1 binds on the UI
						// thread (the list on screen is not changed from this thread).
						newlist_item = new ArrayList<HashMap<String, Object>>();
					} catch (Exception e2) {
					}
					
					mHandler.sendEmptyMessage(1);
					mydialog.dismiss();
				}
			}
		});
		thread.start();
	}
	/**
	 * Returns the body only for status 200; any other status, or an exception during the request,
	 * yields an empty string, which the callers' JSON parsing rejects so their catch paths run.
	 */
	private String connServerForResult(String url) {
			HttpGet httpRequest = new HttpGet(url);
			String strResult = "";
			try {
				/* 获取HttpClient对象 */
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					strResult = EntityUtils.toString(httpResponse.getEntity());
				}
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return strResult;
		}
}
