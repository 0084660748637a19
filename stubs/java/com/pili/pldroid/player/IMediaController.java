/*
 * Stand-in for com.pili.pldroid.player.IMediaController of the PLDroid player SDK, which no
 * registry serves: the playback controls that a PLVideoView is given.
 */
package com.pili.pldroid.player;

import android.view.View;
import android.widget.MediaController;

/**
 * Playback controls of a PLVideoView, which hands them its player and itself as anchor.
 */
public interface IMediaController {

    void setMediaPlayer(MediaController.MediaPlayerControl player);

    void setAnchorView(View view);
}
