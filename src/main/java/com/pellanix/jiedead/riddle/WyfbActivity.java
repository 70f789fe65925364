/*
 * Submission form that sends the typed text to the addConsultation endpoint and shows the outcome
 * in a dialog. The user's public name and a type from the "mttx" intent extra go with it. The send
 * button shows the loading dialog and starts a worker. If the text is not empty, the worker makes
 * the request and stores the server's result in upok. It always posts message 1, and mHandler then
 * chooses one of three outcomes for daanjiaodui.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WyfbActivity extends Activity {
    ImageButton feedback1;
    Button feedbtn;
    EditText feededt;
    HKDialogLoading mydialog;
    /**
     * upok is the server's "result" from the last submit; mttype is the submission type passed in.
     */
    String upok,mttype;
    TextView feedtitle,fbuser;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.feedback);
        init();
    }

    public void init(){
        mydialog=new HKDialogLoading(this,R.style.HKDialog);//加载框
        feedback1 = (ImageButton)findViewById(R.id.feedback1);
        feedbtn=(Button)findViewById(R.id.feedbtn);
        feededt=(EditText)findViewById(R.id.feededt);
        feededt.setHint("请发表您的高见");
        feedtitle=(TextView)findViewById(R.id.feedtitle);
        fbuser=(TextView)findViewById(R.id.fbuser);
        feedtitle.setText("欢迎来稿");
        fbuser.setVisibility(View.VISIBLE);
        // The shown public name is also sent as the request's title.
        fbuser.setText(MainActivity.loginpubname);
        mttype=getIntent().getStringExtra("mttx");//传入的投稿类型
        // Type "2" changes only the hint; the value itself is sent as the tag parameter.
        if(mttype.equals("2")){feededt.setHint("请传快递");}
        feedback1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        feedbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mydialog.show();//加载框
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Empty text skips the request and leaves upok as it was; the handler
                        // checks the text again to report it.
                        if (!feededt.getText().toString().equals("")) {
                            try {
                                //提交数据库更新反馈
                                //服务器地址参数
                                String urldo = "http://" + MainActivity.mainurl + "/api/addConsultation.aspx?title="+ URLEncoder.encode(fbuser.getText().toString(), "UTF-8") +
                                        "&tag="+mttype+"&des="+URLEncoder.encode(feededt.getText().toString(), "UTF-8")+"&uid="+MainActivity.loginuid;
                                // The name and text are URL-encoded as UTF-8, while mttype and
                                // loginuid are appended without encoding.
                                String res = connServerForResult(urldo);
                                JSONObject temp = null;
                                temp = new JSONObject(res);
                                upok = temp.getString("result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // An unparsable reply, including the "" that connServerForResult
                                // returns on failure, is recorded as "0" so the handler reports
                                // failure.
                                upok = "0";
                            }catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        //在handler中更新UI
                        Message message = new Message();
                        message.what = 1;
                        mHandler.sendMessage(message);
                    }
                });
                thread.start();
            }
        });
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (!feededt.getText().toString().equals("")) {
                    // A null upok, meaning no reply was ever parsed, counts as failure along with
                    // "0" and "ERROR".
                    if (upok == null || upok.equals("0") || upok.equals("ERROR")) {
                        daanjiaodui("-1");//提交失败
                    } else {
                        daanjiaodui("0");//提交成功
                    }
                }else{daanjiaodui("-2");}//内容为空
                mydialog.dismiss();
            }
        }
    };

    /**
     * Maps a code to a dialog. "0" is success, and its confirm button finishes the activity. "-1"
     * is a network error and "-2" is empty input. Any other code shows nothing.
     */
    public void daanjiaodui(String re){
        if(re.equals("0")){
            new AlertDialog.Builder(WyfbActivity.this).setTitle("提交成功").setIcon(android.R.drawable.ic_dialog_info).setNegativeButton("确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
        if(re.equals("-1")){new AlertDialog.Builder(this).setTitle("网络异常，请与管理员联系").setIcon(R.mipmap.cuo).show();}
        if(re.equals("-2")){new AlertDialog.Builder(this).setTitle("请输入内容").setIcon(android.R.drawable.ic_dialog_info).show();}
    }

    /**
     * Blocking GET returning the body on status 200 and "" otherwise, including when an exception
     * is caught and printed.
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
}
