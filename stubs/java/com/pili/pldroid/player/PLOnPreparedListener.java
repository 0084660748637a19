/*
 * Stand-in for com.pili.pldroid.player.PLOnPreparedListener of the PLDroid player SDK, which no
 * registry serves: told when the video is ready to play.
 */
package com.pili.pldroid.player;

public interface PLOnPreparedListener {

    /**
     * @param preparedTime milliseconds from setVideoPath to ready
     */
    void onPrepared(int preparedTime);
}
