/*
 * Holds one chat partner together with the ChatMessage list exchanged with them, plus display,
 * pricing, level and flag fields. Identity is mId alone, so two instances with the same ID are
 * equal whatever their other fields. getMsgGroupId lazily caches the first group message's ID,
 * hasGroupMsg builds on it, setKeepLevel keeps the smallest nonzero level, and copy makes a new
 * instance.
 */
package com.synenix.live.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ChatUser implements Serializable{

    /**
     * These fixed negative IDs name special accounts by constant.
     */
    public static final transient int MATCHMAKER_ID = -1;
    public static final transient int SECRETARY_ID = -2;
    public static final transient int CUSTOMER_SERVICE_ID = -3;
    public static final transient int ASISTAN_ID = -4;

    public int mId;
    public String mNickname;
    public String mHeadImageUrl;
    public ArrayList<ChatMessage> mMsgList = new ArrayList<>();
    public int mUnreadNum;      //未读消息数
    public int mDistance;
    public boolean mIsGetReply;     //是否新消息回复
    /**
     * Because it is transient, Java serialization drops it, and a deserialized instance reads 0.
     */
    public transient int mTotalStep;    //当前列表中最大的阶段
    public int mSpeakerId = -1;
    public boolean mIsVip;          //是不是vip
    /**
     * A value of 0 or below means no group ID has been cached yet; getMsgGroupId fills it in.
     */
    private int mMsgGroupId;        //第一条群消息的组id, 懒加载缓存

    public int mKeepLevel;
    public int mUserType;           //1 机器人

    public boolean mIsFiltered;
    public boolean mEnable;

    public int mVideoPrice;
    public int mAudioPrice;
    public boolean mHaveRedEnvelope;    //是否有红包
    public boolean mIsOpenRedEnvelope;  //是否点击过红包
    public String mTitle;
    public int mLevel;
    public int mNoble;

    @Override
    public String toString() {
        return "ChatUser{" +
                "mId=" + mId +
                ", mNickname='" + mNickname + '\'' +
                ", mHeadImageUrl='" + mHeadImageUrl + '\'' +
                ", mMsgList=" + mMsgList +
                ", mUnreadNum=" + mUnreadNum +
                ", mDistance=" + mDistance +
                ", mIsGetReply=" + mIsGetReply +
                ", mTotalStep=" + mTotalStep +
                ", mSpeakerId=" + mSpeakerId +
                ", mIsVip=" + mIsVip +
                ", mMsgGroupId=" + mMsgGroupId +
                ", mKeepLevel=" + mKeepLevel +
                ", mUserType=" + mUserType +
                ", mIsFiltered=" + mIsFiltered +
                ", mEnable=" + mEnable +
                ", mVideoPrice=" + mVideoPrice +
                ", mAudioPrice=" + mAudioPrice +
                ", mHaveRedEnvelope=" + mHaveRedEnvelope +
                ", mIsOpenRedEnvelope=" + mIsOpenRedEnvelope +
                ", mTitle='" + mTitle + '\'' +
                ", mLevel=" + mLevel +
                ", noble=" + mNoble +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        // The null and class checks run before the identity check, so a subclass instance never
        // equals a ChatUser, even with the same mId.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        final ChatUser other = (ChatUser) obj;
        if (mId == other.mId) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Returning mId keeps hashCode consistent with equals, so hash-based collections key users
        // by ID.
        return mId;
    }

    /**
     * Copies every field, but only shallowly for messages. The new list is separate, so adding or
     * removing messages on the copy leaves the original's list unchanged. The ChatMessage objects
     * themselves are shared, so edits to one show in both.
     */
    public ChatUser copy() {
        ChatUser u = new ChatUser();
        u.mId = this.mId;
        u.mNickname = this.mNickname;
        u.mHeadImageUrl = this.mHeadImageUrl;
        u.mMsgList.addAll(this.mMsgList);
        u.mUnreadNum = this.mUnreadNum;
        u.mDistance = this.mDistance;
        u.mIsGetReply = this.mIsGetReply;
        u.mTotalStep = this.mTotalStep;
        u.mSpeakerId = this.mSpeakerId;
        u.mIsVip = this.mIsVip;
        u.mMsgGroupId = this.mMsgGroupId;
        u.mKeepLevel = this.mKeepLevel;
        u.mUserType = this.mUserType;
        u.mIsFiltered = this.mIsFiltered;
        u.mEnable = this.mEnable;
        u.mVideoPrice = this.mVideoPrice;
        u.mAudioPrice = this.mAudioPrice;
        u.mIsOpenRedEnvelope = this.mIsOpenRedEnvelope;
        u.mHaveRedEnvelope = this.mHaveRedEnvelope;
        u.mTitle = this.mTitle;
        u.mLevel = this.mLevel;
        u.mNoble = this.mNoble;
        return u;
    }


    public boolean hasGroupMsg() {
        return mMsgGroupId > 0 || getMsgGroupId() > 0;
    }

    /**
     * Scans messages in list order and caches the first positive mGroupId. If none is found it
     * returns 0 without caching, so the next call scans again.
     */
    public int getMsgGroupId() {
        if (mMsgGroupId <= 0) {
            for (ChatMessage cm : mMsgList) {
                if (cm.isGroupMsg()) {
                    mMsgGroupId = cm.mGroupId;
                    return mMsgGroupId;
                }
            }
        } else {
            return mMsgGroupId;
        }
        return 0;
    }

    /**
     * Keeps the smallest level and reports whether it changed. Starting from 0, setting 5 gives
     * true; then 7 gives false, 3 gives true, and 3 again gives false. Passing 0 to a nonzero
     * level also counts as smaller, which resets the level to unset.
     */
    public boolean setKeepLevel(int level) {
        boolean isChange;
        if (mKeepLevel == 0) {
            mKeepLevel = level;
            isChange = true;
        } else if (mKeepLevel <= level){
            isChange = false;
        } else {
            mKeepLevel = level;
            isChange = true;
        }
        return isChange;
    }

    public boolean isRobot() {
        return mUserType == 1 ? true : false;
    }

    /**
     * Looks only at the last message in the list; an empty list returns false.
     */
    public boolean isFromFemaleSpecial() {
        int s = mMsgList.size();
        if (s != 0) {
            return mMsgList.get(s - 1).mSortType == ChatMessage.SORT_SPECIAL ? true : false;
        }
        return false;
    }
}
