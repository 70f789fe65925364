/*
 * Checks for a newer build and installs it. checkUpdate_first reads the server's version JSON on a
 * worker thread and posts NEW_VERSION to mHandler when VERSIONCODE exceeds the installed
 * versionCode. On the main thread that shows a prompt; accepting opens a progress dialog and calls
 * downloadApk. downloadApk streams the file into the app's external files directory, posting
 * DOWNLOAD after each chunk and DOWNLOAD_FINISH at the end, and installApk then hands the file to
 * the package installer. apkName, apkFile, progress and cancelUpdate are shared between the worker
 * threads and the handler.
 */
package com.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.pellanix.jiedead.riddle.MainActivity;
import com.pellanix.jiedead.riddle.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 软件更新：向服务器查询最新版本，比本机新时提示下载并交给系统安装。
 */
public class UpdateManager {
	/**
	 * Message codes for mHandler; the values only need to be distinct.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int NEW_VERSION = 3;

	private Context mContext;
	private String apkName;
	private File apkFile;
	private int progress;
	/**
	 * Set by the cancel button on the main thread and polled by the download loop. Nothing resets
	 * it, so after one cancel any later download through the same instance stops before its first
	 * chunk.
	 */
	private boolean cancelUpdate = false;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * A no-argument Handler binds to the Looper of the thread that builds UpdateManager. That
	 * thread must therefore be the main thread, so the dialogs and the progress bar are touched
	 * there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NEW_VERSION:
				showNoticeDialog();
				break;
			case DOWNLOAD:
				// progress is read when the message is handled, possibly after the worker has
				// moved on, so the bar shows the latest value rather than the value at posting
				// time.
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			}
		}
	};

	// 启动时检查更新，没有新版本时不提示
	public void checkUpdate_first() {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpGet httpRequest = new HttpGet("http://" + MainActivity.mainurl + "/api/getVersion.aspx");
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					JSONObject temp = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
					// VERSIONCODE arrives as a string. A non-numeric value throws
					// NumberFormatException, which the catch below swallows, so no prompt appears.
					int serviceCode = Integer.parseInt(temp.getString("VERSIONCODE"));
					// Kept for downloadApk, which builds both the download URL and the local file
					// name from it.
					apkName = temp.getString("APKNAME");
					// The comparison is strictly greater: server 12 against installed 12 shows
					// nothing, while 13 against 12 shows the prompt.
					if (serviceCode > getVersionCode()) {
						mHandler.sendEmptyMessage(NEW_VERSION);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private int getVersionCode() throws PackageManager.NameNotFoundException {
		return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
	}

	private void showNoticeDialog() {
		new AlertDialog.Builder(mContext).setTitle(R.string.soft_update_title)
				.setMessage(R.string.soft_update_info)
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				}).setNegativeButton(R.string.soft_update_later, null).show();
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle(R.string.soft_updating).setView(v)
				.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelUpdate = true;
					}
				}).show();
		// The download starts only after the dialog is built, so mProgress exists before the first
		// DOWNLOAD message is handled.
		downloadApk();
	}

	// 下载到应用的外部文件目录，完成后通知安装
	private void downloadApk() {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(
							"http://" + MainActivity.mainurl + "/api/apk/" + apkName).openConnection();
					// This is the 100% mark for the percentage below.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					apkFile = new File(mContext.getExternalFilesDir(null), apkName);
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte[] buf = new byte[1024];
					int numread;
					// cancelUpdate is checked before every read, so a cancel stops the loop within
					// one 1024-byte chunk. The partial file then stays on disk and DOWNLOAD_FINISH
					// is not sent.
					while (!cancelUpdate && (numread = is.read(buf)) > 0) {
						fos.write(buf, 0, numread);
						count += numread;
						// The division is done in float to avoid integer truncation. For example,
						// 256000 read of 512000 gives (256000/512000)*100 = 50.
						progress = (int) (((float) count / length) * 100);
						mHandler.sendEmptyMessage(DOWNLOAD);
					}
					fos.close();
					is.close();
					if (!cancelUpdate) {
						mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void installApk() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// A file Uri with the APK MIME type lets the package installer claim the intent.
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// NEW_TASK is needed because mContext may be a non-Activity Context, and starting an
		// activity from such a context requires it.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
