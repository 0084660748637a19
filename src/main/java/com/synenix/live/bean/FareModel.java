/*
 * Holds one record of fare and sign-in data. It has a string fare, a sign-in string and total, the
 * last sign time, a status, an int current fare, ctinme, a today flag stored as an int, and a
 * per-day int array. Every method is a plain getter or setter, with no conversion or validation.
 */
package com.synenix.live.bean;

import java.io.Serializable;

public class FareModel implements Serializable{

    private String id;
    private String uid;
    private String fare;
    private String sign_in;
    private int sign_in_total;
    private int last_sign_time;
    private String status;

    public int getCurrent_fare() {
        return current_fare;
    }

    public void setCurrent_fare(int current_fare) {
        this.current_fare = current_fare;
    }

    /**
     * This is an int, while fare is a String; the two are stored separately and nothing here
     * relates them.
     */
    private int current_fare;
    private int ctinme;
    /**
     * Stored as an int code rather than a boolean, so callers must compare the value themselves.
     */
    private int is_sign_today;
    private int[] day_fare;

    public void setId(String id) {
        this.id = id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setFare(String fare) {
        this.fare = fare;
    }

    public void setSign_in(String sign_in) {
        this.sign_in = sign_in;
    }

    public void setSign_in_total(int sign_in_total) {
        this.sign_in_total = sign_in_total;
    }

    public void setLast_sign_time(int last_sign_time) {
        this.last_sign_time = last_sign_time;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCtinme(int ctinme) {
        this.ctinme = ctinme;
    }

    public String getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getFare() {
        return fare;
    }

    public String getSign_in() {
        return sign_in;
    }

    public int getSign_in_total() {
        return sign_in_total;
    }

    public int getLast_sign_time() {
        return last_sign_time;
    }

    public String getStatus() {
        return status;
    }

    public int getCtinme() {
        return ctinme;
    }

    public int getIs_sign_today() {
        return is_sign_today;
    }

    public void setIs_sign_today(int is_sign_today) {
        this.is_sign_today = is_sign_today;
    }

    /**
     * Returns the stored array itself rather than a copy, so a caller's changes to its elements
     * are seen by this object; it is null until set.
     */
    public int[] getDay_fare() {
        return day_fare;
    }

    public void setDay_fare(int[] day_fare) {
        this.day_fare = day_fare;
    }
}
