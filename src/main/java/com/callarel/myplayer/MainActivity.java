/*
 * Shows the main screen by inflating the activity_main layout when the activity is created, and
 * holds no other logic.
 */
package com.callarel.myplayer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.media.app.R;

/**
 * 主界面Activity
 */
public class MainActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
