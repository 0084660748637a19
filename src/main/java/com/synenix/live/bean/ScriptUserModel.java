package com.synenix.live.bean;

import java.util.List;

/**
 * User whose script messages UserScriptManager inserts into the mail list. timer is the delay in
 * seconds before the first message; messageIndex, kept locally, is the next message to insert.
 */
public class ScriptUserModel {
    private int uid;
    private String nickname;
    private String head_image;
    private int level;
    private int timer;
    private List<ScriptMessageModel> message;
    private int messageIndex;

    public int getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead_image() {
        return head_image;
    }

    public int getLevel() {
        return level;
    }

    public int getTimer() {
        return timer;
    }

    public List<ScriptMessageModel> getMessage() {
        return message;
    }

    public int getMessageIndex() {
        return messageIndex;
    }

    public void setMessageIndex(int messageIndex) {
        this.messageIndex = messageIndex;
    }
}
