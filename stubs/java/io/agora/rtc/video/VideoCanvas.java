/*
 * Stand-in for io.agora.rtc.video.VideoCanvas of the Agora RTC SDK 2.x, which no registry serves:
 * the view in which a user's video is drawn.
 */
package io.agora.rtc.video;

import android.view.View;

/**
 * A view, how video fills it, and whose video it shows.
 */
public class VideoCanvas {

    /** The video covers the view, cropped to keep its shape. */
    public static final int RENDER_MODE_HIDDEN = 1;

    public final View view;
    public final int renderMode;
    public final int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
