package com.synenix.live.bean;

/**
 * User who visited the current user's profile. sex is a String; "2" is female.
 */
public class VisitorUser {
    private String id;
    private String sex;
    private String head_image;

    public String getId() {
        return id;
    }

    public String getSex() {
        return sex;
    }

    public String getHead_image() {
        return head_image;
    }
}
