/*
 * Registers the device with the XGPush service and keeps the returned token in a lazily created
 * singleton. The token stays null until registration succeeds. On success, if the app is in the
 * foreground, the app's run status is posted with 0.
 */
package com.synenix.live.util;

import android.content.Context;
import android.util.Log;

import com.synenix.live.application.LokApp;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

/**
 * 推送注册的封装
 */
public class UmengPushHelper {
    private static UmengPushHelper instance = null;

    /**
     * The method is synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static UmengPushHelper getInstance() {
        if (instance == null) {
            instance = new UmengPushHelper();
        }
        return instance;
    }

    /**
     * 进入邀请的房间通知
     */
    public static final String NOTIFY_ENTER_ROOM = "enter_room";

    /**
     * 进入用户的直播间
     */
    public static final String ENTER_USER_CALLLIVE = "enter_user_callLive";

    private String deviceToken;

    /**
     * 注册推送并保存设备token
     */
    public void init(Context context) {
        XGPushConfig.enableDebug(context,true);
        XGPushManager.registerPush(context, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                deviceToken = data.toString();
                Log.d("TPush", "注册成功，设备token为：" + data);
                // The first screen came to the foreground before the token did, so its report
                // waited for it.
                if (LokApp.getInstance().isForeground()) {
                    LokApp.getInstance().postAppRunStatu(0);
                }
            }
            @Override
            public void onFail(Object data, int errCode, String msg) {
                // On failure the token keeps its previous value, and a log line is the only record
                // of the error.
                Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
            }
        });
    }

    /**
     * Returns null before onSuccess has run, or when registration never succeeded.
     */
    public String getDeviceToken() {
        return deviceToken;
    }

}
