/*
 * Stand-in for com.opensource.svgaplayer.SVGAVideoEntity of the SVGAPlayer library, which no
 * registry serves: a parsed animation. The stand-in parses nothing, so it holds no frames.
 */
package com.opensource.svgaplayer;

/**
 * An animation as SVGAParser hands it over; empty in the stand-in.
 */
public class SVGAVideoEntity {

    SVGAVideoEntity() {
    }
}
