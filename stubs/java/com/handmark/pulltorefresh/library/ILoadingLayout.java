/*
 * Stand-in for com.handmark.pulltorefresh.library.ILoadingLayout of the Android-PullToRefresh
 * library, which no registry serves. Written from the app's callers: the labels and the image of
 * a pull-to-refresh header or footer.
 */
package com.handmark.pulltorefresh.library;

import android.graphics.drawable.Drawable;

/**
 * The labels and image that a header or footer shows while it is pulled, released and refreshing.
 */
public interface ILoadingLayout {

    /**
     * Text shown while the view is pulled but not yet far enough to refresh.
     */
    void setPullLabel(CharSequence pullLabel);

    /**
     * Text shown while the refresh runs.
     */
    void setRefreshingLabel(CharSequence refreshingLabel);

    /**
     * Text shown once the view is pulled far enough that letting go refreshes.
     */
    void setReleaseLabel(CharSequence releaseLabel);

    /**
     * Image beside the label; null leaves the label alone.
     */
    void setLoadingDrawable(Drawable drawable);
}
