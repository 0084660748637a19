/*
 * Stand-in for com.opensource.svgaplayer.SVGAParser of the SVGAPlayer library, which no registry
 * serves. Plain stand-in: it downloads and parses nothing; every parse completes at once with an
 * empty animation.
 */
package com.opensource.svgaplayer;

import android.content.Context;

import java.net.URL;

/**
 * Loads animations.
 */
public class SVGAParser {

    /**
     * Told the result of a parse.
     */
    public interface ParseCompletion {

        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }

    public SVGAParser(Context context) {
    }

    /**
     * Calls completion.onComplete before returning, with an empty animation.
     */
    public void parse(URL url, ParseCompletion completion) {
        completion.onComplete(new SVGAVideoEntity());
    }
}
