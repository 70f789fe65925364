/*
 * Lists the entries for the item named by the launching intent's "id" extra and marks which ones
 * the current user has already scored. On every start, relist fetches the entries on a worker
 * thread, builds one row map per entry and posts message 1. The handler then binds the rows
 * through MySimpleAdapter2 and closes the loading dialog. Unscored rows show an arrow button whose
 * click opens YhmppingfengActivity with that row's id, riddle text and author text. Scored rows
 * show their score instead.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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

public class YhmplistActivity extends Activity {
    ListView yhmplistlist;
    ImageButton yhmplistback;
    TextView yhmplisttitle;
    HKDialogLoading mydialog;
    /**
     * Row maps keyed yhmplistnum, yhmplistmm, yhmplistmg, yhmplistid, yhmplistscore and
     * yhmplistpfid; the adapter and the row click read values back by these keys.
     */
    List<HashMap<String, Object>> newlist_item;
    SimpleAdapter mSimpleAdapter;
    /**
     * Id of the row whose button was clicked last, set just before uniondo is called.
     */
    String cuid;
    /**
     * Created on the main thread as a field initializer, so the handler can touch views safely
     * from posted messages.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    // The from and to arrays pair each map key with the view of the same id, so
                    // the hidden yhmplistpfid text becomes the value that getView tests.
                    mSimpleAdapter = new MySimpleAdapter2(YhmplistActivity.this
                            , newlist_item,
                            R.layout.listitem10,
                            new String[]{"yhmplistnum", "yhmplistmm", "yhmplistmg", "yhmplistid", "yhmplistscore", "yhmplistpfid"},
                            new int[]{R.id.yhmplistnum, R.id.yhmplistmm, R.id.yhmplistmg, R.id.yhmplistid, R.id.yhmplistscore, R.id.yhmplistpfid}
                    );
                    yhmplistlist.setAdapter(mSimpleAdapter);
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
        setContentView(R.layout.yhmplist);

        mydialog = new HKDialogLoading(this, R.style.HKDialog);

        yhmplistlist = (ListView) findViewById(R.id.yhmplistlist);
        yhmplistback = (ImageButton) findViewById(R.id.yhmplistback);
        yhmplisttitle = (TextView) findViewById(R.id.yhmplisttitle);
        yhmplisttitle.setText("当前入围谜面");
        yhmplistback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Runs on each start, so coming back from the scoring screen reloads the list from the server.
     */
    protected void onStart() {
        try {
            relist();
        } catch (Exception e) {
        }
        super.onStart();
    }

    public void relist() {
        mydialog.show();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The extra is read on the worker thread. If it is missing, aid is null and goes
                // into the URL as the text "null".
                Intent intent = getIntent();
                String aid = intent.getStringExtra("id");

                try {

                    String resmes = "http://" + MainActivity.mainurl + "/api/v3_CommentInfo2.aspx?id=" + aid + "&uid=" + MainActivity.loginuid;
                    String res = connServerForResult(resmes);

                    JSONArray arr = new JSONArray(res);
                    int i;
                    int datanum = arr.length();
                    newlist_item = new ArrayList<HashMap<String, Object>>();

                    JSONObject temp;
                    String cid, AUTHOR, RIDDLE, COMMENTSCORE;
                    for (i = 0; i < datanum; i++) {
                        HashMap<String, Object> newlist_item_map = new HashMap<String, Object>();
                        temp = (JSONObject) arr.get(i);
                        cid = temp.getString("ID");
                        AUTHOR = temp.getString("AUTHOR");
                        RIDDLE = temp.getString("RIDDLE");
                        COMMENTSCORE = temp.getString("COMMENTSCORE");

                        String UserInfo = temp.getString("UserInfo");
                        String pfid;
                        // UserInfo is either the text "0" or a nested JSON object string whose ID
                        // becomes pfid. A pfid of "0" marks the row as not yet scored, and getView
                        // uses that to show the button.
                        if (!UserInfo.equals("0")) {
                            JSONObject temp_t = new JSONObject(UserInfo);
                            pfid = temp_t.getString("ID");
                        } else pfid = "0";

                        // Rows are numbered from 1, so the third entry (i = 2) gets "3、".
                        newlist_item_map.put("yhmplistnum", String.valueOf(i + 1) + "、");
                        newlist_item_map.put("yhmplistmm", "谜面：" + RIDDLE);
                        newlist_item_map.put("yhmplistmg", "作者：" + AUTHOR);
                        newlist_item_map.put("yhmplistid", cid);
                        newlist_item_map.put("yhmplistscore", COMMENTSCORE + "分");
                        newlist_item_map.put("yhmplistpfid", pfid);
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
     * Passes the row's id, riddle text, author text and tag as extras to the scoring screen; the
     * row button passes tag "1".
     */
    public void uniondo(final String unid, final String tag, final String mm, final String mg) {
        Intent intent = new Intent(this, YhmppingfengActivity.class);
        intent.putExtra("yhmplistid", unid);
        intent.putExtra("yhmplistmm", mm);
        intent.putExtra("yhmplistmg", mg);
        intent.putExtra("tag", tag);
        startActivity(intent);
    }

    /**
     * Blocking GET that returns the body only for status 200 and the empty string otherwise,
     * including on exceptions; the caller runs it on a worker thread.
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

    /**
     * Adds per-row logic on top of SimpleAdapter's binding: it switches between showing the button
     * and the score, and wires the click that starts scoring.
     */
    private class MySimpleAdapter2 extends SimpleAdapter {
        public MySimpleAdapter2(Context context, List<? extends Map<String, ?>> data,
                                int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup paretn) {
            // super.getView must run first, because it binds the map values into the row's text
            // views and the check below reads the bound yhmplistpfid text. Rows are recycled, so
            // both branches set both visibilities explicitly.
            View view = super.getView(position, convertView, paretn);
            ImageView buttonAdd = (ImageView) view.findViewById(R.id.yhmplistjiantou);
            TextView yhmplistscore = (TextView) view.findViewById(R.id.yhmplistscore);
            TextView yhmplistpfid = (TextView) view.findViewById(R.id.yhmplistpfid);

            //判断是否已经评分，已经评分则显示评分值和隐藏更多按钮
            if (yhmplistpfid.getText().toString().equals("0")) {
                buttonAdd.setVisibility(View.VISIBLE);
                yhmplistscore.setVisibility(View.GONE);
            } else {
                buttonAdd.setVisibility(View.GONE);
                yhmplistscore.setVisibility(View.VISIBLE);
            }

            // The click reads the row position back from this tag. Tag and listener are reset on
            // every getView call, so a recycled view refers to its current row.
            buttonAdd.setTag(position);
            buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getItemAtPosition returns that row's map from newlist_item, and the id,
                    // riddle and author text are read from it by key.
                    HashMap<String, Object> map = (HashMap<String, Object>) yhmplistlist.getItemAtPosition(Integer.valueOf(v.getTag().toString()));
                    cuid = map.get("yhmplistid").toString();
                    String mm = map.get("yhmplistmm").toString();
                    String mg = map.get("yhmplistmg").toString();
                    uniondo(cuid, "1", mm, mg);
                    MySimpleAdapter2.this.notifyDataSetChanged();
                }
            });
            return view;
        }
    }
}
