/*
 * Splash screen that plays a full-screen GIF, waits three seconds on a worker thread, then fetches
 * the current challenge holder. It then logs in with the credentials saved in the "userInfo"
 * preferences and finishes. The steps are chained through mHandler. The init thread posts message
 * 0, whose handler copies cuid and caid into MainActivity and starts login. The login thread fills
 * MainActivity's static login fields and posts message 1, which closes the screen. State is shared
 * through the fields cuid, caid, STATUS and urldo and through MainActivity's static fields.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;

import com.ant.liao.GifView;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomActivity extends Activity {
    private SharedPreferences spm;
    GifView welgif;
    Intent intent;
    HKDialogLoading mydialog;
    String caid,cuid,STATUS,res111;
    String urldo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.welcome);
        init();
    }
    public void init(){
        // The display size is passed to the GIF view so the animation covers the whole screen.
        Display display = this.getWindowManager().getDefaultDisplay();
        mydialog=new HKDialogLoading(this,R.style.HKDialog);//加载框
        welgif=(GifView)findViewById(R.id.welgif);
        welgif.setGifImage(R.drawable.loading);
        welgif.setShowDimension(display.getWidth(), display.getHeight());
        welgif.setGifImageType(GifView.GifImageType.COVER);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fixed minimum splash time; getchallinfo then adds its own network time
                    // before message 0 is sent.
                    Thread.sleep(3000);
                    // Resetting to "" means MainActivity receives empty strings, not null, when
                    // neither response form can be parsed.
                    cuid="";caid="";
                    getchallinfo();//获取当前擂主信息
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //在handler中更新UI
                Message message = new Message();
                message.what = 0;
                mHandler.sendMessage(message);
            }
        });
        thread.start();
    }

    /**
     * The reply is either an object whose result "0" means no current holder, giving all "0", or
     * an array. A JSONException from the object parse is what routes to the array branch. For
     * example, "[{...}]" fails as an object and is then read as an array. An empty reply fails
     * both parses and leaves caid and cuid as "".
     */
    public void getchallinfo() {
        JSONObject temp = null;
        try{
            String urldo = "http://"+MainActivity.mainurl+"/api/getNowChallInfo.aspx";
            String res = connServerForResult(urldo);
            try {
                JSONObject temp2 = new JSONObject(res);
                if(temp2.getString("result").equals("0")){
                    caid="0";cuid="0";STATUS="0";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                JSONArray arr = new JSONArray(res);
                temp = (JSONObject) arr.get(0);
                caid = temp.getString("ID");
                // UnionUserInfo is a nested JSON string; cuid and STATUS come from it, while caid
                // is the outer entry's ID.
                String UnionUserInfo = temp.getString("UnionUserInfo");
                temp = new JSONObject(UnionUserInfo);
                cuid = temp.getString("ID");
                STATUS = temp.getString("STATUS");
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void login(String user,String pwsd){
        // Credentials are Uri.encode'd into the query string. urldo is a field so the Runnable
        // below can read it.
        urldo="http://"+MainActivity.mainurl+"/api/getuser.aspx?name="+Uri.encode(user)+"&pwd="+Uri.encode(pwsd);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String res = connServerForResult(urldo);
                    // Only the first array element is used. An empty or failed reply throws
                    // JSONException, skipping every assignment, yet message 1 is still sent, so
                    // the screen closes with the login fields unchanged.
                    JSONArray arr = new JSONArray(res);
                    JSONObject temp = (JSONObject) arr.get(0);
                    String PUBNAME=temp.getString("PUBNAME");
                    String UID=temp.getString("ID");
                    String TIGERNUMBER=temp.getString("TIGERNUMBER");
                    String USERICONURL=temp.getString("USERICONURL");
                    String INTEGRALNUMBER=temp.getString("INTEGRALNUMBER");
                    String USERNAME=temp.getString("USERNAME");
                    String EMAIL=temp.getString("EMAIL");
                    //判断是否是管理员
                    String UnionInfo=temp.getString("UnionInfo");
                    // UnionInfo "0" means the user has no union; loginuuid, loginUNIONNAME and
                    // loginmain are then left untouched.
                    if(!UnionInfo.equals("0")){
                        temp=new JSONObject(UnionInfo);
                        String Chairman=temp.getString("Chairman");
                        String UnionID=temp.getString("ID");
                        String Secretary=temp.getString("Secretary");
                        String UNIONNAME=temp.getString("UNIONNAME");
                        MainActivity.loginuuid=UnionID;
                        MainActivity.loginUNIONNAME=UNIONNAME;
                        MainActivity.loginmain="0";
                        // loginmain becomes "1" only when USERNAME equals the union's Chairman or
                        // Secretary. UnionlistActivity checks this before allowing accept or
                        // reject.
                        if(USERNAME.equals(Chairman)||USERNAME.equals(Secretary)){
                            MainActivity.loginmain="1";
                        }
                    }
                    //增加记录登入信息
                    connServerForResult("http://" + MainActivity.mainurl + "/api/addLoginLog.aspx?uid="+UID);
                    // loginstatus is set to "1" only after every field above was read without a
                    // JSONException.
                    MainActivity.loginstatus="1";
                    MainActivity.loginuid=UID;
                    MainActivity.loginpubname=PUBNAME;
                    MainActivity.loginTIGERNUMBER=TIGERNUMBER;
                    MainActivity.loginUSERICONURL=USERICONURL;
                    MainActivity.loginINTEGRALNUMBER=INTEGRALNUMBER;
                    MainActivity.loginemail=EMAIL;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Message message = new Message();
                message.what = 1;
                mHandler.sendMessage(message);
            }
        });
        thread.start();
    }

    /**
     * Blocking GET returning the body on status 200 and "" on any other status or exception, so
     * callers see failure as a JSON parse error.
     */
    private String connServerForResult(String url) {
        HttpGet httpRequest = new HttpGet(url);
        String strResult = "";
        try {
            //取得HttpClient对象
            HttpClient httpClient = new DefaultHttpClient();
            //请求HttpClient，取得HttpResponse
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            //请求成功
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                //取得返回的字符串
                strResult = EntityUtils.toString(httpResponse.getEntity());
            }
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0){
                // Copied here on the main thread, after the worker has finished writing cuid and
                // caid.
                MainActivity.loginchallunid=cuid;
                MainActivity.loginchallid=caid;
                //自动登入
                try{
                    spm = getSharedPreferences("userInfo", MODE_PRIVATE);
                    // Missing entries default to "", in which case login still runs with an empty
                    // name and password.
                    String user = spm.getString("USER_NAME", "");
                    String pwsd = spm.getString("PASSWORD", "");
                    login(user,pwsd);
                }catch (Exception e){
                    // Any exception here finishes the splash without a login attempt.
                    finish();
                }
            }
            if(msg.what == 1){
                finish();
            }
        }
    };
}
