package com.synenix.live.bean;

/**
 * User who answered one of the current user's dates. sex and send_gift are Strings; send_gift
 * "1" means a gift was already sent.
 */
public class MineDate {
    private String id;
    private String nickname;
    private String head_image;
    private String age;
    private String sex;
    private String send_gift;

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead_image() {
        return head_image;
    }

    public String getAge() {
        return age;
    }

    public String getSex() {
        return sex;
    }

    public String getSend_gift() {
        return send_gift;
    }

    public void setSend_gift(String send_gift) {
        this.send_gift = send_gift;
    }
}
