/*
 * Shows an about screen that only runs the base activity's creation with no screen setup of its
 * own.
 */
package com.dianping.wed.activity;

import android.os.Bundle;

import com.dianping.base.app.NovaActivity;

/**
 * 关于界面
 */
public class AboutUsActivity extends NovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
