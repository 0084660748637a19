package com.synenix.live.bean;

import java.io.Serializable;

/**
 * Video of a user's profile. is_click 1 means the current user liked it; status 1 means it
 * passed review.
 */
public class VideoModel implements Serializable {
    private int id;
    private String android_url;
    private String first_photo;
    private int click;
    private int is_click;
    private int status;

    public int getId() {
        return id;
    }

    public String getAndroid_url() {
        return android_url;
    }

    public String getFirst_photo() {
        return first_photo;
    }

    public int getClick() {
        return click;
    }

    public void setClick(int click) {
        this.click = click;
    }

    public int getIs_click() {
        return is_click;
    }

    public void setIs_click(int is_click) {
        this.is_click = is_click;
    }

    public int getStatus() {
        return status;
    }
}
