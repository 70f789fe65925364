/*
 * Shows a ranking screen with a header for one user's rank, count and name, plus a list of ranked
 * entries, both parsed from JSON strings held in static fields of Ranklist3Activity. onResume
 * clears the list and calls relist_g, whose worker thread reads element 5 of urlstring2, fills the
 * three header strings and posts message 2. The handler shows the header and only then calls
 * relist, whose worker thread builds newlist_item from element 5 of urlstring and posts message 1
 * to bind it. The loading dialog is shown at the start of each stage and dismissed when that stage
 * ends or fails.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.xc.xcskin.view.MySimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Ranklist6Activity extends Activity {
    /**
     * Header texts written on the relist_g worker thread before message 2 is sent, and read on the
     * main thread in the handler's what == 2 branch.
     */
    String ranknames,rankmcs,rangkpms;
    ListView ranklist;
    HKDialogLoading mydialog;
    TextView rankname,rangkpm,rankmc;
    /**
     * Row maps built by relist, each keyed by the four names bound in the adapters. A new list
     * replaces it on every relist run, so it stays null until the first run gets past parsing the
     * outer JSON.
     */
    List<HashMap<String, Object>> newlist_item;
    SimpleAdapter mSimpleAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.rankinglist);
        mydialog = new HKDialogLoading(this,R.style.HKDialog);
        ranklist = (ListView)findViewById(R.id.ranklist);
        rankname = (TextView)findViewById(R.id.rankname);
        rangkpm = (TextView)findViewById(R.id.rangkpm);
        rankmc = (TextView)findViewById(R.id.rangkmc);

    }
    @Override
    protected void onResume() {
        try {
            List<HashMap<String, Object>> clist = new ArrayList<HashMap<String, Object>>();
            // The from and to arrays pair up by position: "listjf" goes to R.id.listjf, "mtfcxh"
            // to R.id.mtfcxh, and so on; an empty backing list is bound first so nothing from an
            // earlier visit shows while loading.
            mSimpleAdapter = new MySimpleAdapter(this,//清除mSimpleAdapter的内容
                    clist, R.layout.listitem2,
                    new String[]{"listjf", "listch", "listmc", "mtfcxh"},
                    new int[]{R.id.listjf, R.id.listch, R.id.listmc, R.id.mtfcxh});
            ranklist.setAdapter(mSimpleAdapter);// listview不在显示之前加载的内容
            relist_g();  //listview加载内容
        }catch (Exception x){
            Toast.makeText(this, "网络连接错误", Toast.LENGTH_SHORT).show();
        }
        super.onResume();
    }
    // 创建Handler
    private Handler mHandler = new Handler() {
        // A Handler built with no Looper argument uses the looper of the thread constructing the
        // activity, the main thread, so the worker threads post here to change views.
        @Override
        public void handleMessage(Message msg) {//当有消息发送出来的时候就执行
            // what == 1 binds the finished list; what == 2 fills the header and then starts the
            // list load, so the list is only loaded after relist_g finishes; other values are
            // ignored.
            switch (msg.what) {
                case 1:
                    // The adapter is rebuilt around the current newlist_item rather than updated
                    // in place; any exception is swallowed and the dialog is still dismissed.
                    try {
                        // Now use a SimpleAdapter
                        mSimpleAdapter = new MySimpleAdapter(Ranklist6Activity.this,//显示listview
                                newlist_item, R.layout.listitem2,
                                new String[]{"listjf", "listch", "listmc", "mtfcxh"},
                                new int[]{R.id.listjf, R.id.listch, R.id.listmc, R.id.mtfcxh});
                        ranklist.setAdapter(mSimpleAdapter);
                    } catch (Exception e) {
                    }
                    mydialog.dismiss();
                    break;
                case 2:
                    rangkpm.setText(rangkpms);
                    rankname.setText(ranknames);
                    rankmc.setText(rankmcs);
                    mydialog.dismiss();
                    // This is the only caller of relist, which chains the two loads in a fixed
                    // order.
                    relist();
                    break;
            }
        }
    };

    public void relist_g(){
        mydialog.show();
        Thread thread =new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    String res = Ranklist3Activity.urlstring2;
                    JSONArray nameList = new JSONArray(res);
                    // The data sits at index 5 of the outer array; its "Xser" value is itself JSON
                    // text and is parsed again as an object with MC, GS and PUBNAME.
                    JSONObject temp = (JSONObject)nameList.get(5);
                    String Ranker = temp.getString("Xser");
                    temp = new JSONObject(Ranker);
                    // For an MC of "3" the rank text becomes "第 3 位"; for a GS of "12" the count
                    // text becomes "12 条".
                    rankmcs = "第 "+temp.getString("MC")+" 位";
                    rangkpms = temp.getString("GS")+" 条";
                    ranknames = temp.getString("PUBNAME");
                } catch (Exception e) {
                    e.printStackTrace();
                    rankmcs = "--";
                    ranknames = MainActivity.loginpubname;
                    rangkpms = "0 条";
                    mydialog.dismiss();
                }
                Message message = new Message();
                message.what = 2;
                mHandler.sendMessage(message);
            }
        });
        thread.start();
    }
    public void relist() {
        mydialog.show();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String res = Ranklist3Activity.urlstring;
                    JSONArray nameList = new JSONArray(res);
                    // Same index 5 and "Xser" key as relist_g, but read from urlstring and parsed
                    // as an array of one object per ranked entry, kept in array order.
                    JSONObject temp = (JSONObject)nameList.get(5);
                    String Ranker = temp.getString("Xser");
                    JSONArray arr = new JSONArray(Ranker);
                    int datanum = arr.length();
                    newlist_item = new ArrayList<HashMap<String, Object>>();
                    for (int i = 0; i < datanum; i++) {
                        // 创建了行item的容器
                        HashMap<String, Object> newlist_item_map = new HashMap<String, Object>();
                        temp = (JSONObject) arr.get(i);
                        Integer GS = temp.getInt("GS");
                        String PUBNAME = temp.getString("PUBNAME");
                        // INTEGRALNUMBER is read as text and converted, so a non-numeric value
                        // throws NumberFormatException and abandons the whole list through the
                        // catch below.
                        Integer INTEGRALNUMBER = Integer.valueOf(temp.getString("INTEGRALNUMBER"));
                        newlist_item_map.put("listjf", GS+"条");
                        // The title comes from half-open ranges tested in order. Values below
                        // 1000, negatives included, keep this default and 10000 or more get the
                        // last tier. For example, 4500 fails the first two tests and matches 3000
                        // <= x < 5000.
                        String chenghaotxt = "谜友";
                        if (INTEGRALNUMBER >= 1000 && INTEGRALNUMBER < 2000) {
                            chenghaotxt = "初级谜手";
                        }else if (INTEGRALNUMBER >= 2000 && INTEGRALNUMBER < 3000) {
                            chenghaotxt = "中级谜手";
                        }else if (INTEGRALNUMBER >= 3000 && INTEGRALNUMBER < 5000) {
                            chenghaotxt = "高级谜手";
                        }else if (INTEGRALNUMBER >= 5000 && INTEGRALNUMBER < 6000) {
                            chenghaotxt = "特级谜手";
                        }else if (INTEGRALNUMBER >= 6000 && INTEGRALNUMBER < 7000) {
                            chenghaotxt = "初级谜师";
                        }else if (INTEGRALNUMBER >= 7000 && INTEGRALNUMBER < 8000) {
                            chenghaotxt = "中级谜师";
                        }else if (INTEGRALNUMBER >= 8000 && INTEGRALNUMBER < 10000) {
                            chenghaotxt = "高级谜师";
                        }else if (INTEGRALNUMBER >= 10000) {
                            chenghaotxt = "特级谜师";
                        }
                        newlist_item_map.put("listch", chenghaotxt);
                        newlist_item_map.put("listmc", PUBNAME);
                        // Row position picks the badge: i = 0 to 9 give bt1 to bt10, and any row
                        // from i = 10 on falls to default and reuses bt1, so the eleventh row
                        // shows the first row's icon.
                        switch (i){
                            case 0:
                                newlist_item_map.put("mtfcxh", R.mipmap.bt1);
                                break;
                            case 1:
                                newlist_item_map.put("mtfcxh", R.mipmap.bt2);
                                break;
                            case 2:
                                newlist_item_map.put("mtfcxh", R.mipmap.bt3);
                                break;
                            case 3:
                                newlist_item_map.put("mtfcxh", R.mipmap.bt4);
                                break;
                            case 4:
                                newlist_item_map.put("mtfcxh", R.mipmap.bt5);
                                break;
                            case 5:
                                newlist_item_map.put("mtfcxh", R.mipmap.bt6);
                                break;
                            case 6:
                                newlist_item_map.put("mtfcxh", R.mipmap.bt7);
                                break;
                            case 7:
                                newlist_item_map.put("mtfcxh", R.mipmap.bt8);
                                break;
                            case 8:
                                newlist_item_map.put("mtfcxh", R.mipmap.bt9);
                                break;
                            case 9:
                                newlist_item_map.put("mtfcxh", R.mipmap.bt10);
                                break;
                            default:
                                newlist_item_map.put("mtfcxh", R.mipmap.bt1);
                                break;
                        }
                        // 把这个绑定item数据的HashMap放入最外层的newlist_item中
                        newlist_item.add(newlist_item_map);
                    }
                    // Sent only after every entry parsed, so one bad entry discards the whole
                    // list.
                    Message message = new Message();
                    message.what = 1;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure no message is sent, so the empty adapter from onResume stays
                    // bound. The clear is wrapped because newlist_item is still null if the first
                    // run fails before the list is created.
                    try {
                        newlist_item.clear();
                    } catch (Exception x) {
                    }
                    mydialog.dismiss();
                }
            }
        });
        thread.start();
    }
    /**
     * Performs a blocking HTTP GET and returns the body only for status 200; any other status or
     * any exception gives an empty string.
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
            // Each call creates its own client, so its connection manager is shut down here after
            // the body is read.
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }
}
