package com.synenix.live.bean;

/**
 * Task of the earn-money list. status "0" is not done, "1" done with the reward to claim,
 * "2" claimed. Type 1 tasks count seconds, so current and complete are durations.
 */
public class TaskModel {
    private String id;
    private String title;
    private int type;
    private String status;
    private int current;
    private int complete;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public int getCurrent() {
        return current;
    }

    public int getComplete() {
        return complete;
    }
}
