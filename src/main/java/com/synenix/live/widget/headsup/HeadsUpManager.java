package com.synenix.live.widget.headsup;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * Keeps the heads-up notices floated over other apps just below the status bar, one at a time.
 * close() takes down the one on screen; the app calls it when its main page goes away.
 */
public class HeadsUpManager {
    private static HeadsUpManager instance;

    private final WindowManager windowManager;
    /**
     * Height of the status bar in px; notices float just below it.
     */
    private final int statusBarHeight;
    /**
     * The notice on screen, or null.
     */
    private View floatView;

    private HeadsUpManager(Context context, int statusBarHeight) {
        this.windowManager = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        this.statusBarHeight = statusBarHeight;
    }

    /**
     * The one manager; the arguments of the first call are kept.
     */
    public static synchronized HeadsUpManager getInstance(Context context, int statusBarHeight) {
        if (instance == null) {
            instance = new HeadsUpManager(context, statusBarHeight);
        }
        return instance;
    }

    /**
     * Takes down the notice on screen, if any.
     */
    public synchronized void close() {
        if (floatView != null) {
            if (floatView.getParent() != null) {
                windowManager.removeView(floatView);
            }
            floatView = null;
        }
    }
}
