/*
 * Stand-in for com.pili.pldroid.player.PLOnVideoSizeChangedListener of the PLDroid player SDK,
 * which no registry serves: told the video's size in pixels.
 */
package com.pili.pldroid.player;

public interface PLOnVideoSizeChangedListener {

    void onVideoSizeChanged(int width, int height);
}
