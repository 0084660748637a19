package com.synenix.live.bean;

/**
 * One entry of the area picker, built locally. level 1 is a province, 2 a city and 3 a
 * district.
 */
public class Area {
    private int level;
    private String areaName;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }
}
