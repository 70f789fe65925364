/*
 * Shows the signed-in user's conversion records as a list. Each time the activity starts, relist
 * shows a loading dialog and starts a worker thread. That thread fetches getAllConvert for
 * MainActivity.loginuid, parses the JSON array into newlist_item and sends message 1. The handler
 * then binds the rows on the main thread and dismisses the dialog. The back button finishes the
 * activity, and the other button opens ScoretotiggerActivity.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
import org.json.JSONException;
import org.json.JSONObject;

public class DhjlgridActivity extends Activity {

    ListView dhjlgrid;
    ImageButton dhjlback;
    Button dhjlbtn;
    /**
     * Written only by the worker thread in relist and read by the handler after message 1 arrives.
     * Each refresh replaces the whole list, so the handler never sees a half-built one.
     */
    List<HashMap<String, String>> newlist_item;
    SimpleAdapter mSimpleAdapter;
    HKDialogLoading mydialog;
    /**
     * Created during activity construction, so it runs on the main thread. View changes requested
     * by the worker happen here. Only what == 1 is handled.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    // The key and id arrays pair up by position, so CREATEDATA fills
                    // R.id.CREATEDATA and so on. A failure while binding is swallowed, and the
                    // dialog below is still dismissed.
                    mSimpleAdapter = new MySimpleAdapter(DhjlgridActivity.this, newlist_item, R.layout.griditem,
                            new String[]{"CREATEDATA", "INTEGRALNUMBER", "TIGERNUMBER"},
                            new int[]{R.id.CREATEDATA, R.id.INTEGRALNUMBER, R.id.TIGERNUMBER});
                    dhjlgrid.setAdapter(mSimpleAdapter);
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
        setContentView(R.layout.dhjltable);
        dhjlback = (ImageButton) findViewById(R.id.dhjlback);
        dhjlgrid = (ListView) findViewById(R.id.dhjlgrid);
        dhjlbtn = (Button) findViewById(R.id.dhjlbtn);
        mydialog = new HKDialogLoading(DhjlgridActivity.this, R.style.HKDialog);
        dhjlback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        dhjlbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(DhjlgridActivity.this, ScoretotiggerActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        // relist only starts a thread, so network and parse failures happen later on the worker
        // and never reach this catch. onStart also runs when returning from ScoretotiggerActivity,
        // so the list is refetched then.
        try {
            relist();
        } catch (Exception e) {
            Toast.makeText(this, "网络连接错误", Toast.LENGTH_SHORT).show();
        }
        super.onStart();
    }

    public void relist() {
        // Dismissed either by the handler on success or by the catch on the worker.
        mydialog.show();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    String resmes = "http://" + MainActivity.mainurl + "/api/getAllConvert.aspx?uid=" + MainActivity.loginuid;
                    // Gets "" on a non-200 status or a request failure. new JSONArray("") then
                    // throws, so those cases end in the catch below and the list stays unchanged.
                    String res = connServerForResult(resmes);
                    JSONArray arr = new JSONArray(res);
                    int datanum = arr.length();
                    newlist_item = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < datanum; i++) {
                        HashMap<String, String> newlist_item_map = new HashMap<String, String>();
                        // Every element must be an object holding all three keys. A missing key
                        // makes getString throw and abandons the whole refresh.
                        JSONObject temp = (JSONObject) arr.get(i);
                        String CREATEDATA = temp.getString("CREATEDATA");
                        String INTEGRALNUMBER = temp.getString("INTEGRALNUMBER");
                        String TIGERNUMBER = temp.getString("TIGERNUMBER");
                        newlist_item_map.put("CREATEDATA", CREATEDATA);
                        newlist_item_map.put("INTEGRALNUMBER", INTEGRALNUMBER);
                        newlist_item_map.put("TIGERNUMBER", TIGERNUMBER);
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
     * Runs a blocking GET with a new DefaultHttpClient, so it must be called off the main thread.
     * It returns the body only for status 200 and "" otherwise. Exceptions are printed and also
     * yield "".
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
            // Reached only when execute did not throw.
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }
}
