/*
 * Hosts the app's five tab screens and, on creation, opens the welcome screen, checks for updates,
 * then starts a background chain that signs in. getchallinfo fetches the current challenge on a
 * worker thread and posts message 1 to mHandler. The handler copies the challenge ids and calls
 * login() with the saved credentials. login posts message 0 to close the loading dialog. The
 * public static login* fields hold the session that other screens read, for example loginstatus
 * and loginuid in MtkxinfoActivity.
 */
package com.pellanix.jiedead.riddle;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.Toast;

import com.update.UpdateManager;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {

	private SharedPreferences spm;
	
	/**
	 * Holds "0" until a login succeeds, then "1". The tab click handlers and other screens compare
	 * against these exact strings.
	 */
	public static String loginstatus = "0";
	public static String loginuuid = "0";
	/**
	 * Set from caid and cuid in the handler on message 1, and set to "0" when the server reports
	 * no challenge.
	 */
	public static String loginchallid = "0";
	public static String loginchallunid = "0";
	public static String loginuid="";
	public static String loginpubname="";
	public static String loginTIGERNUMBER="";
	public static String loginUSERICONURL="";
	public static String loginINTEGRALNUMBER="";
	public static String loginUNIONNAME="";
	/**
	 * Becomes "1" only when the user's USERNAME equals the union's Chairman or Secretary.
	 */
	public static String loginmain="0";
	public static String loginemail="";
	public static String loginname="";
	/**
	 * Assigned in initTab. The click listeners set up in init use it, so initTab must run before
	 * any tab button can be tapped.
	 */
	public static TabHost tabHostmain = null;
	RadioButton main_tab_sy;
	RadioButton main_tab_dmcs;
	RadioButton main_tab_gdbz;
	RadioButton main_tab_mmck;
	public static int lcgo = 0;
	public static long lctime=0;
	HKDialogLoading mydialog;
	String urldo;
	//更新
	String appVersion;
	public static String mainurl = "203.0.113.10:9880";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.maintab);
		// The welcome screen opens over this activity, while the tabs below are still built.
		startwelcome();
		// /获取版本
		PackageManager packageManager = this.getPackageManager();
		  PackageInfo info;
		try {
			info = packageManager.getPackageInfo(this.getPackageName(), 0);
			// appVersion stays null if the package lookup fails.
			appVersion =info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
		
		//解决线程ui刷新 -》应大于2.3
		// 版本号可能短于三个字符（如 "10"）
		String sysVersion = GetSystemVersion();
		// Parses at most the first three characters of the release string, so "8.1.0" becomes 8.1
		// and "10" becomes 10.0.
		float fv = Float.valueOf(sysVersion.substring(0, Math.min(3, sysVersion.length())).trim());

		// A release of "2.3.7" parses to 2.3, which is not greater than 2.3, so no policy is set
		// on that release.
		if(fv>2.3){
            // Logs disk and network access on the main thread, which is why every request here
            // runs on a worker thread. The VM policy kills the process on a leaked SQLite object.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork()   // or .detectAll() for all detectable problems  
                    .penaltyLog().build());  
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());  
		}
		
		// Must exist before getchallinfo and login, since both call mydialog.show().
		mydialog = new HKDialogLoading(MainActivity.this, R.style.HKDialog);
		
		UpdateManager manager = new UpdateManager(MainActivity.this);
		// 检查软件更新
		manager.checkUpdate_first();
		
		// 挑战后台信息
		try {
			// Only errors thrown while starting the thread are swallowed here. Network and parse
			// errors are handled inside the thread.
			getchallinfo();
		} catch (Exception e) {
			
		}
		
		// initTab runs before init so that tabHostmain is set when the listeners need it.
		initTab();
		init();
		
	}

	/**
	 * 本机android 系统版本
	 */
	public static String GetSystemVersion() { 
		return Build.VERSION.RELEASE;
	}
	
	public void startwelcome(){
		Intent intent = new Intent(MainActivity.this,WelcomActivity.class);
		startActivity(intent);
	}
	
	//后台登陆
	public void login(String user,String pwsd){
		
		// 参数需要编码，否则空格等字符会导致请求失败
		String encUser = user;
		String encPwsd = pwsd;
		try {
			encUser = URLEncoder.encode(user, "UTF-8");
			encPwsd = URLEncoder.encode(pwsd, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stored in a field so the Runnable below can read it.
		urldo = "http://"+MainActivity.mainurl+"/api/getuser.aspx?name=" + encUser
				+ "&pwd=" + encPwsd;
		mydialog.show();
		
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					
					// Returns "" on a non-200 reply or an I/O error, which makes new JSONArray
					// throw and sends control to the catch block.
					String res = connServerForResult(urldo);
					JSONArray arr = new JSONArray(res); 
					
					// Only the first element of the reply array is used.
					JSONObject temp = (JSONObject)arr.get(0);
					String PUBNAME =temp.getString("PUBNAME"); 
					String UID =temp.getString("ID"); 
					String TIGERNUMBER =temp.getString("TIGERNUMBER"); 
					String USERICONURL =temp.getString("USERICONURL"); 
					String INTEGRALNUMBER =temp.getString("INTEGRALNUMBER"); 
					String USERNAME =temp.getString("USERNAME"); 
					String EMAIL =temp.getString("EMAIL"); 
					String UnionInfo =temp.getString("UnionInfo"); 
					// "0" means no union. In that case loginuuid, loginUNIONNAME and loginmain
					// keep their earlier values. Otherwise UnionInfo is a JSON object string that
					// is parsed a second time.
					if(!UnionInfo.equals("0")){
						JSONObject temp1 = new JSONObject(UnionInfo);
						String Chairman =temp1.getString("Chairman"); 
						String UnionID =temp1.getString("ID");
						String Secretary =temp1.getString("Secretary"); 
						String UNIONNAME =temp1.getString("UNIONNAME"); 
						loginuuid = UnionID;
						loginUNIONNAME = UNIONNAME;
						loginmain = "0";
						if(USERNAME.equals(Chairman)||USERNAME.equals(Secretary)){
							loginmain = "1";
						}
					}
					
					
					// The result of the login log request is ignored, so its failure does not stop
					// the sign-in.
					connServerForResult("http://" + mainurl
							+ "/api/addLoginLog.aspx?uid="+UID);
					
					// loginstatus becomes "1" only after every user field has parsed. A
					// JSONException earlier leaves the user fields unchanged.
					loginstatus = "1";
					loginuid = UID;
					loginpubname = PUBNAME;
					loginTIGERNUMBER = TIGERNUMBER;
					loginUSERICONURL = USERICONURL;
					loginINTEGRALNUMBER = INTEGRALNUMBER;
					loginemail = EMAIL;
					// Stores the user argument as given, not the USERNAME sent back by the server.
					loginname = user;
					
					Message message = new Message();
					message.what = 0;
					mHandler.sendMessage(message);
					
				} catch (JSONException e) {
					e.printStackTrace();
					mydialog.dismiss();
				} 
			}
		});
		thread.start(); 
	
	}
	
	public void init() {
		main_tab_sy = (RadioButton) findViewById(R.id.sy);
		main_tab_dmcs = (RadioButton) findViewById(R.id.dmcs);
		main_tab_gdbz = (RadioButton) findViewById(R.id.gdbz);
		main_tab_mmck = (RadioButton) findViewById(R.id.mmck);

		main_tab_sy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				tabHostmain.setCurrentTabByTag("sy");
			}
		});
		main_tab_dmcs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				tabHostmain.setCurrentTabByTag("dmcs");
			}
		});
		main_tab_gdbz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try{
					// Logged out, both this button and the mmck button lead to the gdbz tab.
					// Logged in, this one opens "info". Any other status value does nothing.
					if(loginstatus.equals("0")){
						tabHostmain.setCurrentTabByTag("gdbz");
					}
					if(loginstatus.equals("1")){
						tabHostmain.setCurrentTabByTag("info");
					 }
				}catch(Exception e){
					// The error text is shown both as a toast and as a dialog title.
					Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
					daanjiaodui(e.toString());
				}
			}
		});
		main_tab_mmck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(loginstatus.equals("0")){
					tabHostmain.setCurrentTabByTag("gdbz");
				}
				if(loginstatus.equals("1")){
					tabHostmain.setCurrentTabByTag("mmck");
				 }
				
			}
		});

	}

	// tab页面
	public void initTab() {
		// Tags registered here are sy, dmcs, mmck, gdbz and info. setCurrentTabByTag must use
		// these exact tags. The info tab is reached only through the gdbz button while logged in.
		tabHostmain = getTabHost();
		tabHostmain.addTab(tabHostmain.newTabSpec("sy").setIndicator("sy")
				.setContent(new Intent(this, HomeActivity.class)));
		tabHostmain.addTab(tabHostmain.newTabSpec("dmcs").setIndicator("dmcs")
				.setContent(new Intent(this, RiddleinfoActivity.class)));
		tabHostmain.addTab(tabHostmain.newTabSpec("mmck").setIndicator("mmck")
				.setContent(new Intent(this, CreateActivity.class)));
		tabHostmain.addTab(tabHostmain.newTabSpec("gdbz").setIndicator("gdbz")
				.setContent(new Intent(this, RegisterActivity.class)));
		tabHostmain.addTab(tabHostmain.newTabSpec("info").setIndicator("info")
				.setContent(new Intent(this, InfoActivity.class)));
	}

	public void getchallinfo() {
		
		mydialog.show();
		
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					String urldo = "http://" + mainurl
							+ "/api/getNowChallInfo.aspx";
					
					String res = connServerForResult(urldo);
					
					//如果无挑战
					try{
						// Tries to parse the reply as an object first. A reply of {"result":"0"}
						// sets all three fields to "0". An array reply makes this throw, and the
						// catch block reads it as an array instead. An object whose result is not
						// "0" leaves the fields as they were.
						JSONObject tempre = new JSONObject(res);
						if(tempre.getString("result").equals("0")){
							caid = "0";
							cuid = "0";
							STATUS = "0";
						}
					}catch(JSONException e){
						e.printStackTrace();
						//如果有挑战
						JSONArray arr = new JSONArray(res); 
						
						// Takes ID from the first element. UnionUserInfo is a nested JSON string
						// that supplies cuid and STATUS.
						JSONObject temp = (JSONObject)arr.get(0);
						caid =temp.getString("ID"); 
						String UnionUserInfo =temp.getString("UnionUserInfo"); 
						JSONObject temp1 = new JSONObject(UnionUserInfo);
						cuid =temp1.getString("ID"); 
						STATUS =temp1.getString("STATUS"); 
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
				 // Message 1 is sent even after a parse failure, so login is always attempted.
				 Message message = new Message();
				 message.what = 1;
				 mHandler.sendMessage(message);
			}
		});
		thread.start(); 
		
	}

	public void daanjiaodui(String re) {
		new AlertDialog.Builder(this).setTitle(re)
				.setIcon(android.R.drawable.ic_dialog_info).show();
	}

	/**
	 * Written by the getchallinfo thread and read by the handler on the main thread.
	 */
	String caid;
	String STATUS;
	String cuid;
	private int mBackKeyPressedTimes = 0;
	/**
	 * Created on the main thread, so handleMessage runs there. Code 0 closes the dialog after
	 * login, and code 1 stores the challenge ids and starts login.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if (msg.what == 0) {
				mydialog.dismiss();
			}
			if (msg.what == 1) {
				loginchallunid = cuid;
				loginchallid = caid;
				try{
					// Missing keys give "", and login is still called with those empty values.
					spm = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
					String user=spm.getString("USER_NAME","");
					String pwsd=spm.getString("PASSWORD","");
					 login(user,pwsd);
					
				}catch(Exception e){
					
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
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
