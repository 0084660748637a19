package com.synenix.live.bean;

/**
 * User invited by the current user, with what the invite earned. Both totals are kept as the
 * String the server sends and parsed by ExtendDetailAdapter.
 */
public class Invite {
    private String nickname;
    private String head_image;
    private String total_extend;
    private String total_amount;

    public String getNickname() {
        return nickname;
    }

    public String getHead_image() {
        return head_image;
    }

    public String getTotal_extend() {
        return total_extend;
    }

    public String getTotal_amount() {
        return total_amount;
    }
}
