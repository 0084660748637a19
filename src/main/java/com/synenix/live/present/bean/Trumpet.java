/*
 * A serializable gift announcement that Gson fills from the JSON fields send_nick, get_nick,
 * gift_name and gift_num, giving sender nickname, receiver nickname, gift name and count.
 */
package com.synenix.live.present.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 喇叭
 */

public class Trumpet implements Serializable {

    @SerializedName("send_nick")
    private String mSender;
    @SerializedName("get_nick")
    private String mReceiver;
    @SerializedName("gift_name")
    private String mPresent;
    /**
     * The count is kept as the text received; nothing here parses it into a number.
     */
    @SerializedName("gift_num")
    private String mCount;

    public String getSender() {
        return mSender;
    }

    public void setSender(String sender) {
        this.mSender = sender;
    }

    public String getReceiver() {
        return mReceiver;
    }

    public void setReceiver(String receiver) {
        this.mReceiver = receiver;
    }

    public String getPresent() {
        return mPresent;
    }

    public void setPresent(String present) {
        this.mPresent = present;
    }

    public String getCount() {
        return mCount;
    }

    public void setCount(String count) {
        this.mCount = count;
    }
}
