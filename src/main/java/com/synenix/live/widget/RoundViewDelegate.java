package com.synenix.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Rounds the corners of the view it serves. The view passes its size after each layout through
 * roundRectSet, and before drawing calls canvasSetLayer, which saves the canvas and clips it to
 * the rounded rectangle; the view restores the canvas once it has drawn.
 */
public class RoundViewDelegate {
    private static final float RADIUS_DP = 6f;

    private final View view;
    private final Path roundPath = new Path();
    private final RectF roundRect = new RectF();
    private final float radius;

    public RoundViewDelegate(View view, Context context) {
        this.view = view;
        this.radius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Sets the rounded area to the view's full size.
     */
    public void roundRectSet(int width, int height) {
        roundRect.set(0, 0, width, height);
        roundPath.reset();
        roundPath.addRoundRect(roundRect, radius, radius, Path.Direction.CW);
    }

    /**
     * Saves the canvas and clips it to the rounded area; the caller must restore it once.
     */
    public void canvasSetLayer(Canvas canvas) {
        canvas.save();
        // Scrolling moves what the canvas draws, so the clip follows the scroll offset.
        canvas.translate(view.getScrollX(), view.getScrollY());
        canvas.clipPath(roundPath);
        canvas.translate(-view.getScrollX(), -view.getScrollY());
    }
}
