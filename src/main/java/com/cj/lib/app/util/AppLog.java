package com.cj.lib.app.util;

import android.util.Log;

/**
 * 日志工具, 统一经由 android.util.Log 输出.
 */
public class AppLog {

    private AppLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
