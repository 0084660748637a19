/*
 * Common base for the app's screens: each activity is registered with the LokApp singleton on
 * create and unregistered on destroy and on back. On resume the user config manager is recreated
 * if it is missing, and resume and pause are reported to MobclickAgent.
 */
package com.synenix.live;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.synenix.live.application.LokApp;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class BaseActivity extends AppCompatActivity {

    public String pageName = "default";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LokApp.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LokApp.getInstance().getUserConfigManager() == null) {
            LokApp.getInstance().resetUserConfigManager();
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("activity_onResume", pageName);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        HashMap<String, String> map = new HashMap<>();
        map.put("activity_onPause", pageName);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LokApp.getInstance().removeActivity(this);
    }

    /**
     * Colour the status bar is tinted with; 0 means the screen sizes its own status bar view in
     * setCustomStatusBar instead.
     */
    public int initStatusBarColor() {
        return 0;
    }

    public void setCustomStatusBar() {
    }

    @Override
    public void onBackPressed() {
        // Does not call the superclass, so the default back behaviour is not run here; leaving the
        // screen depends on removeActivity.
        LokApp.getInstance().removeActivity(this);
    }
}
