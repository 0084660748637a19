/*
 * Holds one followed-user entry as a serializable record of id, nickname, age, avatar, city,
 * avatar status, photo count, concern flag and sex. Access is through plain getters and setters
 * with no checks or derived values. String fields stay null and int fields stay 0 until they are
 * set.
 */
package com.synenix.live.bean;

import java.io.Serializable;

public class FollowUser implements Serializable {
    private String id;
    private String nickname;
    /**
     * Age is kept as a String rather than a number, so any caller that compares or sorts by age
     * has to parse it first.
     */
    private String age;
    private String head_image;
    private String city;
    private String head_image_status;
    private int photo_num;
    /**
     * The concern flag is a bare int, and nothing in this class gives meaning to its values.
     */
    private int is_concern;
    /**
     * Sex is a raw int code here; this class does not share User's MALE and FEMALE constants.
     */
    private int sex;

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

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getHead_image() {
        return head_image;
    }

    public void setHead_image(String head_image) {
        this.head_image = head_image;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getHead_image_status() {
        return head_image_status;
    }

    public void setHead_image_status(String head_image_status) {
        this.head_image_status = head_image_status;
    }

    public int getPhoto_num() {
        return photo_num;
    }

    public void setPhoto_num(int photo_num) {
        this.photo_num = photo_num;
    }

    public int getIs_concern() {
        return is_concern;
    }

    public void setIs_concern(int is_concern) {
        this.is_concern = is_concern;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }
}
