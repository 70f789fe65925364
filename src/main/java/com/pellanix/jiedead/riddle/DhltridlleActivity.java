/*
 * Shows one riddle passed in through the Intent and submits the typed answer. onStart reads the
 * riddle id, expected answer and three display texts, then getscore fetches the team's score and
 * posts message 0. The submit button compares the answer on the worker thread, reports the result
 * flag to savaanswer and stores the server's "result" in upok before posting message 1. The
 * handler turns the current answer and upok into a code for daanjiaodui, which shows the matching
 * dialog. rw, upok and dhltriddleranktxt are written on worker threads and read in the handler.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DhltridlleActivity extends Activity {

    ImageButton dhltriddleback;
    Button dhltriddletj;
    Button dhltriddlebottom;
    EditText dhltriddleda;
    TextView dhltriddlemm;
    TextView dhltriddlemg;
    TextView dhltriddlemiu;
    HKDialogLoading mydialog;
    /**
     * "1" when the typed text equals ANSWER, otherwise "0". Sent as the res parameter, so the
     * device decides correctness.
     */
    String rw;
    String rid;
    /**
     * Compared with String.equals, so case and spaces count: "abc " does not match "abc".
     */
    String ANSWER;
    /**
     * The server's "result" value, or "0" when its reply could not be parsed. The handler treats
     * "0" as a network error and "-1" as already answered; any other value counts as accepted.
     */
    String upok;
    String upok1;
    /**
     * Scratch value used only to add points to MainActivity.loginINTEGRALNUMBER.
     */
    Integer sint;
    TextView dhltriddlerank;

    /**
     * Built on the worker in getscore and shown by the handler on message 0.
     */
    String dhltriddleranktxt;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                dhltriddlerank.setText(dhltriddleranktxt);
                mydialog.dismiss();
            }
            // Decision table for a submission. Empty text gives code "2". When upok is "0", the
            // code is "-1" whether or not the answer matched. When upok is "-1", the code is "3".
            // Otherwise a match gives "1" and a miss gives "0". For example, a matching answer
            // with upok "1" gives "1".
            if (msg.what == 1) {
                // Re-reads the field after the request returns instead of reusing rw.
                if (dhltriddleda.getText().toString().equals("")) {
                    daanjiaodui("2");
                } else {
                    if (dhltriddleda.getText().toString().equals(ANSWER)) {
                        if (!upok.equals("0")) {
                            if (upok.equals("-1")) {
                                daanjiaodui("3");
                            } else {
                                // loginINTEGRALNUMBER must hold a decimal integer string. A
                                // correct accepted answer adds 2, turning "10" into "12".
                                sint = Integer.parseInt(MainActivity.loginINTEGRALNUMBER);
                                sint = sint + 2;
                                MainActivity.loginINTEGRALNUMBER = String.valueOf(sint);
                                daanjiaodui("1");
                            }
                        } else {
                            daanjiaodui("-1");
                        }
                    } else {
                        if (!upok.equals("0")) {
                            if (upok.equals("-1")) {
                                daanjiaodui("3");
                            } else {
                                daanjiaodui("0");
                            }
                        } else {
                            daanjiaodui("-1");
                        }

                    }
                }
                mydialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);//平移窗口，使输入框不被键盘遮挡
        setContentView(R.layout.dhltriddle);
        init();
    }

    @Override
    protected void onStart() {
        // Runs whenever the activity becomes visible. Returning from DhlttopActivity re-reads the
        // extras, clears the typed answer and refetches the score.
        try {
            Intent intent = getIntent();
            rid = intent.getStringExtra("riddleid");
            ANSWER = intent.getStringExtra("ANSWER");
            dhltriddlemm.setText(intent.getStringExtra("dhltriddlemm"));
            dhltriddlemg.setText(intent.getStringExtra("dhltriddlemg"));
            dhltriddlemiu.setText(intent.getStringExtra("dhltriddlemiu"));
            dhltriddleda.setText("");
            getscore();
        } catch (Exception e) {
            Toast.makeText(this, "网络连接错误", Toast.LENGTH_SHORT).show();
        }
        super.onStart();
    }

    /**
     * Shows the loading dialog and fetches the team's statistics on a worker thread. Either branch
     * sets dhltriddleranktxt and then posts message 0, which also dismisses the dialog.
     */
    public void getscore() {
        mydialog.show();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    String res = "http://" + MainActivity.mainurl + "/api/getchallunion.aspx?challid=" + MainActivity.loginchallid + "&unid=" + MainActivity.loginuuid;
                    String ress = connServerForResult(res);
                    JSONObject temp = new JSONObject(ress);
                    String AnswerCount = temp.getString("AnswerCount");
                    // Two points per counted answer, the same multiplier DhlttopActivity uses;
                    // AnswerCount "7" shows as 14 points.
                    dhltriddleranktxt = "本团队成绩：" + String.valueOf(Integer.valueOf(AnswerCount) * 2) + "分";
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Also reached when connServerForResult returned "", because new
                    // JSONObject("") throws.
                    dhltriddleranktxt = "本团队暂无成绩";
                }
                Message message = new Message();
                message.what = 0;
                mHandler.sendMessage(message);
            }
        });
        thread.start();
    }

    /**
     * Binds the views and click listeners. It must run after setContentView and before onStart,
     * because onStart writes into these views.
     */
    public void init() {
        dhltriddletj = (Button) findViewById(R.id.dhltriddletj);
        dhltriddlebottom = (Button) findViewById(R.id.dhltriddlebottom);
        dhltriddleda = (EditText) findViewById(R.id.dhltriddleda);
        dhltriddlemm = (TextView) findViewById(R.id.dhltriddlemm);
        dhltriddlemg = (TextView) findViewById(R.id.dhltriddlemg);
        dhltriddlemiu = (TextView) findViewById(R.id.dhltriddlemiu);
        dhltriddlerank = (TextView) findViewById(R.id.dhltriddlerank);
        dhltriddleback = (ImageButton) findViewById(R.id.dhltriddleback);
        mydialog = new HKDialogLoading(DhltridlleActivity.this, R.style.HKDialog);
        dhltriddleback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        dhltriddletj.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Empty input is rejected on the main thread, so no request is sent.
                if (dhltriddleda.getText().toString().equals("")) {
                    daanjiaodui("2");
                    return;
                }
                mydialog.show();
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        if (dhltriddleda.getText().toString().equals(ANSWER)) {
                            rw = "1";
                        } else {
                            rw = "0";
                        }
                        try {
                            // tag=1 and the riddle, union and challenge ids travel with the
                            // device-computed res flag.
                            String res = "http://" + MainActivity.mainurl + "/api/savaanswer.aspx?tag=1&uid=" + MainActivity.loginuid + "&unid=" + MainActivity.loginuuid + "&rid=" + rid + "&res=" + rw + "&challid=" + MainActivity.loginchallid;
                            String ress = connServerForResult(res);
                            JSONObject temp = new JSONObject(ress);
                            upok = temp.getString("result");
                            Message message = new Message();
                            message.what = 1;
                            mHandler.sendMessage(message);
                        } catch (JSONException e) {
                            mydialog.dismiss();
                            e.printStackTrace();
                            // Forcing "0" and still posting message 1 makes the handler show the
                            // network-error dialog instead of leaving the loading dialog up.
                            upok = "0";
                            Message message = new Message();
                            message.what = 1;
                            mHandler.sendMessage(message);
                        }
                    }
                });
                thread.start();
            }
        });
        dhltriddlebottom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(DhltridlleActivity.this, DhlttopActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Maps a code to a dialog. "0" (wrong) and "3" (already answered) clear the input, while "2"
     * and "-1" keep it so the user can retry. Unknown codes show nothing. The loading dialog is
     * always dismissed.
     */
    public void daanjiaodui(String re) {
        if (re.equals("0")) {
            new AlertDialog.Builder(this).setTitle("可惜差一点，加油！").setIcon(R.drawable.cuo).show();
            dhltriddleda.setText("");
        }
        if (re.equals("3")) {
            new AlertDialog.Builder(this).setTitle("这题您已经答过了！").setIcon(android.R.drawable.ic_dialog_info).show();
            dhltriddleda.setText("");
        }
        // Only this case closes the activity, when its confirm button is pressed.
        if (re.equals("1")) {
            new AlertDialog.Builder(this).setTitle("恭喜你，答对了！").setIcon(R.drawable.dui).setNegativeButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        }
        if (re.equals("2")) {
            new AlertDialog.Builder(this).setTitle("请输入答案").setIcon(android.R.drawable.ic_dialog_info).show();
        }
        if (re.equals("-1")) {
            new AlertDialog.Builder(this).setTitle("网络异常，请联系管理员").setIcon(R.drawable.err).show();
        }

        mydialog.dismiss();
    }
    /**
     * Same as in DhjlgridActivity: it returns the body for status 200 and "" for any other status
     * or failure.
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
