/*
 * Stand-in for net.lucode.hackware.magicindicator.buildins.UIUtil of the MagicIndicator library,
 * which no registry serves. Written from the app's callers: dp to pixels.
 */
package net.lucode.hackware.magicindicator.buildins;

import android.content.Context;

/**
 * Size conversion for the indicator's views.
 */
public final class UIUtil {

    private UIUtil() {
    }

    /**
     * @return dpValue in pixels of the context's display, rounded
     */
    public static int dip2px(Context context, double dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5);
    }
}
