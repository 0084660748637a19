/*
 * Stand-in for the video engine's OpenGL ES 2.0 renderer surface. The renderer itself is not
 * rebuilt: this is a plain SurfaceView that renders nothing, so the call screens can create,
 * place and screenshot their video views. A screenshot is a black frame of the view's size, which
 * is what the renderer gives before any video frame is drawn.
 */
package com.synenix.live.support;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceView;

/**
 * Video surface of the call screens. ITelnetEngine creates one when the device supports OpenGL ES
 * 2.0, and a plain SurfaceView otherwise.
 */
public class SViEAndroidGLES20 extends SurfaceView {

    private static final int GLES_20 = 0x20000;

    public SViEAndroidGLES20(Context context) {
        super(context);
    }

    /**
     * True when the device reports OpenGL ES 2.0 or later.
     */
    public static boolean IsSupported(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info != null && info.reqGlEsVersion >= GLES_20;
    }

    /**
     * Takes the current frame and hands it to callback on a worker thread; the frame is null while
     * the view has no size. A null callback takes nothing.
     */
    public void screenshot(final Callback callback) {
        if (callback == null) {
            return;
        }
        final int width = getWidth();
        final int height = getHeight();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap frame = null;
                if (width > 0 && height > 0) {
                    frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    frame.eraseColor(Color.BLACK);
                }
                callback.onBitmapAvailable(frame);
            }
        }, "SViEScreenshot").start();
    }
}
