/*
 * Menu screen with three buttons, each opening one information screen. go binds a button id to the
 * Activity class it starts, so adding an entry takes one more go call with an id that exists in
 * R.layout.riddleinfo.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * 灯谜常识（"dmcs"标签）：灯谜故事、猜谜方法、常用谜格
 */
public class RiddleinfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.riddleinfo);
		go(R.id.btndmgs, DmgsinfoActivity.class);
		go(R.id.btncmff, CmffinfoActivity.class);
		go(R.id.btncymg, CymgnfoActivity.class);
	}

	// 按键打开对应界面
	private void go(int id, final Class<?> cls) {
		((Button) findViewById(id)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RiddleinfoActivity.this, cls));
			}
		});
	}
}
