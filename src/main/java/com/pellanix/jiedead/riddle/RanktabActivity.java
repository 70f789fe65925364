/*
 * Hosts six ranking tabs, each an activity started by an Intent, with the score tab first. yearm
 * is a static month string shared with those tab activities. That is why onCreate sets it before
 * init() adds any tab.
 */
package com.pellanix.jiedead.riddle;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 谜坛风采：各排行榜标签页。积分榜在最前，它的 onResume 取回其余五个榜共用的数据
 */
public class RanktabActivity extends TabActivity {
    /**
     * Static, so every ranking screen reads the same month without an extra; each new
     * RanktabActivity resets it to the current month.
     */
    public static String yearm;   // 查询的月份 yyyy-MM
    TabHost tabHost;
    ImageButton mtfcback;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.mtfcinfo);
        // 本月，须在各标签页启动之前设好
        yearm=new SimpleDateFormat("yyyy-MM").format(new Date());
        init();
    }

    public void init(){
        mtfcback=(ImageButton)findViewById(R.id.mtfcback);
        tabHost=getTabHost();
        tabHost.addTab(tabHost.newTabSpec("Scoreer").setIndicator("积分榜").setContent(new Intent(this,Ranklist3Activity.class)));
        tabHost.addTab(tabHost.newTabSpec("Ranker").setIndicator("创作榜").setContent(new Intent(this,RanklistActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("Riddler").setIndicator("猜谜榜").setContent(new Intent(this,Ranklist2Activity.class)));
        tabHost.addTab(tabHost.newTabSpec("Kcer").setIndicator("快猜榜").setContent(new Intent(this,Ranklist4Activity.class)));
        tabHost.addTab(tabHost.newTabSpec("Lcer").setIndicator("连猜榜").setContent(new Intent(this,Ranklist5Activity.class)));
        tabHost.addTab(tabHost.newTabSpec("Xser").setIndicator("学生榜").setContent(new Intent(this,Ranklist6Activity.class)));
        // Runs after all six addTab calls so that every indicator is resized.
        updateTab(tabHost);
        mtfcback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void updateTab(final TabHost tabHost) {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(20);
        }
    }
}
