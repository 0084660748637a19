package com.synenix.live.support;

import android.graphics.Bitmap;

/**
 * Receives a screenshot taken by {@link SViEAndroidGLES20#screenshot(Callback)}, off the main
 * thread.
 */
public interface Callback {
    /**
     * bitmap is null when no frame could be taken.
     */
    void onBitmapAvailable(Bitmap bitmap);
}
