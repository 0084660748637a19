/*
 * Finishes every activity LokApp tracks, opens NavActivity with isLogout set to true, and then
 * cancels all notifications.
 */
package com.synenix.live;

import android.os.Bundle;

import com.synenix.live.application.LokApp;
import com.synenix.live.util.ApplicationUtil;

/***
 * 关闭所有页面后以退出登录状态打开导航页
 */
public class TempActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp);
        LokApp.getInstance().finishAllActivity();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isLogout", true);
        ApplicationUtil.jumpToActivity(TempActivity.this, NavActivity.class, bundle);
        LokApp.getInstance().cancelAllNotification();
    }
}
