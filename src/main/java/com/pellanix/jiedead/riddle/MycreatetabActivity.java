/*
 * Hosts two tabs, each running a list activity through an Intent: the user's own riddles and their
 * challenge riddles. A back button finishes the host, and the tab titles are enlarged once both
 * tabs exist.
 */
package com.pellanix.jiedead.riddle;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * 我的创作：我的谜语 / 擂台赛谜语 两个标签页
 */
public class MycreatetabActivity extends TabActivity {
    TabHost tabHost;
    ImageButton myback;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.mycreat);
        init();
    }

    public void init(){
        myback=(ImageButton)findViewById(R.id.myback);
        tabHost=getTabHost();
        TabHost.TabSpec mytab1=tabHost.newTabSpec("mytab1").setIndicator("我的谜语").setContent(new Intent(this,MycreatlistActivity.class));
        tabHost.addTab(mytab1);
        TabHost.TabSpec mytab2=tabHost.newTabSpec("mytab2").setIndicator("擂台赛谜语").setContent(new Intent(this,MycreatlistchallActivity.class));
        tabHost.addTab(mytab2);
        // Must follow the addTab calls, because it walks the tab widget's current children.
        updateTab(tabHost);
        myback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void updateTab(final TabHost tabHost) {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            // Each default tab indicator holds its label in android.R.id.title; setTextSize(20)
            // means 20 scaled pixels.
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(20);
        }
    }
}
