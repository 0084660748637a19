package com.synenix.live.bean;

/**
 * Video to download and play, named by its owner's uid and its vid.
 */
public class VideoOwner {
    private String uid;
    private int vid;
    private String title;
    private String url;

    public String getUid() {
        return uid;
    }

    public int getVid() {
        return vid;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
