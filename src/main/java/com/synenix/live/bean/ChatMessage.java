/*
 * Models one chat message: typed content, sender side, timing, contact-masking state, group and
 * sort data, read state, server and local IDs, and an answer pair. The content kind is a code in
 * mContentType, which the is* predicates compare against the MSG_TYPE constants. The contact
 * predicates combine mContactType with either a bracketed marker or an asterisk in mContent. The
 * full-argument constructor sets every stored field at once; the single-argument one starts a
 * message for a target with no speaker. Fields are public and also have getters and setters, so
 * both styles reach the same state.
 */
package com.synenix.live.bean;

/**
 * message bean
 */

public class ChatMessage {

    public final static int MSG_TYPE_TEXT = 1;          // 文本
    public final static int MSG_TYPE_AUDIO = 2;         // 语音
    public final static int MSG_TYPE_PHOTO = 3;         // 图片
    public final static int MSG_TYPE_VIDEO = 4;         // 视频
    public final static int MSG_TYPE_VIDEO_CALL = 5;    // 语音电话
    public final static int MSG_TYPE_GIFT = 6;          // 礼物
    public final static int MSG_TYPE_REQUEST_GIFT = 7;  // GIRL请求礼物
    public final static int MSG_TYPE_SYS_REQUEST_GIFT = 8; //生成礼物请求消息

    /**
     * isPhoto tests this code while isPicture tests MSG_TYPE_PHOTO, so the two predicates are
     * never both true for one message.
     */
    public final static int MSG_TYPE_UNLOCK_PHOTO = 10;

    /* contact */

    public final static int CONTACT_UNKNOWN = 0;        // 未屏蔽联系方式
    public final static int CONTACT_QQ = 1;             // QQ
    public final static int CONTACT_WX = 2;             // 微信
    public final static int CONTACT_PHONE = 3;          // 电话


    /**
     * This is the only sort value named here; ChatUser.isFromFemaleSpecial compares a list's last
     * message against it.
     */
    public final static int SORT_SPECIAL = 1;


    public int mTargetId;       // 消息所在组的id， 对于matchmaker组id=0
    public String mContent;     // 消息内容
    public long mTime;           // 消息发送时间
    public boolean mIsMine;    // 发送或收到
    public int mContentType;    // 内容类型 1文字 2语音 3图片 等
    public int mVoiceTime;      // 语音时间
    public int mSpeakerId;
    public int mContactType;    // 联系方式 0及以下:未屏蔽联系方式;  1:qq; 2:微信; 3:电话
    public int mGroupId;        // 群id
    public int mGroupNextStep;  // matchmaker的阶段
    public int mGroupNextStepInterval; // 消息该回复的时间间隔
    public int mSortType;
    public int mIsRead;         // 是否被读过
    public int mMsgId;            // 服务端给的消息id
    public int mPhotoType;      // 发送照片的类型
    public int mUserId;         // 聊天所有者id


    /**
     * Because this is a boxed Long, it can hold null until set, and toString then prints "null".
     */
    private Long _id;

    public int chatType;

    private String showTime;

    /**
     * Sets mSpeakerId to -1, while the no-arg constructor leaves it at 0, so the two constructors
     * give different speaker defaults.
     */
    public ChatMessage(int targetId) {
        mTargetId = targetId;
        mSpeakerId = -1;
    }

    public ChatMessage() {
    }


    public boolean isText() {
        return mContentType == MSG_TYPE_TEXT;
    }

    public boolean isVoice() {
        return mContentType == MSG_TYPE_AUDIO;
    }

    public boolean isPicture() {
        return mContentType == MSG_TYPE_PHOTO;
    }

    public boolean isVideo() {
        return mContentType == MSG_TYPE_VIDEO;
    }

    /**
     * Tests MSG_TYPE_VIDEO_CALL (5), not MSG_TYPE_AUDIO (2); the value 2 is what isVoice covers.
     */
    public boolean isAudio() {
        return mContentType == MSG_TYPE_VIDEO_CALL;
    }

    /**
     * girl送的礼物
     * @return
     */
    public boolean isPresent() {
        return mContentType == MSG_TYPE_GIFT;
    }

