/*
 * Stand-in for com.fm.openinstall.model.AppData of the OpenInstall SDK, which no registry serves:
 * the parameters that an install or wake-up link carried.
 */
package com.fm.openinstall.model;

/**
 * Channel code and custom data of an install or wake-up.
 */
public class AppData {

    private final String channel;
    private final String data;

    public AppData(String channel, String data) {
        this.channel = channel;
        this.data = data;
    }

    /**
     * @return the channel code of the link, null when there is none
     */
    public String getChannel() {
        return channel;
    }

    /**
     * @return the custom data of the link (JSON text), null when there is none
     */
    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "AppData{channel='" + channel + "', data='" + data + "'}";
    }
}
