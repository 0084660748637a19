/*
 * Stand-in for com.pili.pldroid.player.PLOnCompletionListener of the PLDroid player SDK, which no
 * registry serves: told when playback reaches the end.
 */
package com.pili.pldroid.player;

public interface PLOnCompletionListener {

    void onCompletion();
}
