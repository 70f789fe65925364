/*
 * A menu screen with two buttons, one opening MtkxinfoActivity and one opening GssminfoActivity,
 * plus a back button that finishes this screen.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public class MctxinfoActivity extends Activity {

	private Button mrsm;
	private Button mskd;
	ImageButton mctxback;
	private int mBackKeyPressedTimes = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with SysApplication like the other screens in this app.
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.mtkxfl);
		init();
	}

	public void init(){
		// The view ids come from the mtkxfl layout. A missing id would make the setOnClickListener
		// calls below throw.
		mskd = (Button) findViewById(R.id.btnmskd);
		mrsm = (Button) findViewById(R.id.btnmrsm);
		mctxback = (ImageButton) findViewById(R.id.mctxback);
		
		mskd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MctxinfoActivity.this,MtkxinfoActivity.class);
				startActivity(intent);
			}
		});
		mrsm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MctxinfoActivity.this,GssminfoActivity.class);
				startActivity(intent);
			}
		});
		mctxback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
	}

}