    /**
     * girl请求礼物
     * @return
     */
    public boolean isRequestPresent() {
        return mContentType == MSG_TYPE_REQUEST_GIFT;
    }

    /**
     * 系统请求礼物
     * @return
     */
    public boolean isSysRequestPresent() {
        return mContentType == MSG_TYPE_SYS_REQUEST_GIFT;
    }


    public boolean isPhoto() {
        return mContentType == MSG_TYPE_UNLOCK_PHOTO;
    }


    /* for contact */

    public boolean isContact() {
        // Needs both a positive contact type and the bracketed marker in mContent. A zero or
        // negative type returns false before mContent is read; a positive type with a null
        // mContent throws NullPointerException.
        return mContactType > CONTACT_UNKNOWN && mContent.contains("[[已屏蔽]]");
    }

    public boolean isContactQQ() {
        return mContactType == CONTACT_QQ;
    }

    public boolean isContactWX() {
        return mContactType == CONTACT_WX;
    }

    public boolean isContactPhone() {
        return mContactType == CONTACT_PHONE;
    }

    /**
     * Returns true when type and marker disagree: type 0 with the marker, or type 2 without it.
     * Type 2 with the marker and type 0 without it both give false. mContent is read in every
     * case, so null content throws.
     */
    public boolean isExceptionalContact() {
        return (mContactType <= CONTACT_UNKNOWN && mContent.contains("[[已屏蔽]]")) ||
                (mContactType > CONTACT_UNKNOWN && !mContent.contains("[[已屏蔽]]"));
    }

    /**
     * Matches any asterisk rather than the marker, so a message can count as filtered without
     * counting as a contact, or as both.
     */
    public boolean isContactFiltered() {
        return mContactType > CONTACT_UNKNOWN && mContent.contains("*");
    }

    /* END contact */


    public boolean isGroupMsg() {
        // Any positive group ID counts as a group message; 0 and negative IDs do not.
        return mGroupId > 0 ? true : false;
    }

    public boolean isGroupEqual(int id) {
        return mGroupId == id ? true : false;
    }


    /**
     * showTime is a separately stored string; nothing here derives it from mTime.
     */
    public String getShowTime() {
        return showTime;
    }

    public void setShowTime(String showTime) {
        this.showTime = showTime;
    }

    public int getMTargetId() {
        return mTargetId;
    }

    public void setMTargetId(int mTargetId) {
        this.mTargetId = mTargetId;
    }

    public String getMContent() {
        return mContent;
    }

    public void setMContent(String mContent) {
        this.mContent = mContent;
    }

    public long getMTime() {
        return mTime;
    }

    public void setMTime(long mTime) {
        this.mTime = mTime;
    }

    public boolean getMIsMine() {
        return mIsMine;
    }

    public void setMIsMine(boolean mIsMine) {
        this.mIsMine = mIsMine;
    }

    public int getMContentType() {
        return mContentType;
    }

    public void setMContentType(int mContentType) {
        this.mContentType = mContentType;
    }

    public int getMVoiceTime() {
        return mVoiceTime;
    }

    public void setMVoiceTime(int mVoiceTime) {
        this.mVoiceTime = mVoiceTime;
    }

    public int getMSpeakerId() {
        return mSpeakerId;
    }

    public void setMSpeakerId(int mSpeakerId) {
        this.mSpeakerId = mSpeakerId;
    }

    public int getMContactType() {
        return mContactType;
    }

    public void setMContactType(int mContactType) {
        this.mContactType = mContactType;
    }

    public int getMGroupId() {
        return mGroupId;
    }

    public void setMGroupId(int mGroupId) {
        this.mGroupId = mGroupId;
    }

    public int getMGroupNextStep() {
        return mGroupNextStep;
    }

    public void setMGroupNextStep(int mGroupNextStep) {
        this.mGroupNextStep = mGroupNextStep;
    }

    public int getMGroupNextStepInterval() {
        return mGroupNextStepInterval;
    }

    public void setMGroupNextStepInterval(int mGroupNextStepInterval) {
        this.mGroupNextStepInterval = mGroupNextStepInterval;
    }

    public int getMSortType() {
        return mSortType;
    }

