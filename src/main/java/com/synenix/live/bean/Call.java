/*
 * Describes one call: its kind, an ID, whether this side is the receiver, the AVideo profile
 * involved, and numeric extras for mass, group origin and noble. All of these are set and read
 * through plain accessors. Since AVideo is Serializable too, the whole object can be serialized.
 */
package com.synenix.live.bean;

import java.io.Serializable;

public class Call implements Serializable {

    /**
     * These are the values meant for mType; setType does not check them, so any int is stored.
     */
    public static final int VIDEO = 1;
    public static final int AUDIO = 2;

    private int mType;
    private int mCallId;
    private boolean mReceiver;
    private AVideo mAVideo;
    private int mCallMass = 0;
    private boolean mFromGroup;
    private int mNoble;

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getCallId() {
        return mCallId;
    }

    public void setCallId(int callId) {
        mCallId = callId;
    }

    public boolean isReceiver() {
        return mReceiver;
    }

    public void setReceiver(boolean receiver) {
        mReceiver = receiver;
    }

    public AVideo getAVideo() {
        return mAVideo;
    }

    public void setAVideo(AVideo AVideo) {
        mAVideo = AVideo;
    }

    public int getCallMass() {
        return mCallMass;
    }

    public void setCallMass(int callMass) {
        mCallMass = callMass;
    }

    public boolean isFromGroup() {
        return mFromGroup;
    }

    public void setFromGroup(boolean fromGroup) {
        mFromGroup = fromGroup;
    }

    public int getNoble() {
        return mNoble;
    }

    public void setNoble(int noble) {
        mNoble = noble;
    }
}
