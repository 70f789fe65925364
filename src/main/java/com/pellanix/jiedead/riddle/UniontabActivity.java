/*
 * Hosts two tabs for the user's union under a header showing MainActivity.loginUNIONNAME and a
 * back button that finishes. "入会申请" shows UnionlistActivity and "团队成员" shows Unionlist2Activity.
 * An optional "tab" intent extra, read in onStart, picks which tab is current.
 */
package com.pellanix.jiedead.riddle;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

public class UniontabActivity extends TabActivity {
    TabHost tabHost;
    ImageButton unback;
    TextView unname;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.uniontab);
        init();
    }

    public void init(){
        unback=(ImageButton)findViewById(R.id.unback);
        unname=(TextView)findViewById(R.id.unname);
        tabHost=getTabHost();
        // The tags "regtab1" and "regtab2" are what onStart uses to select a tab.
        TabHost.TabSpec regtab1=tabHost.newTabSpec("regtab1").setIndicator("入会申请").setContent(new Intent(this,UnionlistActivity.class));
        tabHost.addTab(regtab1);
        TabHost.TabSpec regtab2=tabHost.newTabSpec("regtab2").setIndicator("团队成员").setContent(new Intent(this,Unionlist2Activity.class));
        tabHost.addTab(regtab2);
        // Must run after both addTab calls so the tab widget already has both children.
        updateTab(tabHost);
        unback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    @Override
    protected void onStart() {
        String tab="1";
        try{
            tab=getIntent().getStringExtra("tab");
        }catch (Exception e){}
        // no "tab" extra: fall back to the first tab
        if(tab==null){
            tab="1";
        }
        // Values other than "1" or "2" leave the current tab unchanged.
        if(tab.equals("1")){
            tabHost.setCurrentTabByTag("regtab1");
        }
        if(tab.equals("2")){
            tabHost.setCurrentTabByTag("regtab2");
        }
        // Setting the name in onStart picks up a union name set by a login done after creation.
        unname.setText(MainActivity.loginUNIONNAME);
        super.onStart();
    }

    private void updateTab(final TabHost tabHost) {
        // Enlarges every tab's title text to 20, which setTextSize(float) treats as scaled pixels.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(20);
        }
    }
}
