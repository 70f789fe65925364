/*
 * Shows a ranking screen built from leaderboard responses that Ranklist3Activity has already
 * downloaded into its static urlstring and urlstring2, reading element 1 and its "Riddler" entry
 * instead of fetching anything. onResume binds an empty list, then relist_g parses the user's own
 * rank on a worker thread and posts message 2. The handler shows those three texts and calls
 * relist, which parses the ranking rows on another worker thread and posts message 1 so the
 * handler binds them. The workers write the rank strings and newlist_item, and the handler reads
 * them only after the matching message.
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

public class Ranklist2Activity extends Activity {

	ListView ranklist;   
	TextView rankname,rangkpm,rankmc;
	String rangkpms,ranknames,rankmcs;
	// 内容数据
	SimpleAdapter mSimpleAdapter;
	/**
	 * Rows built by relist on the worker thread; each map holds the four keys listjf, listch,
	 * listmc and mtfcxh that the adapter maps onto the row views.
	 */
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
		// Binding an empty adapter first clears rows from an earlier visit while new data loads.
		// Only exceptions raised while setting up and starting the work reach this catch; failures
		// inside the worker threads are handled there.
		try {
			// 准备内容数组
			List<HashMap<String, Object>> clist = new ArrayList<HashMap<String, Object>>();
			// 建立适配器指定数据上点，以便以list方式出现

			mSimpleAdapter = new MySimpleAdapter(Ranklist2Activity.this, clist,
					R.layout.listitem2, new String[] { "listjf", "listch",

					"listmc", "mtfcxh" }, new int[] { R.id.listjf,
							R.id.listch, R.id.listmc, R.id.mtfcxh });

			// 加载适配器的数据到界面上
			ranklist.setAdapter(mSimpleAdapter);
	
			relist_g();
		} catch (Exception e) {
			Toast.makeText(Ranklist2Activity.this, "网络连接错误", Toast.LENGTH_SHORT)
			.show();

		}
		super.onResume();
	}
	  /**
	   * Created with the no-argument constructor while the activity is built on the main thread,
	   * so handleMessage runs there and may update the views the workers must not touch.
	   */
	  private Handler mHandler = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	    	
	        	if (msg.what == 1) { //处理消息，成功后将图像绘制上去

               	  // A new adapter is built rather than notifying the old one, because relist
               	  // assigns a new list object on each run.
               	  try {
						// 建立适配器指定数据上点，以便以list方式出现
						mSimpleAdapter = new MySimpleAdapter(
								Ranklist2Activity.this, newlist_item, R.layout.listitem2,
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
					// Reads the cached personal-rank response; if it is missing, or lacks an
					// element 1 whose "Riddler" string holds a JSON object, the catch supplies
					// fallback texts.
					String res=Ranklist3Activity.urlstring2;
					JSONArray nameList = new JSONArray(res);
					JSONObject oj = (JSONObject) nameList.get(1);
					String Ranker=oj.getString("Riddler");
					JSONObject temp=new JSONObject(Ranker);		
					// With MC "7" and GS "35" the texts become "第 7 位" and "35 条".
					rankmcs="第 "+temp.getString("MC")+" 位";
					rangkpms=temp.getString("GS")+" 条";
					ranknames=temp.getString("PUBNAME");
	
				} catch (Exception e) {
					e.printStackTrace();
					// The fallback shows the logged-in user's name with rank "--" and a zero
					// count; message 2 is still sent below, so the list loads anyway.
					rankmcs="--";
					ranknames=MainActivity.loginpubname;
					rangkpms="0 条";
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
					// Same layout as the personal response, except that "Riddler" here holds a
					// JSON array of rows.
					String res=Ranklist3Activity.urlstring;
					JSONArray nameList = new JSONArray(res);
					JSONObject oj = (JSONObject) nameList.get(1);
					String Ranker=oj.getString("Riddler");
					JSONArray temparr=new JSONArray(Ranker);
					int datanum=temparr.length();
					newlist_item=new ArrayList<HashMap<String, Object>>();
					for (int i=0;i<datanum;i++){
			               HashMap<String,Object>newlist_item_map=new HashMap<String, Object>(); 
			               JSONObject temp=(JSONObject) temparr.get(i);		
			               Integer GS=temp.getInt("GS");
			               String PUBNAME=temp.getString("PUBNAME");
				           // INTEGRALNUMBER arrives as text; a non-integer value throws and
				           // abandons the whole list through the catch.
				           Integer INTEGRALNUMBER=Integer.valueOf(temp.getString("INTEGRALNUMBER"));
						newlist_item_map.put("listjf",GS+"条");
						String chenghaotxt="谜友";
						// Title by score band, lower bounds inclusive: 2500 falls in 2000–2999 and
						// gets "中级谜手", 10000 and above get "特级谜师", and anything under 1000,
						// negatives included, keeps "谜友".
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
						// Rows 0 to 9 get badges bt1 to bt10; from the eleventh row on, the
						// default reuses bt1.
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
					// newlist_item is still null if the first run fails before assignment, hence
					// the guarded clear. No message 1 is sent on this path, so the adapter is not
					// rebuilt.
					try {
						newlist_item.clear();
					} catch (Exception e2) {
					}
					
					mydialog.dismiss();
				}
			}
		});
		thread.start();
	}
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
