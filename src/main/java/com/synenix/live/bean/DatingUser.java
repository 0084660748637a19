package com.synenix.live.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Date published by a user, with the users who accepted it. date and place are not sent by
 * the server for listed dates: the list screens fill them from stored or random values. sex is
 * a String, compared as text with the current user's number.
 */
public class DatingUser implements Serializable {
    private String id;
    private String did;
    private String nickname;
    private String head_image;
    private String sex;
    private String age;
    private String title;
    private String content;
    private String date;
    private String place;
    private int show_invite;
    private List<Invitee> invitee;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDid() {
        return did;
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

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public int getShow_invite() {
        return show_invite;
    }

    public void setShow_invite(int show_invite) {
        this.show_invite = show_invite;
    }

    public List<Invitee> getInvitee() {
        return invitee;
    }

    public void setInvitee(List<Invitee> invitee) {
        this.invitee = invitee;
    }

    /**
     * One user who accepted the date; only the avatar is shown.
     */
    public static class Invitee implements Serializable {
        private String head_image;

        public String getHead_image() {
            return head_image;
        }
    }
}
