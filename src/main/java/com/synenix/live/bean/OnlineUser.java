package com.synenix.live.bean;

/**
 * User who just came online, filled by ChatManager from a web socket notice. match_rate is
 * shown as is, e.g. "86%".
 */
public class OnlineUser {
    private String id;
    private String nickname;
    private String head_image;
    private int vip;
    private int level;
    private String city;
    private String height;
    private String age;
    private String match_rate;
    /**
     * 1 is a robot, as in ChatUser. Nothing sets it, so it stays 0.
     */
    private int user_type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHead_image() {
        return head_image;
    }

    public void setHead_image(String head_image) {
        this.head_image = head_image;
    }

    public int getVip() {
        return vip;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getMatch_rate() {
        return match_rate;
    }

    public void setMatch_rate(String match_rate) {
        this.match_rate = match_rate;
    }

    public int getUser_type() {
        return user_type;
    }
}
