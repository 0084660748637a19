/*
 * Stand-in for com.tencent.android.tpush.XGPushManager of the Tencent XG push SDK, which no
 * registry serves. Plain stand-in: there is no push service, so registration always succeeds with
 * a token made on the device and kept in its preferences; no message ever arrives.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/**
 * Push registration.
 */
public final class XGPushManager {

    private static final String PREFS = "xg_push_stand_in";
    private static final String KEY_TOKEN = "token";

    private XGPushManager() {
    }

    /**
     * Registers the device; callback.onSuccess follows on the main looper with the device token,
     * the same one on every registration of this install.
     */
    public static void registerPush(Context context, final XGIOperateCallback callback) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        if (XGPushConfig.isDebug()) {
            Log.d("XGPush", "registerPush token " + token);
        }
        final String deviceToken = token;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(deviceToken, 0);
                }
            }
        });
    }
}
