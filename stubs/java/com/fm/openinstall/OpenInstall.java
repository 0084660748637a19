/*
 * Stand-in for com.fm.openinstall.OpenInstall, the install-attribution SDK, which no registry
 * serves. Plain stand-in: there is no attribution service, so an install reports no channel and
 * no data, a wake-up is reported only for an intent opened by a link (its data URI), and a
 * registration is only logged.
 */
package com.fm.openinstall;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

/**
 * Install and wake-up parameters. Results arrive on the main looper, as the SDK delivers them.
 */
public final class OpenInstall {

    private static final String TAG = "OpenInstall";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Context appContext;

    private OpenInstall() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Reports the install parameters: with no attribution service, no channel and no data.
     */
    public static void getInstall(final AppInstallAdapter adapter) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                adapter.onInstall(new AppData(null, null));
            }
        });
    }

    /**
     * Reports a wake-up if the intent was opened by a link; the stand-in has no parameters for it.
     *
     * @return whether the intent is a wake-up
     */
    public static boolean getWakeUp(Intent intent, final AppWakeUpAdapter adapter) {
        if (intent == null || intent.getData() == null) {
            return false;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                adapter.onWakeUp(new AppData(null, null));
            }
        });
        return true;
    }

    /**
     * getWakeUp for links opened through an app store's page.
     */
    public static boolean getWakeUpYYB(Intent intent, AppWakeUpAdapter adapter) {
        return getWakeUp(intent, adapter);
    }

    /**
     * Counts a registration; the stand-in only logs it.
     */
    public static void reportRegister() {
        Log.d(TAG, "reportRegister" + (appContext == null ? " before init" : ""));
    }
}
