/*
 * Shows a ranking screen with a header for one user's rank, count and name, plus a list of ranked
 * entries, both parsed from JSON strings held in static fields of Ranklist3Activity. onResume
 * binds an empty list and calls relist_g, whose worker thread reads element 0 of urlstring2 under
 * the "Ranker" key and posts message 2. The handler fills the header and then calls relist, whose
 * worker thread builds newlist_item from the same position in urlstring and posts message 1 to
 * bind it. The header strings and newlist_item are filled on worker threads and only read in the
 * handler.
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

public class RanklistActivity extends Activity {
    /**
     * Header texts set by the relist_g thread, or set to fallbacks when it fails, before message 2
     * is sent.
     */
    String ranknames,rankmcs,rangkpms;
    ListView ranklist;
    HKDialogLoading mydialog;
    TextView rankname,rangkpm,rankmc;
    /**
     * Rows for the list, rebuilt as a new list by each relist run and null before the first one
     * creates it.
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
            // The key array and id array match by index into listitem2, and the empty list hides
            // rows from any earlier visit until the new data arrives.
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
        // Runs on the main thread because the Handler takes the looper of the thread that
        // constructed the activity.
        @Override
        public void handleMessage(Message msg) {//当有消息发送出来的时候就执行
            // Message 2 always comes first, and its branch is what starts relist, which later
            // sends message 1.
            switch (msg.what) {
                case 1:
                    // A fresh adapter wraps newlist_item; any exception while binding is swallowed
                    // and the dialog still closes.
                    try {
                        // Now use a SimpleAdapter
                        mSimpleAdapter = new MySimpleAdapter(RanklistActivity.this,//显示listview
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
                    // relist is only started from here, after the header is shown.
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
                    JSONArray temps = new JSONArray(res);
                    // Index 0 of the outer array holds a "Ranker" value that is JSON text itself,
                    // parsed again as an object with MC, GS and PUBNAME.
                    JSONObject temp1 = (JSONObject)temps.get(0);
                    String Ranker = temp1.getString("Ranker");
                    temp1 = new JSONObject(Ranker);
                    // For MC "1" and GS "5" the texts become "第 1 位" and "5 条".
                    rankmcs = "第 "+temp1.getString("MC")+" 位";
                    rangkpms = temp1.getString("GS")+" 条";
                    ranknames = temp1.getString("PUBNAME");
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
                    // The same "Ranker" key is read from urlstring, but here it is parsed as an
                    // array of entry objects.
                    JSONObject temp = (JSONObject)nameList.get(0);
                    String Ranker = temp.getString("Ranker");
                    JSONArray arr = new JSONArray(Ranker);
                    int datanum = arr.length();
                    newlist_item = new ArrayList<HashMap<String, Object>>();
                    for (int i = 0; i < datanum; i++) {
                        // 创建了行item的容器
                        HashMap<String, Object> newlist_item_map = new HashMap<String, Object>();
                        temp = (JSONObject) arr.get(i);
                        Integer GS = temp.getInt("GS");
                        String PUBNAME = temp.getString("PUBNAME");
                        // A non-numeric INTEGRALNUMBER throws during conversion and sends the
                        // whole load to the catch below.
                        Integer INTEGRALNUMBER = Integer.valueOf(temp.getString("INTEGRALNUMBER"));
                        // The count text is prefixed here, so a GS of 8 shows as "创作谜语：8条".
                        newlist_item_map.put("listjf", "创作谜语："+GS+"条");
                        // The tiers are tested in ascending order with exclusive upper bounds. For
                        // example, 6000 fails the first four tests and matches 6000 <= x < 7000,
                        // while anything under 1000 keeps this default.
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
                        // Rows 0 to 9 get badges bt1 to bt10 by position; rows from index 10 on
                        // reuse bt1.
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
                    // Reached only if every entry parsed, so a single bad entry leaves no list
                    // message at all.
                    Message message = new Message();
                    message.what = 1;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The clear is wrapped since newlist_item is null when the first run fails
                    // before creating it; with no message sent, the empty adapter from onResume
                    // stays in place.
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
     * Performs a blocking HTTP GET and returns the response body for status 200; any other status
     * or an exception returns an empty string.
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
            // Shuts down the connection manager of the client created for this call.
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }
}
