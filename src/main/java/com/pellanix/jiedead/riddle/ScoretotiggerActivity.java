/*
 * Exchanges score points for tigers. The screen starts from the totals cached in MainActivity. On
 * the exchange button a worker thread sends the typed amount and the uid to the scoreToTiger
 * endpoint and keeps the JSON "result" in upok; on success it also keeps the new totals in jifen
 * and laohu. It then posts what 1 to mHandler. On the main thread mHandler writes successful
 * totals back to MainActivity and to the labels, and picks the dialog through daanjiaodui.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分兑换老虎（100积分兑换1只老虎）
 */
public class ScoretotiggerActivity extends Activity {

    ImageButton tiggerback;
    TextView scorenum, tiggernum;
    EditText numberinput;
    Button duihuanbtn;
    HKDialogLoading mydialog;
    /**
     * upok is the server result. jifen and laohu are the remaining score and tiger count, filled
     * only when the result is a success value. All three are written by the worker and read by
     * mHandler.
     */
    String upok, jifen, laohu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.tiggerscore);
        mydialog = new HKDialogLoading(ScoretotiggerActivity.this, R.style.HKDialog);
        tiggerback = (ImageButton) findViewById(R.id.tiggerback);
        scorenum = (TextView) findViewById(R.id.scorenum);
        tiggernum = (TextView) findViewById(R.id.tiggernum);
        numberinput = (EditText) findViewById(R.id.numberinput);
        duihuanbtn = (Button) findViewById(R.id.duihuanbtn);
        // The labels start from the cached totals and change only after a successful exchange.
        scorenum.setText(MainActivity.loginINTEGRALNUMBER);
        tiggernum.setText(MainActivity.loginTIGERNUMBER);

        tiggerback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        duihuanbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mydialog.show();
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            String urldo = "http://" + MainActivity.mainurl + "/api/scoreToTiger.aspx?uid=" + MainActivity.loginuid
                                    + "&num=" + Uri.encode(numberinput.getText().toString());
                            String res = connServerForResult(urldo);
                            JSONObject temp = new JSONObject(res);
                            upok = temp.getString("result");
                            // 兑换成功时返回剩余积分和现有老虎数
                            if (!upok.equals("-1") && !upok.equals("0") && !upok.equals("ERROR")) {
                                // If a success reply lacks either count field, getString throws
                                // JSONException and the catch dismisses the loading dialog without
                                // any message.
                                jifen = temp.getString("INTEGRALNUMBER");
                                laohu = temp.getString("TIGERNUMBER");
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
        });
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // "-1" means not enough points, "0" or "ERROR" means a network problem, and
                // anything else is success. These failure values must match the check in the
                // worker; otherwise a reply taken as success here would show jifen and laohu
                // values that were never set for it.
                if (upok.equals("-1")) {
                    daanjiaodui("-1");
                } else if (upok.equals("0") || upok.equals("ERROR")) {
                    daanjiaodui("-2");
                } else {
                    // Writing back to MainActivity's statics keeps other screens that read them in
                    // step with this exchange.
                    MainActivity.loginINTEGRALNUMBER = jifen;
                    MainActivity.loginTIGERNUMBER = laohu;
                    scorenum.setText(jifen);
                    tiggernum.setText(laohu);
                    daanjiaodui("0");
                }
                mydialog.dismiss();
            }
        }
    };

    /**
     * re "0", "-1" and "-2" select success, not enough points, and network error. None of these
     * dialogs closes the screen, so another exchange can follow.
     */
    public void daanjiaodui(String re) {
        if (re.equals("0")) {
            new AlertDialog.Builder(this).setTitle("兑换成功")
                    .setIcon(android.R.drawable.ic_dialog_info).show();
        }
        if (re.equals("-1")) {
            new AlertDialog.Builder(this).setTitle("积分不足，无法兑换")
                    .setIcon(R.drawable.err).show();
        }
        if (re.equals("-2")) {
            new AlertDialog.Builder(this).setTitle("网络异常，请联系管理员")
                    .setIcon(R.drawable.err).show();
        }
    }

    /**
     * Same blocking GET as in the other screens: it returns the body for status 200 and ""
     * otherwise, so a failed request shows up as a JSONException in the caller.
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
