/*
 * Stand-in for com.opensource.svgaplayer.SVGADrawable of the SVGAPlayer library, which no
 * registry serves: the drawable of an animation. The stand-in's animations have no frames, so it
 * draws nothing.
 */
package com.opensource.svgaplayer;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws an animation's current frame; nothing in the stand-in.
 */
public class SVGADrawable extends Drawable {

    public SVGADrawable(SVGAVideoEntity videoItem) {
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
