/*
 * Provides a form for submitting a new riddle to the server, with the category picked on a
 * separate screen. Pressing the category button starts CjmyflfoActivity for request 1, and its
 * result becomes the button's text, which is later sent as the riddle type. The submit button
 * shows a loading dialog and starts a worker thread. That thread URL-encodes the form fields,
 * calls connServerForResult and stores the server's "result" string in upok. It then posts message
 * 1 so mHandler can pick a dialog through daanjiaodui on the main thread. The tid read in onStart
 * is sent with every submission.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Create2Activity extends Activity {
	RadioGroup rgd;
	TextView txtxs;
	RadioButton rbttxt;
	RadioButton rbtimg;
	String tid;
	Button edtfl;
	Button btnclick;
	ImageView btnimgup;
	String back;
	EditText edtmm;
	ImageButton createback;
	EditText edtmg;
	EditText edtmu;
	EditText edtbzda;
	/**
	 * Written by the worker thread before message 1 is posted, and read only by mHandler after
	 * that message arrives.
	 */
	String upok;
	String ctype;
	String type;
	 HKDialogLoading mydialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.createriddle);
		init();
	}

	public void init() {
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		rgd = (RadioGroup) this.findViewById(R.id.rgd);
		txtxs = (TextView) this.findViewById(R.id.txtxs);
		rbttxt = (RadioButton) this.findViewById(R.id.rbttxt);
		rbtimg = (RadioButton) this.findViewById(R.id.rbtimg);
		edtfl = (Button) this.findViewById(R.id.edtfl);
		btnclick = (Button) this.findViewById(R.id.btnclick);
		btnimgup = (ImageView) this.findViewById(R.id.btnimgup);
		edtmm = (EditText) this.findViewById(R.id.edtmm);
		edtmg = (EditText) this.findViewById(R.id.edtmg);
		edtmu = (EditText) this.findViewById(R.id.edtmu);
		edtbzda = (EditText) this.findViewById(R.id.edtbzda);
		createback = (ImageButton) this.findViewById(R.id.createback);
		
		createback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});		
		edtfl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Create2Activity.this,
						CjmyflfoActivity.class);
				// Request code 1 ties the reply to the category branch of onActivityResult.
				startActivityForResult(intent, 1);
			}
		});
		btnclick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					mydialog.show();
					Thread thread = new Thread(new Runnable(){
						public void run() {
							try {					
								// Each field is encoded as UTF-8 so Chinese text and reserved
								// characters like & survive in the query. tid and uid are appended
								// without encoding, and tag is always 0.
								String urldo = "http://" + MainActivity.mainurl
										+ "/api/addThemeRiddle.aspx?RIDDLE="
										+ URLEncoder.encode(edtmm.getText().toString(),"UTF-8") + "&PUZZLEGRID="
										+ URLEncoder.encode(edtmg.getText().toString(),"UTF-8") + "&MYSTERY="
										+ URLEncoder.encode(edtmu.getText().toString(),"UTF-8") + "&RIDDLETYPE="
										+ URLEncoder.encode(edtfl.getText().toString(),"UTF-8")+ "&ANSWER="
										+ URLEncoder.encode(edtbzda.getText().toString(),"UTF-8") + "&tid=" + tid
										+ "&tag=0&uid=" + MainActivity.loginuid;
								String res = connServerForResult(urldo);
								// An empty or non-JSON reply, as when connServerForResult fails,
								// throws JSONException and is handled below as result "0".
								JSONObject temp = new JSONObject(res);
								upok = temp.getString("result");
								Message message = new Message();
								message.what = 1;
								mHandler.sendMessage(message);
								
								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								mydialog.dismiss();
							} catch (JSONException e) {
								e.printStackTrace();
								// Posting message 1 with "0" still lets the handler show the
								// network-error dialog instead of leaving the user with no answer.
								upok = "0";
								Message message = new Message();
								message.what = 1;
								mHandler.sendMessage(message);
								mydialog.dismiss();
							}
						}
					});
					thread.start();
				}catch(Exception E){
					E.printStackTrace();
				}

			}
		});

	}
	
	private Handler mHandler = new Handler() {
		@Override
		 public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Maps the server's code to a daanjiaodui argument: "-60" gives the 60-riddle
				// limit dialog, "0" or "ERROR" gives the error dialog, and any other value, such
				// as a new id, counts as success.
				if (upok.equals("-60")) {
					daanjiaodui("60");
				} else if (upok.equals("0") || upok.equals("ERROR")) {
					daanjiaodui("-1");
				} else {
					daanjiaodui("0");
				}
				mydialog.dismiss();
				break;
			default:
				break;
			}
			
		}
	};

	@Override
	protected void onStart() {
		try {
			Intent intent = getIntent();
			// tid is read again on every start from the launching intent; if the extra is absent
			// it becomes null and is sent as "null".
			tid = intent.getStringExtra("tid");
			} catch (Exception E) {
			}
		createback.setVisibility(View.VISIBLE);
		// Only the text option stays visible; the image radio button is always hidden here.
		rbtimg.setVisibility(View.GONE);
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The category screen reports a pick with result code 101 and the text in the "fenlei"
		// extra; other result codes leave the button text unchanged.
		if (requestCode == 1 && resultCode == 101) {
			String result = data.getStringExtra("fenlei");
			edtfl.setText(result);
			back = "1";
		}
		// For request 2 the returned Uri is decoded into a Bitmap and shown in btnimgup; a read
		// failure is only logged.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			Log.e("uri", uri.toString());
			ContentResolver cr = this.getContentResolver();
			try {
				InputStream in = cr.openInputStream(uri);
				Bitmap bitmap = BitmapFactory
						.decodeStream(in);
				in.close();
				btnimgup.setImageBitmap(bitmap);
			} catch (IOException e) {
				Log.e("Exception", e.getMessage(), e);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The success and limit dialogs close the form when OK is pressed. The "-1" dialog has no
	 * button, so the form stays open for another try. Any other value shows nothing.
	 */
	public void daanjiaodui(String re) {
		if (re.equals("0")) {
			new AlertDialog.Builder(this)
					.setTitle("提交成功")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}

							}).show();
		}
		if (re.equals("60")) {
			new AlertDialog.Builder(this).setTitle("专场谜会最多只能添加60条谜语!")
					.setIcon(R.drawable.err)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}

					}).show();
		}
		if (re.equals("-1")) {
			new AlertDialog.Builder(this).setTitle("网络异常，请联系管理员")
					.setIcon(R.drawable.err).show();
		}
	}

	/**
	 * Gives the body only for status 200 and an empty string otherwise, so callers must expect ""
	 * rather than null.
	 */
	private String connServerForResult(String url) {
		HttpGet httpRequest = new HttpGet(url);
		String strResult = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			// 3．请求httpClient，取得HttpResponse
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// 4．若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 5．取出响应字符串
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}
}
