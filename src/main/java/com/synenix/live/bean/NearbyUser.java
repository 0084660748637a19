package com.synenix.live.bean;

import java.io.Serializable;

/**
 * User near the current one, as radar, shake, publish and eyes-on lists get it. sex is 2 for
 * women; can_say_hi 1 means a greeting may still be sent.
 */
public class NearbyUser implements Serializable {
    private String id;
    private String nickname;
    private String head_image;
    private int sex;
    private String age;
    private String height;
    private String bust;
    private String income;
    private String distance;
    private int can_say_hi;

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead_image() {
        return head_image;
    }

    public int getSex() {
        return sex;
    }

    public String getAge() {
        return age;
    }

    public String getHeight() {
        return height;
    }

    public String getBust() {
        return bust;
    }

    public String getIncome() {
        return income;
    }

    public String getDistance() {
        return distance;
    }

    public int getCan_say_hi() {
        return can_say_hi;
    }

    public void setCan_say_hi(int can_say_hi) {
        this.can_say_hi = can_say_hi;
    }
}
