package com.synenix.live.bean;

/**
 * One record of the call log. start_time is in seconds and duration in seconds; type 1 is a
 * video call, any other a voice call.
 */
public class CallLogBean {
    private int id;
    private int type;
    private int start_time;
    private int duration;
    private int profit;
    private int fare;
    private int user_id;
    private String user_name;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getStart_time() {
        return start_time;
    }

    public int getDuration() {
        return duration;
    }

    public int getProfit() {
        return profit;
    }

    public int getFare() {
        return fare;
    }

    public int getUser_id() {
        return user_id;
    }

    public String getUser_name() {
        return user_name;
    }
}
