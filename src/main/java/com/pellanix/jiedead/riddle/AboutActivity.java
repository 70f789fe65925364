/*
 * Shows the app name and installed version in a single-item layout, reading the version name from
 * the package manager, and closes on the back button.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * 关于：软件名称和版本
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.listitemcon);
		// Starts empty, so the text still appears with a blank version if the package lookup
		// fails.
		String appVersion = "";
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.txttitle)).setText("关于");
		((TextView) findViewById(R.id.itemcon)).setText(getString(R.string.app_name) + "\n版本：" + appVersion);
		((ImageButton) findViewById(R.id.dmgsback)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
