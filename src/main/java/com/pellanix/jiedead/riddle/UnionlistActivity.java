/*
 * Lists the join applications for the logged-in user's union and lets an admin accept or reject
 * each one. relist fetches a JSON array on a worker thread, builds one row map per entry, then
 * posts message 1 so mHandler binds the rows on the UI thread. A row button calls uniondo with tag
 * "1" or "2". Its worker stores the server's result in upok and posts message 2, whose handler
 * shows a toast and reloads the list. mydialog is shown when each request starts and dismissed by
 * the handler or on a JSON error.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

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
import org.json.JSONException;
import org.json.JSONObject;

public class UnionlistActivity extends Activity {
    ListView unlist;
    /**
     * Rebuilt by the worker in relist and read by mHandler on message 1. Each map holds keys
     * "listPUBNAME" (display name) and "listaid" (entry ID).
     */
    List<HashMap<String, Object>> newlist_item;
    SimpleAdapter mSimpleAdapter;
    HKDialogLoading mydialog;
    /**
     * uuaid and utag copy uniondo's arguments so its Runnable can read them. upok holds the
     * server's "result" for message 2. cuid is the ID of the last clicked row.
     */
    String uuaid,utag,upok,cuid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.unionlist);
        unlist=(ListView)findViewById(R.id.unlist);
        // A single dialog is created here and reused by every request in this activity.
        mydialog=new HKDialogLoading(this,R.style.HKDialog);//加载框
    }

    @Override
    protected void onStart() {
        try{
            // Running relist in onStart fetches the list again each time the activity becomes
            // visible, not only when it is created.
            relist();
        }catch (Exception e){Toast.makeText(this,"网络连接错误",Toast.LENGTH_SHORT).show();}
        super.onStart();
    }

    public void relist(){
        mydialog.show();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // tag=0 asks for the list, and unid is MainActivity.loginuuid, which
                    // WelcomActivity's login sets to the ID from the user's UnionInfo.
                    String resmes = "http://" + MainActivity.mainurl + "/api/application.aspx?tag=0&unid=" + MainActivity.loginuuid;
                    // connServerForResult returns "" on a non-200 status or an error. new
                    // JSONArray("") then throws JSONException, so the catch only dismisses the
                    // dialog and no message is sent.
                    String res = connServerForResult(resmes);
                    JSONArray arr = new JSONArray(res);
                    int datanum = arr.length();
                    // A fresh list replaces the previous one, so rows never accumulate across
                    // reloads.
                    newlist_item = new ArrayList<HashMap<String, Object>>();
                    for (int i = 0; i < datanum; i++) {
                        HashMap<String, Object> newlist_item_map = new HashMap<String, Object>();
                        JSONObject temp = (JSONObject) arr.get(i);
                        String aid = temp.getString("ID");
                        String PersionUserInfo = temp.getString("PersionUserInfo");
                        // PersionUserInfo is a string holding a nested JSON object, so it must be
                        // parsed a second time to reach PUBNAME.
                        JSONObject temp1 = new JSONObject(PersionUserInfo);
                        String PUBNAME = temp1.getString("PUBNAME");
                        newlist_item_map.put("listPUBNAME", PUBNAME);
                        // The click handlers read this ID back by row position and pass it to
                        // uniondo.
                        newlist_item_map.put("listaid", aid);
                        newlist_item.add(newlist_item_map);
                    }
                    //在handler中更新UI
                    Message message = new Message();
                    message.what = 1;
                    // mHandler was created on the main thread with the activity, so handleMessage
                    // runs there and may touch the ListView.
                    mHandler.sendMessage(message);

                } catch (JSONException e) {
                    e.printStackTrace();
                    mydialog.dismiss();
                }
            }
        });
        thread.start();
    }

    /**
     * Sends tag "1" for btnOK or "2" for btnNO together with the entry's aid. The server's answer
     * arrives in the handler as message 2.
     */
    public void uniondo(String uaid,String tag){
        uuaid=uaid;
        utag=tag;
        mydialog.show();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urldo = "http://" + MainActivity.mainurl + "/api/application.aspx?tag=" + utag + "&aid=" + uuaid;
                    String res = connServerForResult(urldo);
                    JSONObject temp = null;
                    temp = new JSONObject(res);
                    // The handler treats "0" or "ERROR" as failure and any other value as success.
                    upok = temp.getString("result");
                    //在handler中更新UI
                    Message message = new Message();
                    message.what = 2;
                    mHandler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mydialog.dismiss();
                }
            }
        });
        thread.start();
    }
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try{
                    // The from/to arrays pair "listPUBNAME" with unlistname and "listaid" with
                    // unlistid. MySimpleAdapter2 additionally wires the row's buttons.
                    mSimpleAdapter= new MySimpleAdapter2(UnionlistActivity.this, newlist_item,R.layout.unlistitem,new String[]{"listPUBNAME", "listaid"},new int[]{R.id.unlistname, R.id.unlistid});
                    unlist.setAdapter(mSimpleAdapter);
                }catch(Exception e) {}
                mydialog.dismiss();
            }
            // Runs after uniondo's reply. It reloads through relist so a handled application drops
            // out of the list.
            if(msg.what ==2){
                if(upok.equals("0")||upok.equals("ERROR")){
                    Toast.makeText(UnionlistActivity.this,"操作失败",Toast.LENGTH_SHORT).show();
                }else{Toast.makeText(UnionlistActivity.this,"操作成功",Toast.LENGTH_SHORT).show();}
                mydialog.dismiss();
                relist();
            }
        }
    };

    /**
     * Performs a blocking GET with a new DefaultHttpClient and must be called off the main thread.
     * It returns the body only on status 200, otherwise "". Any exception is printed and also
     * yields "".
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

    /**
     * Extends SimpleAdapter so each row's accept and reject buttons act on that row's entry.
     */
    private class MySimpleAdapter2 extends SimpleAdapter {
        public MySimpleAdapter2(Context context, List<? extends Map<String,?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super may reuse a recycled convertView, so the tags and listeners below are reset on
            // every call to match the current position.
            View view = super.getView(position, convertView, parent);
            Button buttonAdd = (Button)view.findViewById(R.id.btnOK);
            // The position stored in the tag lets onClick find the row's map. For example, a
            // button in the third row has tag 2, and getItemAtPosition(2) returns that row's map.
            buttonAdd.setTag(position);
            buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only loginmain "1", which WelcomActivity sets for the union's Chairman or
                    // Secretary, sends the request. Other users only trigger a redraw.
                    if(MainActivity.loginmain.equals("1")){
                        HashMap<String, Object> map = (HashMap<String, Object>) unlist.getItemAtPosition(Integer.valueOf(v.getTag().toString()));
                        cuid = map.get("listaid").toString();
                        uniondo(cuid,"1");
                    }
                    notifyDataSetChanged();
                }
            });
            Button buttonDelete = (Button)view.findViewById(R.id.btnNO);
            buttonDelete.setTag(position);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(MainActivity.loginmain.equals("1")){
                        HashMap<String, Object> map = (HashMap<String, Object>) unlist.getItemAtPosition(Integer.valueOf(v.getTag().toString()));
                        cuid = map.get("listaid").toString();
                        // Besides the relist that message 2 starts once the reply arrives, a
                        // relist is also started right away here.
                        uniondo(cuid,"2");
                        relist();
                    }
                    notifyDataSetChanged();
                }
            });
            return view;
        }
    }
}
