/*
 * Loads the riddle categories of the online-guessing section from the server, splits them across
 * two side-by-side lists, and opens TtxyActivity for a tapped category. relist fetches and parses
 * the data on a worker thread, fills list_item_R and list_item_L, then posts what=1 so mHandler
 * can build the adapters on the UI thread, or what=3 on failure. A tap stores cid and fenlei in
 * fields, then either posts what=0 at once or, for the student-only category, first checks the
 * user with the server, records the outcome in goin and posts what=2. mHandler reads those shared
 * fields when it launches, so they must be set before the message is sent.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.viewbadger.BadgeView;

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
import org.json.JSONObject;

public class MyflinfoActivity extends Activity {

	ImageButton myflback;
	ListView listR;
	ListView listL;
	TextView titlemyfl;
	private SimpleAdapter mSimpleAdapterR;//列表处理适配器
	private SimpleAdapter mSimpleAdapterL;//列表处理适配器
	/**
	 * Set by the item click listeners and read by mHandler when it builds the launch intent; the
	 * last tap overwrites them.
	 */
	String cid;
	String fenlei;
	HKDialogLoading mydialog;
	//线程所需的变量
	List<HashMap<String, String>> list_item_R;
	List<HashMap<String, String>> list_item_L;
	//数据
	BadgeView badge1 = null;
	/**
	 * Three-state result of the student check: "-1" means the request or JSON parse failed, "0"
	 * means the reply parsed but had no PUBNAME, and "1" means PUBNAME was present.
	 */
	String goin;
	String cnamenow;
	String cnamecount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		this.setContentView(R.layout.miyufenlei);
		myflback=(ImageButton) findViewById(R.id.myflback);
		//初始化数据
		mydialog = new HKDialogLoading(MyflinfoActivity.this,R.style.HKDialog);

		listR=(ListView) findViewById(R.id.myfllistR);
		listL=(ListView) findViewById(R.id.myfllistL);
		titlemyfl=(TextView) findViewById(R.id.titlemyfl);
		//监听
		titlemyfl.setText("在线猜谜");
		myflback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listR.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				
				// Shown here and dismissed by mHandler in the what=0 or what=2 branch, whichever
				// this tap ends in.
				mydialog.show();
				HashMap<String, String> map=(HashMap<String, String>) listR.getItemAtPosition(arg2);
				cid=map.get("listid");
				fenlei=map.get("listclassname");
				Thread thread = new Thread(new Runnable(){ 
					@Override 
					public void run() { 
						// Only the category whose name is exactly this string needs the server
						// check; every other category goes straight to what=0.
						if(fenlei.equals("学生专猜")){
							goin="-1";
							try{
								//客户端
								String resmes="http://"+MainActivity.mainurl+"/api/getIsStudent.aspx?uid="+ MainActivity.loginuid;
								String res=connServerForResult(resmes);	

								// 没有 PUBNAME 时抛出异常，视为非学生
								JSONObject innerobj=new JSONObject(res);
								// goin moves to "0" only after the reply parses. If PUBNAME is
								// missing, getString throws and goin stays "0", and it reaches "1"
								// only when the key exists. An empty reply from
								// connServerForResult fails the parse, so goin stays "-1".
								goin="0";
								innerobj.getString("PUBNAME");
								goin="1";
							}catch(Exception e){
								e.printStackTrace();
							}
							Message message = new Message(); 
							message.what = 2; 
							mHandler.sendMessage(message); 
						}else{
							Message message = new Message(); 
							message.what = 0; 
							mHandler.sendMessage(message); 
						}
					} 
				}); 
				thread.start(); 
			}
		});
		// Same flow as the listR listener, but the tapped row is read from the left list.
		listL.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				mydialog.show();
				HashMap<String, String> map=(HashMap<String, String>) listL.getItemAtPosition(arg2);
				cid=map.get("listid");
				fenlei=map.get("listclassname");
				Thread thread = new Thread(new Runnable(){ 
					@Override 
					public void run() { 
						if(fenlei.equals("学生专猜")){
							goin="-1";
							try{
								//客户端
								String resmes="http://"+MainActivity.mainurl+"/api/getIsStudent.aspx?uid="+ MainActivity.loginuid;
								String res=connServerForResult(resmes);	

								// 没有 PUBNAME 时抛出异常，视为非学生
								JSONObject innerobj=new JSONObject(res);
								goin="0";
								innerobj.getString("PUBNAME");
								goin="1";
							}catch(Exception e){
								e.printStackTrace();
							}
							Message message = new Message(); 
							message.what = 2; 
							mHandler.sendMessage(message); 
						}else{
							Message message = new Message(); 
							message.what = 0; 
							mHandler.sendMessage(message); 
						}
					} 
				}); 
				thread.start(); 
			}
		});
	}
	@Override
	protected void onStart() {
		// relist only shows the dialog and starts a thread, so network and parse failures arrive
		// later as what=3, not through this catch.
		try{		
			relist();
		}catch(Exception e){
			Toast.makeText(this, "网络连接错误", Toast.LENGTH_SHORT).show();
		}
		super.onStart();
	} 
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs on
	 * the UI thread, where the views may be touched.
	 */
	private Handler mHandler = new Handler() { 
		@Override 
		public void handleMessage(Message msg) { 

			if(msg.what == 0){
				Intent intent=new Intent(MyflinfoActivity.this,TtxyActivity.class);	
				intent.putExtra("cid", cid);
				intent.putExtra("fenlei", fenlei);
				MyflinfoActivity.this.startActivity(intent);
				mydialog.dismiss();
			}
			if(msg.what == 2){
				// goin picks the outcome: "1" opens the category, "-1" shows the network error,
				// and "0" explains that the student must join a school team.
				if(goin.equals("1")){
					Intent intent=new Intent(MyflinfoActivity.this,TtxyActivity.class);	
					intent.putExtra("cid", cid);
					intent.putExtra("fenlei", fenlei);
					MyflinfoActivity.this.startActivity(intent);
				}else if(goin.equals("-1")){
					Toast.makeText(MyflinfoActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
				}else{
					//来道对话框
					daanjiaodui();				
				}
				mydialog.dismiss();
			}
			//加载单位列表信息
			if (msg.what == 1) {
				//初始化
				mSimpleAdapterR = new MySimpleAdapter2(MyflinfoActivity.this,list_item_R,R.layout.listitem3,new String[] { "listclassname","listid","listcount"},new int[] { R.id.fenlei1,R.id.listid3,R.id.listcountnum});
				// Adapters are rebuilt every time relist finishes, which happens on each onStart.
				listR.setAdapter(mSimpleAdapterR);
				mSimpleAdapterL = new MySimpleAdapter2(MyflinfoActivity.this,list_item_L,R.layout.listitem3,new String[] { "listclassname","listid","listcount"},new int[] { R.id.fenlei1,R.id.listid3,R.id.listcountnum});
				listL.setAdapter(mSimpleAdapterL);
				mydialog.dismiss();
			}
			// Posted by relist when the request, parsing or a missing field fails.
			if (msg.what == 3) {
				Toast.makeText(MyflinfoActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
			}
		} 

	}; 
	public void relist(){
		mydialog.show();
		Thread thread = new Thread(new Runnable(){ 
			@Override 
			public void run() { 
				try{
					
					//客户端
					String resmes="http://"+MainActivity.mainurl+"/api/getRiddleCountByCnamenew.aspx?name="+URLEncoder.encode("在线猜谜", "UTF-8");
					String res=connServerForResult(resmes);	
					//取得json数组
					
					JSONArray arr = new JSONArray(res);
					int datanum = arr.length();
					// The right list gets the extra item when the count is odd. For example, 7
					// items give numL=3 and numR=4, so indexes 0–3 go right and 4–6 go left. An
					// empty array leaves both lists empty.
					int numL=datanum/2;
					int numR=datanum-numL;
					String CLANAME;
					String ID;
					String CLACONTENTS;

					list_item_R = new ArrayList<HashMap<String, String>>();
					list_item_L = new ArrayList<HashMap<String, String>>();
					int i;
					for (i = 0; i < numR; i++){
						HashMap<String, String> newlist_item_map = new HashMap<String, String>();
						// Each element must have CLANAME, ID and CLACONTENTS. One missing key
						// makes getString throw, and the whole load reports what=3.
						JSONObject Temp = (JSONObject) arr.get(i);
						CLANAME = Temp.getString("CLANAME");			
						ID = Temp.getString("ID");	
						CLACONTENTS = Temp.getString("CLACONTENTS");	
						newlist_item_map.put("listclassname", CLANAME);
						newlist_item_map.put("listid", ID);
						newlist_item_map.put("listcount", CLACONTENTS);
						list_item_R.add(newlist_item_map);
					}
					for (i = numR; i < datanum; i++){
						HashMap<String, String> newlist_item_map = new HashMap<String, String>();
						JSONObject Temp = (JSONObject) arr.get(i);
						CLANAME = Temp.getString("CLANAME");			
						ID = Temp.getString("ID");	
						CLACONTENTS = Temp.getString("CLACONTENTS");	
						newlist_item_map.put("listclassname", CLANAME);
						newlist_item_map.put("listid", ID);
						newlist_item_map.put("listcount", CLACONTENTS);
						list_item_L.add(newlist_item_map);
					} 
					//数据发送到handler
					Message message = new Message(); 
					message.what = 1; 
					mHandler.sendMessage(message);
				}catch(Exception e){
					e.printStackTrace();
					mydialog.dismiss();
					Message message = new Message(); 
					message.what = 3; 
					mHandler.sendMessage(message);
				}		
			} 
		}); 
		thread.start(); 
	}
	//来道对话框
	public void daanjiaodui(){
		new AlertDialog.Builder(this)
		.setTitle("本栏目当学校进行团队注册，学生加入团队后才能参与本活动！")
		.setIcon(R.drawable.cuo)
		.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();	
	}
	//连接服务器拿json
	private String connServerForResult(String strUrl) {
		// 请求HTTP
		HttpGet httpRequest = new HttpGet(strUrl);
		// Stays empty on a non-200 status or any exception, so callers fail while parsing and take
		// their network-error path.
		String strResult = "";
		try {
			// 取得HttpClient 对象
			HttpClient httpclient = new DefaultHttpClient();
			// 请求HttpClient，取得HttpResponse
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// 请求成功
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 取得相应字符串
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}

			// Reached only when execute does not throw.
			httpclient.getConnectionManager().shutdown();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}
	//列表适配器，显示红圈圈
	private class MySimpleAdapter2 extends SimpleAdapter {
		public MySimpleAdapter2(Context c, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(c, data, resource, from, to);
		}
		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			// super binds listclassname, listid and listcount into the row, so listcountnum
			// already holds the count text when the badge copies it.
			View view=super.getView(position, convertView, parent);

			//找到控件
			RelativeLayout numkuang=(RelativeLayout) view.findViewById(R.id.numkuang);
			TextView listcountnum=(TextView) view.findViewById(R.id.listcountnum);



			//控件

			badge1 = (BadgeView) view.getTag();// 复用的行已有红圈
			// One badge is created per row view and kept in its tag, so a recycled convertView
			// reuses its badge instead of stacking another on numkuang.
			if (badge1 == null) {
				badge1 = new BadgeView(view.getContext(),numkuang);
				view.setTag(badge1);
			}
			badge1.setText(listcountnum.getText().toString() );
			badge1.setBadgePosition(2);


			// The badge is hidden only when the count text is exactly "0"; any other text,
			// including empty, shows it.
			if(!(listcountnum.getText().toString().equals("0"))){
				badge1.show();
			}else{
				badge1.setVisibility(View.GONE);
			}

			return view;
		}  
	}
}