    public void setMSortType(int mSortType) {
        this.mSortType = mSortType;
    }

    public int getMIsRead() {
        return mIsRead;
    }

    public void setMIsRead(int mIsRead) {
        this.mIsRead = mIsRead;
    }

    public int getMMsgId() {
        return mMsgId;
    }

    public void setMMsgId(int mMsgId) {
        this.mMsgId = mMsgId;
    }

    public int getMPhotoType() {
        return mPhotoType;
    }

    public void setMPhotoType(int mPhotoType) {
        this.mPhotoType = mPhotoType;
    }

    public int getMUserId() {
        return mUserId;
    }

    public void setMUserId(int mUserId) {
        this.mUserId = mUserId;
    }

    @Override
    public String toString() {
        // Lists every stored field except chatType and the four answer fields.
        return "ChatMessage{" +
                "_id=" + _id +
                ", mUserId=" + mUserId +
                ", mTargetId=" + mTargetId +
                ", mContent='" + mContent + '\'' +
                ", mTime=" + mTime +
                ", mIsMine=" + mIsMine +
                ", mContentType=" + mContentType +
                ", mVoiceTime=" + mVoiceTime +
                ", mSpeakerId=" + mSpeakerId +
                ", mContactType=" + mContactType +
                ", mGroupId=" + mGroupId +
                ", mGroupNextStep=" + mGroupNextStep +
                ", mGroupNextStepInterval=" + mGroupNextStepInterval +
                ", mSortType=" + mSortType +
                ", mIsRead=" + mIsRead +
                ", mMsgId=" + mMsgId +
                ", mPhotoType=" + mPhotoType +
                ", showTime='" + showTime + '\'' +
                '}';
    }


    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }


    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }


    /**
     * Assigns every stored field, including the four answer fields declared below it, and takes
     * mSpeakerId as given rather than defaulting it to -1.
     */
    public ChatMessage(Long _id, int mUserId, int mTargetId, String mContent, long mTime, boolean mIsMine,
                       int mContentType, int mVoiceTime, int mSpeakerId, int mContactType, int mGroupId,
                       int mGroupNextStep, int mGroupNextStepInterval, int mSortType, int mIsRead,
                       int mMsgId, int mPhotoType, int chatType, String showTime,String answer_one,
                       String answer_two,boolean hasAnwser,int answerType) {
        this._id = _id;
        this.mUserId = mUserId;
        this.mTargetId = mTargetId;
        this.mContent = mContent;
        this.mTime = mTime;
        this.mIsMine = mIsMine;
        this.mContentType = mContentType;
        this.mVoiceTime = mVoiceTime;
        this.mSpeakerId = mSpeakerId;
        this.mContactType = mContactType;
        this.mGroupId = mGroupId;
        this.mGroupNextStep = mGroupNextStep;
        this.mGroupNextStepInterval = mGroupNextStepInterval;
        this.mSortType = mSortType;
        this.mIsRead = mIsRead;
        this.mMsgId = mMsgId;
        this.mPhotoType = mPhotoType;
        this.chatType = chatType;
        this.showTime = showTime;
        this.answer_one = answer_one;
        this.answer_two = answer_two;
        this.hasAnwser = hasAnwser;
        this.answerType = answerType;
    }

    //回答1，回答2
    private String answer_one;
    private String answer_two;
    /**
     * isHasAnwser and getHasAnwser both return this same flag.
     */
    private boolean hasAnwser;//是否已经回答过了
    private int answerType;

    public String getAnswer_one() {
        return answer_one;
    }

    public void setAnswer_one(String answer_one) {
        this.answer_one = answer_one;
    }

    public String getAnswer_two() {
        return answer_two;
    }

    public void setAnswer_two(String answer_two) {
        this.answer_two = answer_two;
    }

    public boolean isHasAnwser() {
        return hasAnwser;
    }

    public void setHasAnwser(boolean hasAnwser) {
        this.hasAnwser = hasAnwser;
    }

    public boolean getHasAnwser() {
        return hasAnwser;
    }

    public int getAnswerType() {
        return answerType;
    }

    public void setAnswerType(int answerType) {
        this.answerType = answerType;
    }
}
