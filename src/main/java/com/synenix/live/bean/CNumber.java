/*
 * Holds a number string, a signed flag parsed from text, and two color resource IDs, each with a
 * plain getter and setter.
 */
package com.synenix.live.bean;

import com.synenix.live.R;

import java.io.Serializable;

public class CNumber implements Serializable {

    private String mCNumber = "";
    private boolean mSigned = false;
    /**
     * The text color defaults to R.color.color_3d3d3d, while the background stays 0 until set.
     */
    private int mTextColorRes = R.color.color_3d3d3d;
    private int mBackgroundColorRes = 0;

    public String getCNumber() {
        return mCNumber;
    }

    public void setCNumber(String CNumber) {
        mCNumber = CNumber;
    }

    /**
     * Only the exact string "1" sets the flag; null, "0" and "true" all clear it, because equals
     * on the literal accepts null.
     */
    public void setSigned(String signed) {
        if ("1".equals(signed)) {
            mSigned = true;
        } else {
            mSigned = false;
        }
    }

    public boolean isSigned() {
        return mSigned;
    }

    public void setTextColorRes(int textColorRes) {
        mTextColorRes = textColorRes;
    }

    public int getTextColorRes() {
        return mTextColorRes;
    }

    public void setBackgroundColorRes(int backgroundColorRes) {
        mBackgroundColorRes = backgroundColorRes;
    }

    public int getBackgroundColorRes() {
        return mBackgroundColorRes;
    }
}
