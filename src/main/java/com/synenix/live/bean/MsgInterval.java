package com.synenix.live.bean;

/**
 * All three public fields read 0 until assigned.
 */
public class MsgInterval {
    
    /**
     * interval :  new interval
     * stratTime :  start tiime
     * endTime :  end time
     */
    
    public int interval;
    public int stratTime;
    public int endTime;
}
