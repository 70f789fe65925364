/*
 * Shows a welcome screen with three buttons: the back image button closes it, one button opens
 * JmpxlistActivity, and the bottom button opens JmpxlisttopActivity. The activity registers itself
 * with SysApplication's shared instance before inflating its layout, and init() then wires the
 * listeners.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public class JmpxwelcomeActivity extends Activity {
    ImageButton jmpx1back;
    Button jmpxin;
    Button bottomButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.jmpx1);
        // init() has to run after setContentView, because findViewById finds views only in the
        // inflated jmpx1 layout. If it ran earlier, the lookups would return null and the
        // setOnClickListener calls would throw.
        init();

    }
    public void init() {
        jmpx1back = (ImageButton)findViewById(R.id.jmpx1back);
        jmpxin = (Button)findViewById(R.id.jmpxin);
        bottomButton = (Button)findViewById(R.id.jmpxbottom);
        jmpx1back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        jmpxin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target screen opens on top of this one without finishing it, so pressing
                // back there returns here.
                Intent intent = new Intent(JmpxwelcomeActivity.this, JmpxlistActivity.class);
                startActivity(intent);
            }
        });
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(JmpxwelcomeActivity.this, JmpxlisttopActivity.class);
                startActivity(intent);
            }
        });
    }
}
