package com.synenix.live.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches for the home key through the system's close-system-dialogs broadcast: reason "homekey"
 * is a press, "recentapps" a long press. Watching lasts from startWatch to stopWatch.
 */
public class HomeKeyListener {

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    public interface OnHomePressedListener {
        void onPressed();

        void onLongPressed();
    }

    private final Context context;
    private final IntentFilter filter;
    private OnHomePressedListener listener;
    private HomeReceiver receiver;

    public HomeKeyListener(Context context) {
        this.context = context;
        this.filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setListener(OnHomePressedListener listener) {
        this.listener = listener;
        this.receiver = new HomeReceiver();
    }

    /**
     * Does nothing before setListener.
     */
    public void startWatch() {
        if (receiver != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Must follow a startWatch, else unregistering throws IllegalArgumentException.
     */
    public void stopWatch() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    private class HomeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()) || listener == null) {
                return;
            }
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                listener.onPressed();
            } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                listener.onLongPressed();
            }
        }
    }
}
