package com.synenix.live.bean;

/**
 * Entry of the discovery list. sex is kept as a String; "2" is female.
 */
public class Discovery {
    private String id;
    private String nickname;
    private String head_image;
    private String cover;
    private String city;
    private String sex;

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead_image() {
        return head_image;
    }

    public String getCover() {
        return cover;
    }

    public String getCity() {
        return city;
    }

    public String getSex() {
        return sex;
    }
}
