/*
 * Fetches a list of titled entries from the server's article endpoint and shows them split across
 * two ListViews; tapping an entry opens DmgsconActivity for it. relist runs on every onStart on a
 * worker thread, fills list_item_R and list_item_L, and posts message 1 so that mHandler builds
 * the adapters on the main thread. An item click stores the row's id and title in cid and fenlei,
 * then posts message 0, which mHandler turns into the launch. Message 2 reports a failed fetch.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.xc.xcskin.view.MySimpleAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CymgnfoActivity extends Activity{

    ListView listR;
    ListView listL;
    ImageButton myflback;
    /**
     * cid and fenlei hold the last tapped row's "listid" and "listclassname" until mHandler reads
     * them for message 0.
     */
    String cid,fenlei;
    List<HashMap<String, String>> list_item_L;//用于生成ListView文字内容
    List<HashMap<String, String>> list_item_R;
    SimpleAdapter mSimpleAdapterL,mSimpleAdapterR;
    TextView title;
    HKDialogLoading mydialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.miyufenlei);
        myflback=(ImageButton)findViewById(R.id.myflback);
        title=(TextView)findViewById(R.id.titlemyfl);
        listR = (ListView) findViewById(R.id.myfllistR);
        listL = (ListView) findViewById(R.id.myfllistL);
        title.setText("常用谜格");
        mydialog=new HKDialogLoading(this, R.style.HKDialog);
        myflback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CymgnfoActivity.this.finish();
            }
        });
        // Both lists use the same row map keys, so both click handlers read them the same way.
        listR.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                mydialog.show();
                @SuppressWarnings("unchecked")
                HashMap<String, String> map = (HashMap<String, String>) listR
                        .getItemAtPosition(arg2);
                cid = map.get("listid");
                fenlei=map.get("listclassname");
                // The thread only posts message 0; the launch itself happens on the main thread in
                // mHandler.
                Thread thread=new Thread(new Runnable() {
                    public void run() {
                        Message message=new Message();
                        message.what=0;
                        mHandler.sendMessage(message);
                    }
                });
                thread.start();
            }
        });
        listL.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                mydialog.show();
                @SuppressWarnings("unchecked")
                HashMap<String, String> map = (HashMap<String, String>) listL
                        .getItemAtPosition(arg2);
                cid = map.get("listid");
                fenlei=map.get("listclassname");
                Thread thread=new Thread(new Runnable() {
                    public void run() {
                        Message message=new Message();
                        message.what=0;
                        mHandler.sendMessage(message);
                    }
                });
                thread.start();
            }
        });
    }

    @Override
    protected void onStart() {
        // Only exceptions raised while starting the fetch reach this catch. Errors on the worker
        // thread are reported through message 2 instead.
        try{
            relist();
        }catch (Exception e){
            Toast.makeText(this,"网络连接错误",Toast.LENGTH_SHORT).show();
        }
        super.onStart();
    }

    public void relist(){
        mydialog.show();
        Thread thread=new Thread(new Runnable() {
            public void run() {
                try{
                    // The category name is URL-encoded as UTF-8 before it goes into the query.
                    String resmes="http://"+MainActivity.mainurl+"/api/article.aspx?name="+ URLEncoder.encode("常用谜格","UTF-8");
                    String res=connServerForResult(resmes);
                    // An empty reply from connServerForResult, for example on a non-200 status, is
                    // not a valid array and goes to the JSONException branch.
                    JSONArray arr=new JSONArray(res);
                    int datanum=arr.length();
                    // The right list gets the first ceil(n/2) entries and the left list gets the
                    // rest. With 5 entries numL is 2 and numR is 3, so indices 0 to 2 go right and
                    // 3 to 4 go left. With 0 entries both lists end up empty.
                    int numL=datanum/2;
                    int numR=datanum-numL;
                    list_item_R=new ArrayList<HashMap<String, String>>();
                    list_item_L=new ArrayList<HashMap<String, String>>();
                    for(int i=0;i<numR;i++){
                        HashMap<String,String> newlist_item_map=new HashMap<String, String>();
                        // Each element must be an object with "TITLE" and "ID". A single missing
                        // key aborts the whole list through JSONException.
                        JSONObject temp=(JSONObject)arr.get(i);
                        String CLANAME=temp.getString("TITLE");
                        String ID=temp.getString("ID");
                        newlist_item_map.put("listclassname", CLANAME);
                        newlist_item_map.put("listid", ID);
                        list_item_R.add(newlist_item_map);
                    }
                    for(int i=numR;i<datanum;i++){
                        HashMap<String,String> newlist_item_map=new HashMap<String, String>();
                        JSONObject temp=(JSONObject)arr.get(i);
                        String CLANAME=temp.getString("TITLE");
                        String ID=temp.getString("ID");
                        newlist_item_map.put("listclassname", CLANAME);
                        newlist_item_map.put("listid", ID);
                        list_item_L.add(newlist_item_map);
                    }
                    Message message=new Message();
                    message.what=1;
                    mHandler.sendMessage(message);
                }catch(JSONException e){
                    e.printStackTrace();
                    Message message=new Message();
                    message.what=2;
                    mHandler.sendMessage(message);
                    // Sends message 2 for the toast, and dismisses the dialog here because
                    // mHandler does not dismiss it for that message.
                    mydialog.dismiss();
                }catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    mydialog.dismiss();
                }
            }
        });
        thread.start();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                Intent it=new Intent(CymgnfoActivity.this,DmgsconActivity.class);
                it.putExtra("cid",cid);
                it.putExtra("title",fenlei);
                startActivity(it);
                mydialog.dismiss();
            }
            // The key order maps "listclassname" to R.id.fenlei1 and "listid" to R.id.listid3 in
            // each listitem3 row.
            if (message.what == 1) {
                mSimpleAdapterR = new MySimpleAdapter(CymgnfoActivity.this, list_item_R, R.layout.listitem3,
                        new String[] { "listclassname", "listid" }, new int[] { R.id.fenlei1, R.id.listid3 });
                listR.setAdapter(mSimpleAdapterR);
                mSimpleAdapterL = new MySimpleAdapter(CymgnfoActivity.this, list_item_L, R.layout.listitem3,
                        new String[] { "listclassname", "listid" }, new int[] { R.id.fenlei1, R.id.listid3 });
                listL.setAdapter(mSimpleAdapterL);
                mydialog.dismiss();
            }
            if (message.what == 2) {
                Toast.makeText(CymgnfoActivity.this,"网络连接错误",Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Returns the body only for status 200. Any other status, or any exception, returns "".
     */
    private String connServerForResult(String url) {
        // 使用HttpGet方式请求数据
        HttpGet httpRequest = new HttpGet(url);
        String strResult = "";
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                // 取得返回的字符串
                strResult = EntityUtils.toString(httpResponse.getEntity());
            }
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace(); // 输出异常信息
        }
        return strResult;
    }

    /**
     * Parses sb as a single JSON object and passes a JSONException to the caller on malformed or
     * empty text.
     */
    public JSONObject getJSON(String sb) throws JSONException { 
        return new JSONObject(sb);
    }
}
