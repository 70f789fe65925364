/*
 * Shows the signed-in user's points page. Each onStart copies name, points and avatar file name
 * from MainActivity's static login fields, derives an honorary title from the points and loads the
 * avatar. The rank is fetched on a worker thread and stored in the rank field, then written into
 * its label by mHandler on the main thread, which also closes the loading dialog. init() binds the
 * views and the back button in onCreate, which onStart relies on.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.xc.xcskin.view.CircularImage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JfphActivity extends Activity {
    /*************************  主要字段  *******************************/
    String PUBNAME;
    String UID;
    /**
     * Rank text from the server. The worker writes it before sending message 0, and mHandler reads
     * it afterwards.
     */
    String rank;
    String USERICONURL;
    String TIGERNUMBER;
    /**
     * Points as a decimal string. onStart parses it with Integer.parseInt to choose the title.
     */
    String INTEGRALNUMBER;
    /************************* HKDialogLoading对象  ********************************/
    HKDialogLoading mydialog;

    /*********************** CircularImage对象 **********************/
    CircularImage tx;           //头像控件对象
    /*********************** Id **********************/
    Button pubname;               //昵称控件Id
    Button jifeng;               //积分控件Id
    Button paihang;               //排名控件Id
    Button chenghao;               //称号控件Id
    ImageButton backjfph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.perjifeng);
        init();

    }

    /**
     * Any exception in this block shows the network-error toast and skips everything after it,
     * including a NumberFormatException from non-numeric points. In that case neither the avatar
     * nor the rank request happens.
     */
    @Override
    protected void onStart() {
        try{
           PUBNAME= MainActivity.loginpubname;
           UID= MainActivity.loginuid;
           TIGERNUMBER= MainActivity.loginTIGERNUMBER;
           USERICONURL= MainActivity.loginUSERICONURL;
           INTEGRALNUMBER= MainActivity.loginINTEGRALNUMBER;
           pubname.setText(PUBNAME);
           jifeng.setText("您当前积分："+INTEGRALNUMBER+"分");
           // Each band includes its lower bound. Below 1000, including negatives, the title stays
           // 谜友. For example, 2500 fails the first test, passes the second and gives 中级谜手, and
           // 10000 or more gives 特级谜师.
           String chenghaotxt = "谜友";
            if(Integer.parseInt(INTEGRALNUMBER)>=1000
                    &&Integer.parseInt(INTEGRALNUMBER)<2000){
                chenghaotxt = "初级谜手";
            }
            else if(Integer.parseInt(INTEGRALNUMBER)>=2000
                    &&Integer.parseInt(INTEGRALNUMBER)<3000){
                chenghaotxt = "中级谜手";
            }
            else if(Integer.parseInt(INTEGRALNUMBER)>=3000
                    &&Integer.parseInt(INTEGRALNUMBER)<5000){
                chenghaotxt = "高级谜手";
            }
            else if(Integer.parseInt(INTEGRALNUMBER)>=5000
                    &&Integer.parseInt(INTEGRALNUMBER)<6000){
                chenghaotxt = "特级谜手";
            }
            else if(Integer.parseInt(INTEGRALNUMBER)>=6000
                    &&Integer.parseInt(INTEGRALNUMBER)<7000){
                chenghaotxt = "初级谜师";
            }
            else if(Integer.parseInt(INTEGRALNUMBER)>=7000
                    &&Integer.parseInt(INTEGRALNUMBER)<8000){
                chenghaotxt = "中级谜师";
            }
            else if(Integer.parseInt(INTEGRALNUMBER)>=8000
                    &&Integer.parseInt(INTEGRALNUMBER)<10000){
                chenghaotxt = "高级谜师";
            }
            else if(Integer.parseInt(INTEGRALNUMBER)>=10000){
                chenghaotxt = "特级谜师";
            }
            // "XX" stays as a placeholder until mHandler writes the fetched rank. It remains if
            // the rank request fails.
            paihang.setText("本坛排名：XX位");
            chenghao.setText("荣誉称号："+chenghaotxt);
            //1.定义URL网络连接的图片地址
            String resmes = "http://"+MainActivity.mainurl+"/api/img/"+USERICONURL;
            //2.实例化一个Bitmap
            Bitmap bitmap;
            //3.调用getHttpBitmap()方法,接受getHttpBitmap()方法返回的值
            bitmap = getHttpBitmap(resmes);
            //4.利用获取到的值进行相应的操作
            tx.setImageBitmap(bitmap);
            // mHandler closes this dialog after message 0. On a JSON failure the worker closes it
            // itself and sends no message.
            mydialog.show();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // connServerForResult returns "" when the request fails. The JSONObject
                        // constructor rejects that, which lands in the catch below.
                        String res = connServerForResult("http://" + MainActivity.mainurl + "/api/getUserrank.aspx?uid=" + MainActivity.loginuid);
                        JSONObject temper = new JSONObject(res);
                        rank = temper.getString("result");

                        Message m = new Message();
                        m.what = 0;
                        mHandler.sendMessage(m);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mydialog.dismiss();
                    }
                }
            });
            thread.start();
        }
        catch (Exception e1){
            Toast.makeText(JfphActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
        }
        super.onStart();
    }

    /**
     *功能:初始化控件、数据等
     */
    public void init(){
        mydialog = new HKDialogLoading(this,R.style.HKDialog);
        pubname= (Button) findViewById(R.id.btnusejifeng);
        tx= (CircularImage)findViewById(R.id.imgtxjfph);
        jifeng= (Button) findViewById(R.id.btnjifeng);
        paihang= (Button) findViewById(R.id.btnpaiming);
        chenghao= (Button) findViewById(R.id.btnchenghao);
        backjfph = (ImageButton)findViewById(R.id.backjfph);
        backjfph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    /**
     * Uses a 6000 ms connect timeout and no caching, and returns null on any failure. onStart
     * passes the result straight to setImageBitmap.
     */
    public static Bitmap getHttpBitmap(String url) {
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
            conn.setUseCaches(false);
            //3.得到InputStream
            is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (conn != null)
                conn.disconnect();
        }
        return bitmap;
    }
    /**
     *功能:网络连接方法，返回响应字符串
     * */
    private String connServerForResult(String strUrl) {
        // Returns "" for a non-200 status or any exception and never throws.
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
     *功能:接受并处理异步返回值
     * */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread and copies the rank field written by the worker into the
            // label.
            if (msg.what == 0) {
                paihang.setText("本坛排名："+rank+"位");
                mydialog.dismiss();
            }
        }
    };
}
