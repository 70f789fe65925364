/*
 * Shows the title and HTML body of one article chosen from a list. onStart reads cid and title
 * from the launching intent, shows the loading dialog and fetches the article on a background
 * thread into res. The fetch is by id, or by title when cid is "-99". Message 0 then makes
 * mHandler render res as HTML and dismiss the dialog. Because the fetch lives in onStart, it runs
 * again each time the screen starts.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/*
** 灯谜故事和谜语故事 的信息内容显示界面
 */
public class DmgsconActivity extends Activity {
    /**
     * Holds either the article id from the intent or the marker "-99", which means look the
     * article up by title.
     */
    String cid;
    String title;
    ImageButton back;
    TextView itemcon;
    String res;
    TextView txttitle;
    HKDialogLoading mydialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.listitemcon);
        init();
    }

    public void init() {
        mydialog = new HKDialogLoading(this, R.style.HKDialog);
        back = (ImageButton) findViewById(R.id.dmgsback);
        itemcon = (TextView) findViewById(R.id.itemcon);
        txttitle = (TextView) findViewById(R.id.txttitle);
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
            /*cid为-99时，去掉标题前缀，按标题名称获取内容*/
            if(cid.equals("-99")){
                // Example: "此谜猜法：X" becomes "X", which is both the displayed title and the lookup
                // name.
                title = title.replace("此谜猜法：","");
            }
            txttitle.setText(title);
            mydialog.show();
            Thread thread=new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!cid.equals("-99")) {
                       res=connServerForResult("http://"+MainActivity.mainurl+"/api/articleById.aspx?aid="+cid);
                    }else{
                        try {
                            /*根据名字获取内容*/
                            String ress="http://"+MainActivity.mainurl+"/api/articleByName.aspx?aname="+URLEncoder.encode(title,"UTF-8");
                            res=connServerForResult(ress);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // The message is sent after either branch, so the handler always gets the
                    // chance to dismiss the loading dialog.
                    Message message = new Message();
                    message.what = 0;
                    mHandler.sendMessage(message);
                }
            });
            thread.start();
        }catch (Exception e1){
            Toast.makeText(DmgsconActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
            mydialog.dismiss();
        }

        super.onStart();
    }

    /**
     * Created during activity construction with the no-argument constructor, so it is bound to the
     * constructing thread's looper and handleMessage runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // When the request failed, res is the empty string and the content view is left
                // blank.
                itemcon.setText(Html.fromHtml(res));
                mydialog.dismiss();
            }
        }
    };
    /**
     * Returns the body for status 200 and the empty string for any other status or exception.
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
