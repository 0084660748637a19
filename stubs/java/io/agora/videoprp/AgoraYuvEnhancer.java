/*
 * Stand-in for io.agora.videoprp.AgoraYuvEnhancer, the Agora video beautifier, which no registry
 * serves. Plain stand-in: the stand-in engine has no camera frames, so there is nothing to
 * enhance and both calls do nothing.
 */
package io.agora.videoprp;

import android.content.Context;

/**
 * Beautifies the local camera video between StartPreProcess and StopPreProcess.
 */
public class AgoraYuvEnhancer {

    public AgoraYuvEnhancer(Context context) {
    }

    public void StartPreProcess() {
    }

    public void StopPreProcess() {
    }
}
