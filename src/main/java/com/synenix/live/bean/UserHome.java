package com.synenix.live.bean;

/**
 * User of the home and same-city lists. online is "0" (can message), "1" (can video) or busy
 * otherwise; sex 2 is female; vip, accept_audio and accept_video are "1" when on.
 */
public class UserHome {
    private String id;
    private String nickname;
    private String head_image;
    private String vip;
    private int level;
    private int sex;
    private String age;
    private String height;
    private String weight;
    private String bust;
    private String online;
    private String distant;
    private int video_price;
    private int audio_price;
    private String accept_audio;
    private String accept_video;
    private String audio_greeting_url;
    private int audio_time;
    private String connection_rate;
    private int pay_call_ranking;
    private int noble;
    private int list_type;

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

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public int getLevel() {
        return level;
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

    public String getWeight() {
        return weight;
    }

    public String getBust() {
        return bust;
    }

    public String getOnline() {
        return online;
    }

    public String getDistant() {
        return distant;
    }

    public int getVideo_price() {
        return video_price;
    }

    public int getAudio_price() {
        return audio_price;
    }

    public String getAccept_audio() {
        return accept_audio;
    }

    public String getAccept_video() {
        return accept_video;
    }

    public String getAudio_greeting_url() {
        return audio_greeting_url;
    }

    public int getAudio_time() {
        return audio_time;
    }

    public String getConnection_rate() {
        return connection_rate;
    }

    public int getPay_call_ranking() {
        return pay_call_ranking;
    }

    public int getNoble() {
        return noble;
    }

    public int getList_type() {
        return list_type;
    }
}
