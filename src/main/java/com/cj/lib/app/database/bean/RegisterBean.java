package com.cj.lib.app.database.bean;

/**
 * register_table 的一行.
 */
public class RegisterBean {

    private String keyName;
    private String guid;
    private long nextCheckTime;
    private int registerState;
    private int apkUpLoadOK;
    private long appHeartTime;
    private String imei;

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public long getNextCheckTime() {
        return nextCheckTime;
    }

    public void setNextCheckTime(long nextCheckTime) {
        this.nextCheckTime = nextCheckTime;
    }

    public int getRegisterState() {
        return registerState;
    }

    public void setRegisterState(int registerState) {
        this.registerState = registerState;
    }

    public int getApkUpLoadOK() {
        return apkUpLoadOK;
    }

    public void setApkUpLoadOK(int apkUpLoadOK) {
        this.apkUpLoadOK = apkUpLoadOK;
    }

    public long getAppHeartTime() {
        return appHeartTime;
    }

    public void setAppHeartTime(long appHeartTime) {
        this.appHeartTime = appHeartTime;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }
}
