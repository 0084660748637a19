/*
 * Stand-in for com.umeng.commonsdk.UMConfigure of the Umeng common SDK, which no registry serves
 * (the served analytics 6.1.4 predates it). Plain stand-in: there is no analytics service, so
 * start-up is only logged.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Umeng start-up.
 */
public final class UMConfigure {

    private UMConfigure() {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.d("UMConfigure", "init channel " + channel + ", device type " + deviceType);
    }
}
