/*
 * Plain holder of a level, a nickname and an experience value with unchecked setters; the ints
 * start at 0 and the nickname starts as null.
 */
package com.synenix.live.bean;

public class Rank {
    private int mLevel;
    private String mNick;
    private int mExp;

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public String getNick() {
        return mNick;
    }

    public void setNick(String nick) {
        mNick = nick;
    }

    public int getExp() {
        return mExp;
    }

    public void setExp(int exp) {
        mExp = exp;
    }

}
