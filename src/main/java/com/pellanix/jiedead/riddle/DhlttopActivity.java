/*
 * Shows the challenge leaderboard of teams with their points and a position badge. onCreate shows
 * MainActivity.loginpubname. Each onStart calls relist, which fetches getchallrank for the current
 * challenge on a worker thread. The worker builds one map per team and sends message 0, and the
 * handler binds the list and dismisses the loading dialog.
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

public class DhlttopActivity extends Activity {

    ListView dhlttoplist;
    ImageButton dhlttopback;
    /**
     * Values are Object because the badge is an integer resource id while the points and name are
     * strings.
     */
    List<HashMap<String, Object>> newlist_item;
    SimpleAdapter mSimpleAdapter;
    TextView selfrankw;
    TextView selfname;
    HKDialogLoading mydialog;
    /**
     * Runs on the main thread and acts only on what == 0, which means newlist_item has been
     * rebuilt.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                try {
                    // The keys and ids pair by position: points, team name, then badge. A binding
                    // failure is swallowed and the dialog is still dismissed.
                    mSimpleAdapter = new MySimpleAdapter(DhlttopActivity.this, newlist_item, R.layout.listitem9,
                            new String[]{"dhlttopjf", "dhlttopmc", "dhlttopxh"},
                            new int[]{R.id.dhlttopjf, R.id.dhlttopmc, R.id.dhlttopxh});
                    dhlttoplist.setAdapter(mSimpleAdapter);
                } catch (Exception e) {
                }
                mydialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.dhlttop10);
        mydialog = new HKDialogLoading(this, R.style.HKDialog);
        dhlttoplist = (ListView) findViewById(R.id.dhlttoplist);
        dhlttopback = (ImageButton) findViewById(R.id.dhlttopback);
        selfname = (TextView) findViewById(R.id.selfname);
        selfname.setText(MainActivity.loginpubname);
        selfrankw = (TextView) findViewById(R.id.selfrankw);
        dhlttopback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        // Refetches the ranking every time the screen becomes visible.
        relist();
        super.onStart();
    }

    public void relist() {
        mydialog.show();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The ranking covers the whole challenge (loginchallid), not just the current
                    // user.
                    String resmes = "http://" + MainActivity.mainurl + "/api/getchallrank.aspx?challid=" + MainActivity.loginchallid;
                    String res = connServerForResult(resmes);
                    // Rows keep the server's order, and the array index picks the badge. The
                    // displayed rank is therefore whatever order the server returns.
                    JSONArray arr = new JSONArray(res);
                    int datanum = arr.length();
                    newlist_item = new ArrayList<HashMap<String, Object>>();
                    for (int i = 0; i < datanum; i++) {
                        HashMap<String, Object> newlist_item_map = new HashMap<String, Object>();
                        JSONObject temp = (JSONObject) arr.get(i);
                        String UNIONNAME = temp.getString("UNIONNAME");
                        // Must parse as an integer. "5" becomes 10 and is shown as "10分".
                        Integer AnswerCount = Integer.valueOf(temp.getString("AnswerCount"));
                        AnswerCount = AnswerCount * 2;
                        newlist_item_map.put("dhlttopjf", AnswerCount + "分");
                        newlist_item_map.put("dhlttopmc", UNIONNAME);
                        // Indices 0 to 9 get badges bt1 to bt10. Any later row falls to the
                        // default bt1, so the 12th team (i = 11) shows the same badge as the
                        // first.
                        switch (i) {
                            case 0:
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt1);
                                break;
                            case 1:
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt2);
                                break;
                            case 2:
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt3);
                                break;
                            case 3:
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt4);
                                break;
                            case 4:
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt5);
                                break;
                            case 5:
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt6);
                                break;
                            case 6:
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt7);
                                break;
                            case 7:
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt8);
                                break;
                            case 8:
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt9);
                                break;
                            case 9:
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt10);
                                break;
                            default:
                                newlist_item_map.put("dhlttopxh", R.mipmap.bt1);
                                break;
                        }
                        newlist_item.add(newlist_item_map);
                    }
                    Message message = new Message();
                    message.what = 0;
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
     * Blocking GET, so call it off the main thread. It returns the body only for status 200 and ""
     * otherwise.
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
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }
}
