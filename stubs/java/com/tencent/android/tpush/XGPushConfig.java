/*
 * Stand-in for com.tencent.android.tpush.XGPushConfig of the Tencent XG push SDK, which no
 * registry serves. Plain stand-in: only keeps whether debug logging is on.
 */
package com.tencent.android.tpush;

import android.content.Context;

/**
 * Push settings.
 */
public final class XGPushConfig {

    private static boolean debug;

    private XGPushConfig() {
    }

    public static void enableDebug(Context context, boolean debug) {
        XGPushConfig.debug = debug;
    }

    static boolean isDebug() {
        return debug;
    }
}
