/*
 * Plain holder of one withdrawal record's date, id, time, amount and status, all kept as strings
 * with unchecked setters. Because the amount is text, callers must parse it before doing any
 * arithmetic; every field is null until it is set.
 */
package com.synenix.live.bean;

public class WithdrawBean {

    private String cdate;
    private String id;
    private String ctime;
    private String amount;
    private String status;

    public void setCdate(String cdate) {
        this.cdate = cdate;
    }

    public String getCdate() {
        return cdate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public String getCtime() {
        return ctime;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
