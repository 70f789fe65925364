/*
 * Shows a list of two identical hard-coded rows, rebuilt in relist on every onStart. Tapping a row
 * shows a progress dialog and starts a thread that only posts message 0. The handler then opens
 * HomeActivity with the row's "listid" as the "cid" extra and closes the dialog. cid is the state
 * shared between the click and the handler.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.xc.xcskin.view.MySimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MtfcinfoActivity extends Activity {

	ImageButton dmgsback;
	ListView list;
	private SimpleAdapter mSimpleAdapter;
	List<HashMap<String, String>> newlist_item;

	String cid;

	/**
	 * Runs on the main thread. Message 0 starts HomeActivity using the cid stored by the click
	 * listener, then closes the dialog that the click opened.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				Intent intent = new Intent(MtfcinfoActivity.this,
						HomeActivity.class);
				intent.putExtra("cid", cid);
				startActivity(intent);
				dialog.dismiss();
			}
		}
	};

	private ProgressDialog dialog;

	private View moreView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.dmgsinfo);

		dmgsback = (ImageButton) findViewById(R.id.dmgsback);
		list = (ListView) findViewById(R.id.dmgslist);

		dmgsback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				dialog = ProgressDialog.show(MtfcinfoActivity.this, "加载中...",
						"加载中...");

				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) list
						.getItemAtPosition(arg2);
				// Every row built by relist has listid "1", so cid is always "1" on this screen.
				cid = map.get("listid");

				// The thread does no work of its own. It only hands control to mHandler.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						Message message = new Message();
						message.what = 0;
						mHandler.sendMessage(message);
					}
				});
				thread.start();

			}

		});

	}

	@Override
	protected void onStart() {
		try {
			// Rebuilding in onStart refreshes the list each time the screen becomes visible again.
			relist();
		} catch (Exception e) {
			Toast.makeText(MtfcinfoActivity.this, "网络连接错误",
					Toast.LENGTH_SHORT).show();
		}
		super.onStart();
	}

	public void relist() {
		int datanum=2;
		newlist_item = new ArrayList<HashMap<String, String>>();
		// Adds datanum rows, two here, all holding the same values.
		for (int i = 0; i < datanum; i++) {
			
			// 添加列表数据
			HashMap<String, String> newlist_item_map = new HashMap<String, String>();

			newlist_item_map.put("listtitle", "测试");
			newlist_item_map.put("listcon", "测试");
			newlist_item_map.put("listdate", "2015/10/10");
			newlist_item_map.put("listid", "1");

			newlist_item.add(newlist_item_map);
		}
		try {
			// The keys map to view ids by position: listtitle to R.id.listtitle, listcon to
			// R.id.listcon, and so on.
			mSimpleAdapter = new MySimpleAdapter(this,
					newlist_item, R.layout.listitem, new String[] { "listtitle",
							"listcon", "listdate", "listid" }, new int[] {
							R.id.listtitle, R.id.listcon, R.id.listdate,
							R.id.listid });

			list.setAdapter(mSimpleAdapter);
		} catch (Exception e) {

		}

	}
}
