/*
 * Lets the user compose a riddle and submit it to the server, either as plain text or with an
 * image. init wires the widgets: the radio buttons set type, and the category button and the image
 * view launch child activities whose answers arrive in onActivityResult. The submit button builds
 * a query URL on a worker thread, sends it by GET or by multipart upload, stores the server's
 * answer in upok and posts message 1. mHandler then reads upok on the main thread and calls
 * daanjiaodui to show the outcome. onResume reads the launching intent's extras to decide whether
 * the back button shows and whether to ask the user for ctype.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.xc.xcskin.view.HttpMultipartPost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateActivity extends Activity {
    Button btnclick,edtfl;
    RadioButton rbttxt,rbtimg;
    ImageView btnimgup;
    EditText edtmm,edtmg,edtmu,edtbzda,edtzj;
    /**
     * type is "0" for a text riddle and "1" for an image riddle. ctype is "1" or "0", as picked in
     * the daanjiaodui("1") dialog. back is "1" only between a category pick and the next onResume.
     * upok carries the server result from the worker thread to mHandler.
     */
    String upok,type,filepath,ctype,ctypeget,back;
    HKDialogLoading mydialog;
    ImageButton createback;
    /**
     * Counts back presses within a two-second window: onBackPressed sets it to 1 and a timer
     * thread puts it back to 0.
     */
    private int mBackKeyPressedTimes = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.createriddle);
        init();
    }

    public void init() {
        mydialog=new HKDialogLoading(this, R.style.HKDialog);
        // Defaults: ctype "1", a text riddle, and no pending category pick.
        ctype="1";
        type="0";
        back="0";
        ctypeget="";
        rbttxt=((RadioButton) findViewById(R.id.rbttxt));
        rbtimg=((RadioButton) findViewById(R.id.rbtimg));
        edtfl=(Button)findViewById(R.id.edtfl);
        btnclick=(Button)findViewById(R.id.btnclick);
        btnimgup=(ImageView)findViewById(R.id.btnimgup);
        edtmm=(EditText)findViewById(R.id.edtmm);
        edtmg=(EditText)findViewById(R.id.edtmg);
        edtmu=(EditText)findViewById(R.id.edtmu);
        edtbzda=(EditText)findViewById(R.id.edtbzda);
        createback=(ImageButton)findViewById(R.id.createback);
        edtzj=(EditText)findViewById(R.id.edtzj);
        createback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateActivity.this.finish();
            }
        });
        // Each radio handler clears the other button by hand and swaps which input is visible.
        // type later decides whether the image at filepath is uploaded.
        rbttxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                edtmm.setVisibility(View.VISIBLE);
                btnimgup.setVisibility(View.INVISIBLE);
                rbtimg.setChecked(false);
                rbttxt.setChecked(true);
                type="0";
            }
        });
        rbtimg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                edtmm.setVisibility(View.INVISIBLE);
                btnimgup.setVisibility(View.VISIBLE);
                rbtimg.setChecked(true);
                rbttxt.setChecked(false);
                type="1";
            }
        });
        edtfl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(CreateActivity.this, CjmyflfoActivity.class);
                // Request code 1 pairs with the resultCode 101 check in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });
        btnimgup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 2; the picked content URI comes back in onActivityResult.
                startActivityForResult(intent, 2);
            }
        });
        btnclick.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // The loading dialog stays up until mHandler handles message 1 or an exception
                // branch dismisses it.
                mydialog.show();
                Thread thread=new Thread(new Runnable() {
                    public void run() {
                        try{
                            String chall="";
                            // When ctype is "0" the login challenge id and user id are appended;
                            // otherwise chall stays empty and adds nothing to the URL.
                            if(ctype.equals("0")){
                                chall="&challid="+MainActivity.loginchallid+"&unid="+MainActivity.loginuuid;
                            }
                            // Each free-text field is URL-encoded as UTF-8, so a space becomes "+"
                            // and non-ASCII text becomes %XX bytes. type, ctype and uid go in as
                            // they are.
                            String urldo="http://"+MainActivity.mainurl+"/api/addriddle.aspx?riddle="+
                                    URLEncoder.encode(edtmm.getText().toString(), "UTF-8")
                                    +"&mige="+
                                    URLEncoder.encode(edtmg.getText().toString(), "UTF-8")
                                    +"&mystry="+
                                    URLEncoder.encode(edtmu.getText().toString(), "UTF-8")
                                    +"&type="+type
                                    +"&answer="+
                                    URLEncoder.encode(edtbzda.getText().toString(), "UTF-8")
                                    +"&note="+
                                    URLEncoder.encode(edtzj.getText().toString(), "UTF-8")
                                    +"&ctype="+ctype
                                    +"&uid="+MainActivity.loginuid+"&method="+URLEncoder.encode(edtfl.getText().toString(), "UTF-8")
                                    +""+chall
                                    ;
                            String res;
                            // Image riddles post the file at filepath to the same query URL. get()
                            // waits on this worker thread for the upload's result, which is why
                            // the interrupted and execution catches exist.
                            if(type.equals("1")){
                                HttpMultipartPost fileurl=new HttpMultipartPost(CreateActivity.this,urldo,filepath);
                                res=fileurl.execute().get();
                            }
                            else{
                                res=connServerForResult(urldo);
                            }
                            // The reply must be a JSON object with a "result" string. An empty
                            // reply from connServerForResult, for example after a non-200 status,
                            // fails here and falls into the JSONException branch.
                            JSONObject temp=new JSONObject(res);
                            upok=temp.getString("result");
                            Message message=new Message();
                            message.what=1;
                            mHandler.sendMessage(message);
                        }catch(JSONException e) {
                            e.printStackTrace();
                            mydialog.dismiss();
                            // Treating a parse failure as "0" makes mHandler show the network
                            // error dialog.
                            upok="0";
                            mHandler.sendEmptyMessage(1);
                        }catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            mydialog.dismiss();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            mydialog.dismiss();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            mydialog.dismiss();
                        }
                    }

                });
                thread.start();
            }
        });
    }

    @Override
    protected void onResume() {
        // getStringExtra returns null when an extra is absent. A missing "back" extra makes
        // back.equals throw, and the catch then hides the back button and sets ctypeget to "-99".
        try{
            Intent intent = getIntent();
            String back=intent.getStringExtra("back");
            ctypeget=intent.getStringExtra("ctype");
            if(back.equals("1")){
                createback.setVisibility(View.VISIBLE);
            }
            else{
                createback.setVisibility(View.GONE);
            }
        }catch (Exception e){
            createback.setVisibility(View.GONE);
            ctypeget="-99";
        }
        // The back tested here is the field, not the local above, so the choice dialog is skipped
        // right after returning from the category picker. It appears only when no ctype extra was
        // given, loginuuid and loginchallid are both not "0", and loginchallunid equals loginuuid.
        if(  ( ctypeget.equals("-99")|| ctypeget.equals("") ) && !MainActivity.loginuuid.equals("0") && !MainActivity.loginchallid.equals("0") && MainActivity.loginchallunid.equals(MainActivity.loginuuid) && back.equals("0") ){
            daanjiaodui("1");
        }
        if(ctypeget.equals("0")){
            ctype="0";
        }
        // Reset so that a later resume can prompt again.
        back="0";
        super.onResume();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent resultfl) {
        // The category picker answers with resultCode 101 and the chosen name under "fenlei".
        // Setting back to "1" suppresses the ctype prompt in the onResume that follows.
        if (requestCode == 1 && resultCode == 101) {
            String result = resultfl.getStringExtra("fenlei");
            edtfl.setText(result);
            back="1";
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            Uri uri = resultfl.getData();
            Log.e("uri", uri.toString());
            // The DATA column is queried to get a file path for the multipart upload.
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            filepath = cursor.getString(column_index);
            ContentResolver cr = this.getContentResolver();
            try {
                InputStream in = cr.openInputStream(uri);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The bitmap is recompressed as JPEG at quality 50.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                baos.flush();
                baos.close();
                if (filepath == null) {// 文档选择器不给文件路径，上传压缩后的图片
                    File file = new File(getCacheDir(), "upload.jpg");
                    FileOutputStream out = new FileOutputStream(file);
                    baos.writeTo(out);
                    out.close();
                    filepath = file.getPath();
                }
                // Shows the decoded image as a preview in the same view the user tapped.
                btnimgup.setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                Log.e("Exception", e.getMessage(), e);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, resultfl);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                // "0" or "ERROR" from the server, or the "0" set after a parse failure, counts as
                // failure; any other value counts as success.
                if(upok.equals("0") || upok.equals("ERROR")){
                    daanjiaodui("-1");
                }
                else{
                    daanjiaodui("0");
                }
                mydialog.dismiss();
            }
        }
    };

    /**
     * Shows a dialog for the code in re. "0" means success and clears every input, "-1" shows the
     * error dialog, and "1" asks for the riddle kind, where the positive button sets ctype "1" and
     * the negative sets "0". Other codes show nothing.
     */
    public void daanjiaodui(String re){
        if(re.equals("0")){
            new AlertDialog.Builder(this).setTitle("提交成功").setIcon(android.R.drawable.ic_dialog_info).show();
            edtmm.setText("");
            edtfl.setText("");
            edtmg.setText("");
            edtmu.setText("");
            edtbzda.setText("");
            edtzj.setText("");
        }
        if(re.equals("-1")){
            new AlertDialog.Builder(this).setTitle("网络异常，请联系管理员").setIcon(R.drawable.err).show();
        }
        if(re.equals("1")){
            new AlertDialog.Builder(this).setTitle("选择创作普通谜语还是擂台赛谜语！").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("普通谜语",new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    ctype="1";
                }
            }).setNegativeButton("擂台赛谜语", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    ctype="0";
                }
            }).show();
        }
    }

    @Override
    public void onBackPressed() {
        // The double-press exit applies only while the back button is hidden; otherwise a back
        // press behaves normally.
        if(createback.getVisibility() == View.GONE){
            if(mBackKeyPressedTimes == 0){
                Toast.makeText(CreateActivity.this, "再按一次退出程序 ", Toast.LENGTH_SHORT).show();
                mBackKeyPressedTimes = 1;
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }finally{
                            // Runs in finally so the counter resets even if the sleep is
                            // interrupted.
                            mBackKeyPressedTimes = 0;
                        }
                    }
                }.start();
                return;
            }else{
                // A second press within two seconds calls SysApplication's exit instead of just
                // finishing this activity.
                SysApplication.getInstance().exit();
            }
        }
        super.onBackPressed();
    }

    /**
     * Sends a GET and returns the body only on status 200. Any other status, or any exception,
     * yields "", which the callers' JSON parsing rejects. A new client is made and shut down on
     * every call.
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
