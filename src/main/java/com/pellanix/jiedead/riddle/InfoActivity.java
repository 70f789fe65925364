/*
 * Shows the signed-in user's profile screen. On each resume it copies account values from
 * MainActivity's static login fields into the labels, downloads the avatar on a worker thread, and
 * sends each button to another activity. The host-challenge button runs check() on a worker
 * thread, which queries the server and reduces the outcome to a code string stored in the field
 * res. mHandler then reads res on the main thread and opens a creation screen, opens the previous
 * challenge's screen or shows an explanatory dialog. daanjiaodui shows those dialogs and also
 * handles sign-out by clearing the static login fields; init() must bind the views in onCreate
 * before onResume touches them.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.xc.xcskin.view.CircularImage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends Activity {

    /*************************  主要字段  *******************************/
    String CHALLENGENAME;   //上期擂台赛名字
    String UNIONOK;         //上期擂台赛承办公会ID
    String INTEGRALNUMBER;  //积分
    String TIGERNUMBER;     //老虎
    String USERICONURL;     //头像图片
    String PUBNAME;         //昵称
    String res ;            //参与擂台赛异步返回值
    String UID;             //用户ID



    /*********************** Id **********************/
    Button btnrtsq ;        //申请加入按键控件Id
    Button btntdzc ;        //退登注册按键控件Id
    Button xiehuichengyuan; //协会成员按键控件Id
    Button ruhuishenqing;   //加入公会申请按键控件Id
    Button btncbmh ;        //参与谜会按键控件Id
    Button btnsheleitaisai ;//主办擂台赛按键控件Id
    Button pubname;         //昵称按键控件Id
    Button btnabout ;       //关于按键控件Id
    Button infoexit ;       //退出按键控件Id
    Button btnpaim ;        //积分排名按键控件Id
    Button btnchuangzuo ;   //申请我的创作按键控件ID
    Button btnduihuanlaohu; //兑换老虎按键控件Id
    Button btnhelp ;        //帮助信息按键控件Id
    Button btnyijianfanhui; //意见反馈按键控件Id
    Button pwdchange;       //密码修改按键控件Id
    Button btncmjl;         //出谜奖励按键控件Id
    CircularImage tx;       //头像控件Id
    TextView jifen;         //积分控件Id
    TextView tigger;        //老虎控件Id

    /************************* HKDialogLoading对象  ********************************/
    HKDialogLoading mydialog;//加载提示框对象

    Bitmap bitmap ;         //后台下载的头像

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets SysApplication.getInstance().exit(), called from onBackPressed,
        // close this activity together with every other registered one.
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.perinfo);
        // Name and id are copied here only when loginstatus is "1". onResume rereads loginpubname
        // every time, so the name shown on screen comes from onResume.
        if (MainActivity.loginstatus.equals("1")){
            PUBNAME= MainActivity.loginpubname;
            UID= MainActivity.loginuid;
        }
        init();
    }

    /**
     *重写返回键方法，防止Activity回溯
     * <p>2秒内连按两次返回键退出程序</p>
     */
    private int mBackKeyPressedTimes = 0;
    /**
     * The flag is 0 or 1. The first press only sets it and starts a thread that clears it after
     * 2000 ms. A second press while it is still 1 exits all registered activities. A press after
     * the reset starts the cycle again with a new toast.
     */
    @Override
    public void onBackPressed() {
        if (mBackKeyPressedTimes == 0) {
            Toast.makeText(this, "再按一次退出程序 ", Toast.LENGTH_SHORT).show();
            mBackKeyPressedTimes = 1;
            // A plain background thread is used so the main thread is not blocked during the 2000
            // ms wait.
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(2000);// 2秒内再按一次返回键有效
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // Resetting in finally clears the flag even when the sleep is interrupted.
                        mBackKeyPressedTimes = 0;
                    }
                }
            }.start();
        } else {
            //不仅仅是退出当前的Activity，而是退出所有通过SysApplication.getInstance().addActivity(this);方法登记的activity。
            SysApplication.getInstance().exit();
            super.onBackPressed();
        }
    }

    /**
     * Runs after onCreate and again on every return from a child activity, so the labels pick up
     * points, tigers, name or avatar changed elsewhere. The loading dialog shown here is closed by
     * mHandler on message 9, which the worker sends whether or not the download succeeded.
     */
    protected void onResume() {
        TIGERNUMBER= MainActivity.loginTIGERNUMBER;
        USERICONURL= MainActivity.loginUSERICONURL;
        INTEGRALNUMBER= MainActivity.loginINTEGRALNUMBER;
        PUBNAME=MainActivity.loginpubname;
        pubname.setText(PUBNAME);
        jifen.setText("积分："+INTEGRALNUMBER);
        tigger.setText("老虎："+TIGERNUMBER);
        mydialog.show();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String resmes = "http://"+MainActivity.mainurl+"/api/img/"+USERICONURL;
                    // getHttpBitmap returns null when the download or decoding fails. The field
                    // then holds null, and the handler skips setImageBitmap so the previous image
                    // stays.
                    bitmap=getHttpBitmap(resmes);
                }catch (Exception  e){}
                Message message = new Message();
                message.what=9;
                mHandler.sendMessage(message);
            }
        });
        thread.start();
        //判断是否显示协会成员
        if (!MainActivity.loginuuid.equals("0")){
            xiehuichengyuan.setVisibility(View.VISIBLE);
        }else {
            xiehuichengyuan.setVisibility(View.GONE);
        }
        //判断是否显示擂台赛和公会申请
        if (MainActivity.loginmain.equals("1")){
            btnsheleitaisai.setVisibility(View.VISIBLE);
            ruhuishenqing.setVisibility(View.VISIBLE);
        }else {
            btnsheleitaisai.setVisibility(View.GONE);
            ruhuishenqing.setVisibility(View.GONE);
        }
        btncbmh.setVisibility(View.VISIBLE);
        super.onResume();
    }
    /**
     *功能:初始化控件、数据
     */
    public void init(){
        //1.初始化按键控件id
        btntdzc = (Button)findViewById(R.id.btntdzc);
        pubname = (Button)findViewById(R.id.btnuse);
        tx= (CircularImage)findViewById(R.id.imgtxper);
        infoexit = (Button)findViewById(R.id.btnexit);
        jifen = (TextView)findViewById(R.id.perjifen);
        tigger = (TextView)findViewById(R.id.pertiger);
        btnabout = (Button)findViewById(R.id.btnabout);
        btnpaim = (Button)findViewById(R.id.btnpaim);
        btnchuangzuo = (Button)findViewById(R.id.btnchuangzuo);
        btnduihuanlaohu = (Button)findViewById(R.id.btnduihuanlaohu);
        btnhelp = (Button)findViewById(R.id.btnhelp);
        btnyijianfanhui = (Button) findViewById(R.id.btnyijianfanhui);
        pwdchange= (Button) findViewById(R.id.pwdchange);
        xiehuichengyuan= (Button) findViewById(R.id.xiehuichengyuan);
        ruhuishenqing= (Button) findViewById(R.id.ruhuishenqing);
        btnsheleitaisai= (Button) findViewById(R.id.btnsheleitaisai);
        btncbmh= (Button) findViewById(R.id.btncbmh);
        btncmjl= (Button) findViewById(R.id.btncmjl);
        btnrtsq= (Button) findViewById(R.id.btnsqrt);
        // One dialog instance serves both onResume and the host-challenge click. mHandler
        // dismisses it for message 9 and for message 0.
        mydialog = new HKDialogLoading(this,R.style.HKDialog);

        //2.监听按键
        //监听主办擂台赛的按钮
        btnsheleitaisai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mydialog.show();
                //① 从服务器端获取擂台赛信息
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        res = check();
                        Message m = new Message();
                        m.what = 0;
                        mHandler.sendMessage(m);
                    }
                });
                thread.start();

            }
        });
        //监听已加入公会的按钮
        btnrtsq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(InfoActivity.this,UnioninlistActivity.class);
                startActivity(myIntent);
            }
        });
        //监听退登注册的按钮
        btntdzc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(InfoActivity.this,RegisterassActivity.class);
                startActivity(myIntent);
            }
        });
        //监听参与谜会信息列表的按钮
        btncbmh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(InfoActivity.this,MysterylistActivity.class);
                startActivity(myIntent);
            }
        });

        //监听出谜奖励列表的按钮
        btncmjl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(InfoActivity.this,CmjllistActivity.class);
                startActivity(myIntent);
            }
        });

        xiehuichengyuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(InfoActivity.this,UniontabActivity.class);
                // This button and the join-request button both open UniontabActivity and differ
                // only in the "tab" extra: "2" here and "1" below.
                myIntent.putExtra("tab", "2");
                startActivity(myIntent);
            }
        });
        ruhuishenqing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(InfoActivity.this,UniontabActivity.class);
                myIntent.putExtra("tab", "1");
                startActivity(myIntent);
            }
        });
        tx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(InfoActivity.this,HeadActivity.class);
                startActivity(myIntent);
            }
        });
        pwdchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(InfoActivity.this,PwdupActivity.class);
                startActivity(myIntent);
            }
        });
        btnyijianfanhui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(InfoActivity.this,FeedbackActivity.class);
                startActivity(myIntent);
            }
        });
        btnabout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(InfoActivity.this,AboutActivity.class);
                startActivity(myIntent);
            }
        });
        btnhelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(InfoActivity.this,HelpinfoActivity.class);
                startActivity(myIntent);
            }
        });
        btnpaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(InfoActivity.this,JfphActivity.class);
                startActivity(myIntent);
            }
        });
        btnchuangzuo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(InfoActivity.this,MycreatetabActivity.class);
                startActivity(myIntent);
            }
        });
        btnduihuanlaohu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(InfoActivity.this,DhjlgridActivity.class);
                startActivity(myIntent);
            }
        });
        infoexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code "0" asks for confirmation of sign-out instead of leaving the screen
                // directly.
                daanjiaodui("0");
            }
        });
    }

    /**
     *功能:创办擂台赛前的资格检查
     * */
    public String check(){
        // Result codes: "99" when the reply is an object whose result is "0"; "-1" when the
        // current challenge's end day has not begun; "100" when it is still running and loginuview
        // equals its UnionUserInfo ID; "1" when it has ended and loginuuid equals the newest
        // challenge's UNIONID; "-2" when it has ended otherwise; "0" when the reply is unusable.
        String res= null;
        //第一步，获取擂台赛STARTTIME和ENDTIME以及公会ID
        try {
            // "0" survives when the response parses as an object whose result is not "0", and the
            // outer catch sets it again when the response cannot be read. The handler then shows
            // the network error dialog.
            res = "0" ;
            String resmes = "http://"+MainActivity.mainurl+"/api/getNowChallInfo.aspx";
            String result = connServerForResult(resmes);
            try {
                // The endpoint answers either with an object carrying "result" or with an array of
                // challenges. Parsing it as an object first and falling back to an array in the
                // catch tells the two shapes apart.
                JSONObject temper = new JSONObject(result);
                String resint = temper.getString("result");
                if (resint.equals("0")){
                    res = "99";            //数据库无擂台赛表
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // An empty response from connServerForResult also lands here. It then fails as an
                // array too, and the outer catch turns that into "0".
                JSONArray jsonArray = new JSONArray(result);
                // Only the first element is read. An empty array throws JSONException, which the
                // outer catch turns into "0".
                JSONObject jsonTemp = (JSONObject) jsonArray.get(0);
                String STARTTIME = jsonTemp.getString("STARTTIME");
                String ENDTIME = jsonTemp.getString("ENDTIME");
                CHALLENGENAME = jsonTemp.getString("CHALLENGENAME");
                String unionUserInfo = jsonTemp.getString("UnionUserInfo");
                // UnionUserInfo is read as a string and parsed a second time. Its ID is kept in
                // the UNIONOK field for the comparison below.
                JSONObject jsonTemp1 = new JSONObject(unionUserInfo);
                UNIONOK = jsonTemp1.getString("ID");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date d1 = null;
                Date d2 = null;
                try {
                    // With the yyyy-MM-dd pattern the end date parses to midnight at the start of
                    // that day in the device's time zone. The challenge therefore counts as ended
                    // ("1") from the first millisecond of its end day.
                    d1 = simpleDateFormat.parse(ENDTIME);
                    d2 = simpleDateFormat.parse(STARTTIME);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                long currentTime = new Date(System.currentTimeMillis()).getTime();
                long endTime = d1 == null ? Long.MAX_VALUE : d1.getTime();// 无法解析的结束日期视为未结束
                if (currentTime > endTime){
                    res = "1";
                }else {
                    res = "-1";     //本期擂台赛尚未结束
                }

            }
        }catch (JSONException  e){
            res = "0";    //擂台赛判断失败

        }
        // 1> 审核身份：属于上期承办公会，进入上期擂台赛
        if (MainActivity.loginuuid.equals(UNIONOK)&&res.equals("-1")) {
            res = "100";
        }
        // 2> 擂台赛已结束时，审核是否为上期擂主所在公会
        if (res.equals("1")){
            // Setting "-2" before the request means an unreadable reply still counts as not
            // eligible. connServerForResult returns "" on failure, and "" fails to parse as an
            // object.
            res = "-2";
            try {
                // The newest challenge is looked up by MainActivity.loginchallid. Eligibility then
                // requires its UNIONID to equal loginuuid, which turns the code back to "1".
                String resmes = "http://"+MainActivity.mainurl+"/api/getNewChallInfo.aspx?challid="+MainActivity.loginchallid;
                String result = connServerForResult(resmes);
                JSONObject jsonTemp = new JSONObject(result);
                String UNIONID = jsonTemp.getString("UNIONID");
                if (MainActivity.loginuuid.equals(UNIONID)){
                    res ="1";
                }else {
                    res ="-2";
                }
            }catch (JSONException e){

            }
        }
        return res;
    }

    /**
     *功能:接受并处理异步返回值
     * */
    private Handler mHandler = new Handler() {
        // The Handler is created with the activity on the main thread, so its callbacks may touch
        // views that the worker threads must not.
        @Override
        public void handleMessage(Message msg) {
            // "-1" shows the not-ended dialog and "-2" the not-previous-winner dialog. "1" and
            // "99" both open MycreatchallActivity. "100" opens MychallridderActivity with the
            // challenge name set by check() and loginchallid. Every other value, "0" included,
            // shows the network-error dialog.
            if (msg.what == 0) {
                if(res.equals("-1")){
                    daanjiaodui("1");
                }else if(res.equals("-2")){
                    daanjiaodui("2");
                }else if(res.equals("1")){
                    Intent intent = new Intent(InfoActivity.this,MycreatchallActivity.class);
                    startActivity(intent);
                }else if(res.equals("99")){
                    Intent intent = new Intent(InfoActivity.this,MycreatchallActivity.class);
                    startActivity(intent);
                }else if(res.equals("100")){
                    Intent intent = new Intent(InfoActivity.this,MychallridderActivity.class);
                    intent.putExtra("title",CHALLENGENAME);
                    intent.putExtra("sid", MainActivity.loginchallid);
                    startActivity(intent);
                }
                else {
                    daanjiaodui("-1");
                }
                // Dismissed after every code, so the spinner shown by the click is closed
                // whichever branch ran.
                mydialog.dismiss();
            }
            // Message 9 comes from the avatar worker in onResume. The dialog is closed whether or
            // not an image arrived.
            if (msg.what == 9) {
                if (bitmap!=null){
                    tx.setImageBitmap(bitmap);
                }
                mydialog.dismiss();

            }
        }
    };
    /**
     * "0" asks for confirmation of sign-out. "1", "2" and "-1" show title-only dialogs with no
     * buttons. Any other string shows nothing. Each test is a separate if, but the codes are
     * distinct, so at most one dialog appears per call.
     */
    public void daanjiaodui(String re){
        if (re.equals("0")) {
            new AlertDialog.Builder(InfoActivity.this)
                    .setTitle("确定要退出帐号吗？")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Writing these signed-out defaults is what makes the next onResume
                            // hide the member, challenge and request buttons.
                            // setCurrentTabByTag("gdbz") then moves the main tab host away from
                            // this screen.
                            MainActivity.loginuuid = "0";
                            MainActivity.loginstatus = "0";
                            MainActivity.loginpubname = "";
                            MainActivity.loginuid = "";
                            MainActivity.loginTIGERNUMBER = "";
                            MainActivity.loginUSERICONURL = "";
                            MainActivity.loginINTEGRALNUMBER = "";
                            MainActivity.loginUNIONNAME = "";
                            MainActivity.loginmain ="0";
                            MainActivity.tabHostmain.setCurrentTabByTag("gdbz");
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
        if (re.equals("1")) {
            new AlertDialog.Builder(InfoActivity.this)
                    .setTitle("本期擂台赛尚未结束，无法创办擂台赛")
                    .setIcon(android.R.drawable.ic_dialog_info).show();
        }
        if (re.equals("2")) {
            new AlertDialog.Builder(InfoActivity.this)
                    .setTitle("您不是上期擂主，无法创办擂台赛")
                    .setIcon(android.R.drawable.ic_dialog_info).show();
        }
        if (re.equals("-1")) {
            new AlertDialog.Builder(InfoActivity.this)
                    .setTitle("网络异常")
                    .setIcon(android.R.drawable.ic_dialog_info).show();
        }
    }

    /**
     *功能:网络连接方法，返回响应字符串
     * */
    private String connServerForResult(String strUrl) {
        // Returns "" for any non-200 status or any exception and never throws, so callers see a
        // failure as a JSON parse error.
        HttpGet httpRequest = new HttpGet(strUrl);
        String strResult = "";
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                //响应成功，取回字符串
                strResult = EntityUtils.toString(httpResponse.getEntity());
            }
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }
    /**
     *功能：抓取网络图片
     * @param url
     * @return bitmap
     */
    public static Bitmap getHttpBitmap(String url) {
        // Static, so it needs no activity instance. It returns null when the URL is malformed, the
        // connection fails or BitmapFactory cannot decode the bytes, and the finally block closes
        // whatever stream and connection were opened.
        URL myFileURL;
        Bitmap bitmap=null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            myFileURL = new URL(url);
            //1.获得连接
            conn = (HttpURLConnection) myFileURL.openConnection();
            //2.设置连接超时为6秒
            conn.setConnectTimeout(6000);
            conn.setDoInput(true);
            // Turning off caches makes each resume fetch the image again, so a changed avatar
            // shows up.
            conn.setUseCaches(false);
            //3.得到InputStream
            is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }
}
