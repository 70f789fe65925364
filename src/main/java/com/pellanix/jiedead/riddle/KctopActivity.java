/*
 * Shows a ranking screen with the signed-in user's own count and place in a header and a ranked
 * list from the server below it. Each onStart runs a background fetch of the user's own entry
 * (tag=0), and the result reaches the main-thread Handler as message 2. That handler fills the
 * header and only then calls relist() to fetch the list (tag=1), whose result comes back as
 * message 1 and is bound to the ListView. Worker threads hand results over through the fields pm,
 * selfmcs and newlist_item, which the Handler reads once the matching message arrives.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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
import org.json.JSONException;
import org.json.JSONObject;

public class KctopActivity extends Activity {
    ImageButton dhlttopback;
    ListView dhlttoplist;
    SimpleAdapter mSimpleAdapter;
    HKDialogLoading mydialog;
    /**
     * Built on a worker thread by relist() and read by the Handler when message 1 arrives. Each
     * relist() call replaces it with a new list rather than appending to it.
     */
    List<HashMap<String, Object>> newlist_item;
    String tid;
    TextView selfname;
    TextView selfmc;
    TextView selfrankw;
    /**
     * pm and selfmcs hold the header texts that getself() builds on its worker thread, until the
     * Handler shows them on message 2.
     */
    String pm;
    String selfmcs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.dhlttop10);
        mydialog = new HKDialogLoading(this, R.style.HKDialog);
        dhlttoplist = (ListView)findViewById(R.id.dhlttoplist);
        dhlttopback = (ImageButton)findViewById(R.id.dhlttopback);
        selfname = (TextView)findViewById(R.id.selfname);
        selfname.setText(MainActivity.loginpubname);
        selfrankw = (TextView)findViewById(R.id.selfrankw);
        selfmc = (TextView)findViewById(R.id.selfmc);
        dhlttopback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Fetching in onStart rather than onCreate refreshes the header and the list each time the
     * screen becomes visible again, such as after returning from another activity.
     */
    protected void onStart() {
        getself();
        super.onStart();
    }
    /**
     * Reads the user's own entry as a JSON object with GS and MC fields. For example, GS 12 and MC
     * "3" give pm "12 条" and selfmcs "第 3 位".
     */
    public void getself()
    {
        mydialog.show();
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String resmes = "http://"+MainActivity.mainurl+"/api/getRiddleKcResult.aspx?tag=0&id="+MainActivity.loginuid;
                    String res = connServerForResult(resmes);
                    // An empty reply from connServerForResult (non-200 status or network error)
                    // makes this constructor throw JSONException, so the catch branch supplies "0
                    // 条" and "--" instead.
                    JSONObject temp  =  new JSONObject(res);
                    Integer pmi = temp.getInt("GS");
                    pm = pmi.toString()+" 条";
                    selfmcs = "第 "+temp.getString("MC")+" 位";

                } catch (JSONException e) {
                    pm = "0 条";
                    selfmcs = "--";
                    e.printStackTrace();
                    mydialog.dismiss();
                }
                // This message is sent after both the success path and the JSONException path, so
                // the header is still filled and relist() still runs when parsing fails.
                Message message = new Message();
                message.what = 2;
                mHandler.sendMessage(message);
            }
        });
        thread.start();
    }
    /**
     * Fetches the ranking as a JSON array of objects with PUBNAME and GS, and turns each object
     * into a row map keyed by the adapter's column names. The whole list is built before message 1
     * is sent, so the Handler receives it fully filled.
     */
    public void relist()
    {
        mydialog.show();
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String resmes = "http://"+MainActivity.mainurl+"/api/getRiddleKcResult.aspx?tag=1&id="+MainActivity.loginuid;
                    String res = connServerForResult(resmes);
                    JSONArray arr = new JSONArray(res);
                    int datanum = arr.length();
                    newlist_item = new ArrayList<HashMap<String, Object>>();
                    for (int i = 0; i < datanum; i++)
                    {
                        HashMap<String, Object> newlist_item_map = new HashMap<String, Object>();
                        JSONObject temp  =  (JSONObject)arr.get(i);
                        String PUBNAME = temp.getString("PUBNAME");
                        String GST = temp.getString("GS")+" 条";

                        newlist_item_map.put("dhlttopjf", GST);
                        newlist_item_map.put("dhlttopmc", PUBNAME);
                        // The array position picks the rank badge: index 0 gets bt1 and index 9
                        // gets bt10. Any later entry, such as index 10, falls to the default and
                        // reuses bt1.
                        switch (i)
                        {
                            case 0: {
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt1);
                                break;
                            }
                            case 1: {
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt2);
                                break;
                            }
                            case 2: {
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt3);
                                break;
                            }
                            case 3: {
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt4);
                                break;
                            }
                            case 4: {
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt5);
                                break;
                            }
                            case 5: {
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt6);
                                break;
                            }
                            case 6: {
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt7);
                                break;
                            }
                            case 7: {
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt8);
                                break;
                            }
                            case 8: {
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt9);
                                break;
                            }
                            case 9: {
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt10);
                                break;
                            }
                            default: {
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt1);
                            }
                        }
                        newlist_item.add(newlist_item_map);
                    }
                    Message message = new Message();
                    message.what = 1;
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
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the main thread. The view updates below therefore run on the UI thread even though the
     * messages come from worker threads.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1)
            {
                try {
                    // Keys and view ids pair by position: the count text goes to R.id.dhlttopjf,
                    // the name to R.id.dhlttopmc and the badge resource id to R.id.dhlttopxh.
                    mSimpleAdapter = new MySimpleAdapter(KctopActivity.this, newlist_item,
                            R.layout.listitem9,
                            new String[] {"dhlttopjf","dhlttopmc","dhlttopxh"},
                            new int[] {R.id.dhlttopjf, R.id.dhlttopmc, R.id.dhlttopxh});
                    dhlttoplist.setAdapter(mSimpleAdapter);
                }
                catch (Exception e)
                {}
                mydialog.dismiss();
            }
            if(msg.what==2)
            {
                selfname.setText(MainActivity.loginpubname);
                selfmc.setText(selfmcs);
                selfrankw.setText(pm);
                mydialog.dismiss();
                // Chaining relist() here orders the two requests, so the list fetch starts only
                // after the header fetch has finished.
                relist();
            }
        }
    };
    /**
     * Performs a blocking GET, and in this class it is called only from worker threads. It returns
     * the response body for status 200 and an empty string for any other status or any exception,
     * so callers detect failure through JSON parsing.
     */
    private String connServerForResult(String strUrl) {
        HttpGet httpRequest = new HttpGet(strUrl);
        String strResult = "";
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                strResult = EntityUtils.toString(httpResponse.getEntity());
            }
            // A new DefaultHttpClient is created for every request, so shutting down its
            // connection manager here releases that client's connections.
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }

}
