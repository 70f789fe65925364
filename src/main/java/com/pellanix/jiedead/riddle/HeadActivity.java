/*
 * Lets the user pick an image, previews it and uploads it as the logged-in user's avatar.
 * onActivityResult fills filepath. The upload button then posts that file on a worker thread,
 * stores the server's "result" in upok and sends message 1. mHandler then shows success or failure
 * on the main thread and, on success, publishes the new icon name through MainActivity.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.xc.xcskin.view.HttpMultipartPost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 更换头像：选择图片并上传
 */
public class HeadActivity extends Activity {
	ImageButton headback;
	Button headpic, headup;
	ImageView imghead2;
	HKDialogLoading mydialog;
	/**
	 * filepath is written by onActivityResult and read by the upload thread. upok is written by
	 * that thread before it sends message 1, so the handler reads it afterwards.
	 */
	String filepath, upok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.headup);
		init();
	}

	public void init() {
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		headback = (ImageButton) findViewById(R.id.headback);
		headpic = (Button) findViewById(R.id.headpic);
		imghead2 = (ImageView) findViewById(R.id.imghead2);
		headup = (Button) findViewById(R.id.headup);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		headpic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// onActivityResult checks request code 2 to recognise this picker's result.
				startActivityForResult(intent, 2);
			}
		});
		headup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mydialog.show();
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String urldo = "http://" + MainActivity.mainurl + "/api/uploadHead.aspx?uid="
									+ MainActivity.loginuid;
							// The get() call waits for the response text on this worker thread
							// rather than on the UI thread.
							String res = new HttpMultipartPost(HeadActivity.this, urldo, filepath).execute().get();
							upok = new JSONObject(res).getString("result");
							Message message = new Message();
							message.what = 1;
							mHandler.sendMessage(message);
						} catch (Exception e) {
							e.printStackTrace();
							// On any failure no message is sent, so the spinner is closed directly
							// from this thread and no result dialog appears.
							mydialog.dismiss();
						}
					}
				});
				thread.start();
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2 && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			String[] proj = {MediaStore.Images.Media.DATA};
			// Asks the picked content URI for its DATA column as a file path; the code below
			// handles a provider that gives null there.
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			filepath = cursor.getString(column_index);
			try {
				// The preview is decoded from the content stream, so it works even when no file
				// path came back.
				InputStream in = getContentResolver().openInputStream(uri);
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				imghead2.setImageBitmap(bitmap);
				if (filepath == null) {// 文档选择器不给文件路径，上传解码后的图片
					File file = new File(getCacheDir(), "head.jpg");
					FileOutputStream out = new FileOutputStream(file);
					// Writes a JPEG at quality 90 to head.jpg in the app cache, overwriting any
					// earlier copy; the upload then uses that path.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
					filepath = file.getPath();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// "0" or "ERROR" means the upload failed; any other value is taken as the new icon
				// file name.
				if (upok.equals("0") || upok.equals("ERROR")) {
					daanjiaodui("-1");
				} else {
					// 新头像文件名，个人信息界面据此显示头像
					MainActivity.loginUSERICONURL = upok;
					daanjiaodui("0");
				}
				mydialog.dismiss();
			}
		}
	};

	public void daanjiaodui(String re) {
		if (re.equals("0")) {
			new AlertDialog.Builder(this).setTitle("上传成功")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		}
		if (re.equals("-1")) {
			new AlertDialog.Builder(this).setTitle("上传失败")
					.setIcon(R.drawable.err).show();
		}
	}
}
