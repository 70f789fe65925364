/*
 * Shows the title and HTML body of one consultation entry, identified by the cid intent extra.
 * onStart sets the title, shows the loading dialog and fetches getConsultationById on a background
 * thread into res. It then posts message 0, so mHandler renders res as HTML and dismisses the
 * dialog. The fetch is repeated on every start. The listitemcon layout is reused, so the view ids
 * match the article screen's.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/*
** 信息内容显示界面
 */
public class GssminconActivity extends Activity{
    ImageButton back;
    String cid;
    String title;
    String res;
    TextView itemcon;
    TextView txttitle;
    HKDialogLoading mydialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.listitemcon);
        init();
    }
    public void init(){
        mydialog = new HKDialogLoading(this, R.style.HKDialog);
        back=(ImageButton)findViewById(R.id.dmgsback);
        itemcon=(TextView)findViewById(R.id.itemcon);
        txttitle=(TextView)findViewById(R.id.txttitle);
        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        try{
            Intent intent = getIntent();
            cid=intent.getStringExtra("cid");
            title=intent.getStringExtra("title");
            txttitle.setText(title);
            mydialog.show();
            Thread thread=new Thread(new Runnable() {
                @Override
                public void run() {
                    // cid goes into the query string as it is, without URL encoding.
                    res=connServerForResult("http://"+MainActivity.mainurl+"/api/getConsultationById.aspx?id="+cid);
                    Message message = new Message();
                    message.what = 0;
                    mHandler.sendMessage(message);
                }
            });
            thread.start();
        }catch (Exception e){
            Toast.makeText(GssminconActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
        }
        super.onStart();
    }
    /**
     * Assigned in the instance initializer below, which runs during construction. The Handler
     * therefore binds to the constructing thread's looper, and handleMessage runs there.
     */
    private Handler mHandler;
    {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    // res is the empty string when the request failed or returned a non-200
                    // status, which leaves the content view blank.
                    itemcon.setText(Html.fromHtml(res));
                    mydialog.dismiss();
                }
            }
        };
    }
    /**
     * Builds a new client for each call and shuts its connection manager down after a completed
     * request. Returns the body only for status 200, otherwise the empty string.
     */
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
}
