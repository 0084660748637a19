/*
 * Holds one profile record read from JSON through Gson's @SerializedName keys: ID, avatar and
 * name, separate video and audio prices, a status, sex and level, a video URL, and two acceptance
 * flags. The accessors are plain field reads and writes, except for the acceptance flags. Those
 * are stored as the raw int but read back as booleans. The class implements Serializable, so a
 * Call that holds one can be serialized along with it.
 */
package com.synenix.live.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AVideo implements Serializable {

    /**
     * These empty defaults matter when Gson builds the object through the no-arg constructor: a
     * key missing from the JSON reads back as "" rather than null for these three strings.
     */
    @SerializedName("uid") private String mId = "";
    @SerializedName("head_image") private String mAvatar = "";
    @SerializedName("nickname") private String mName = "";
    @SerializedName("video_price") private int mVideoPrice = 0;
    @SerializedName("audio_price") private int mAudioPrice = 0;
    @SerializedName("status") private int mStatus = 0;
    /**
     * This field has no initializer, so it keeps the int default 0 when the key is absent.
     */
    @SerializedName("sex") private int mSex;
    /**
     * The default of 1 means a missing key reads as accepted through getVideoOn, and the same
     * holds for the audio flag and getAudioOn.
     */
    @SerializedName("accept_video") private int mVideoOn = 1;
    @SerializedName("accept_audio") private int mAudioOn = 1;
    @SerializedName("level") private int mLevel = 0;
    /**
     * Unlike the three strings above, this is null, not "", when the key is absent.
     */
    @SerializedName("video_url") private String mVideoUrl;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getVideoPrice() {
        return mVideoPrice;
    }

    public void setVideoPrice(int videoPrice) {
        mVideoPrice = videoPrice;
    }

    public int getAudioPrice() {
        return mAudioPrice;
    }

    public void setAudioPrice(int audioPrice) {
        mAudioPrice = audioPrice;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getSex() {
        return mSex;
    }

    public void setSex(int sex) {
        mSex = sex;
    }

    public void setVideoOn(int videoOn) {
        mVideoOn = videoOn;
    }

    /**
     * Only the exact value 1 counts as on, so 0, 2 and -1 all return false; getAudioOn below
     * applies the same test.
     */
    public boolean getVideoOn() {
        return mVideoOn == 1;
    }

    public void setAudioOn(int audioOn) {
        mAudioOn = audioOn;
    }

    public boolean getAudioOn() {
        return mAudioOn == 1;
    }

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        mVideoUrl = videoUrl;
    }
}
