/*
 * Stand-in for com.opensource.svgaplayer.SVGACallback of the SVGAPlayer library, which no registry
 * serves: told how an SVGAImageView's animation goes.
 */
package com.opensource.svgaplayer;

public interface SVGACallback {

    void onPause();

    void onFinished();

    void onRepeat();

    /**
     * @param frame      the frame shown
     * @param percentage how far the animation is, 0 to 1
     */
    void onStep(int frame, double percentage);
}
