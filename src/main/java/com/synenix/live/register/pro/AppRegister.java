package com.synenix.live.register.pro;

import android.content.Context;
import android.util.Log;

/**
 * Entry to the install registration that NavActivity starts. The first commit holds none of its
 * protocol (no server path, parameters or answer), so nothing is sent and nothing is stored: the
 * install stays unregistered.
 */
public final class AppRegister {

    private static final String TAG = "AppRegister";

    private AppRegister() {
    }

    public static void startRegisterService(Context context) {
        Log.i(TAG, "startRegisterService: no registration protocol, install stays unregistered");
    }
}
