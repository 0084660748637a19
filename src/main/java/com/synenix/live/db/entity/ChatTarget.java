/*
 * Holds one chat conversation partner as a database row, keyed by rowId and tied to the logged-in
 * user through mUserId. setValueByChatUser fills it from a ChatUser and turns that bean's boolean
 * flags into 1 or 0 ints. The getters and setters expose each column, and rowId is reached through
 * get_id and set_id.
 */
package com.synenix.live.db.entity;

import com.synenix.live.bean.ChatUser;

public class ChatTarget {

	/**
	 * Boxed, so it can stay null. setValueByChatUser never writes it, so copying a ChatUser into
	 * an existing row keeps that row's key.
	 */
	private Long rowId;//主键ID
	private Integer mId;//目标用户ID
	/**
	 * Set from the userId argument of setValueByChatUser rather than from the ChatUser, so the
	 * same partner copied for two logged-in users gets two different mUserId values.
	 */
	private Integer mUserId;//登录用户ID
	private String  mNickname;//目标用户昵称
	private String  mHeadImageUrl;//目标用户头像
	private int mUnreadNum;//未读消息数量
	private int mDistance;//距离
	/**
	 * When filled by setValueByChatUser, this field and the other flag fields (mIsVip,
	 * mIsFiltered, mEnable, mHaveRedEnvelope, mIsOpenRedEnvelope) hold 1 for true and 0 for false.
	 */
	private int mIsGetReply;//刚刚回复过
	private int mTotalStep;//目标用户的步数
	private int mSpeakerId;//私信达人
	private int mIsVip;//vip用户
	private int mKeepLevel;//连续聊天未回复等级
	private int mUserType;//目标用户类型
	private int mIsFiltered;//此会话是否是被过滤的会话
	private int mEnable;//男用户会话是否可用
	private int mVideoPrice;//视频聊天，价格
	private int mAudioPrice;//语音聊天，价格
	private int mHaveRedEnvelope;//目标用户是否有红包
	private int mIsOpenRedEnvelope;//是否打开过红包
	private String mTitle;//目标用户称号
	private int mLevel;//目标用户等级
	/**
	 * Copied from ChatUser.mNoble; unlike the other fields, it is left out of toString.
	 */
	private int noble;

	/**
	 * Takes every column in declaration order, rowId first and noble last. With this many int
	 * parameters a swapped argument still compiles, so keep call sites aligned with the field
	 * order.
	 */
	public ChatTarget(Long rowId, Integer mId, Integer mUserId, String mNickname,
					  String mHeadImageUrl, int mUnreadNum, int mDistance, int mIsGetReply,
					  int mTotalStep, int mSpeakerId, int mIsVip, int mKeepLevel, int mUserType,
					  int mIsFiltered, int mEnable, int mVideoPrice, int mAudioPrice,
					  int mHaveRedEnvelope, int mIsOpenRedEnvelope, String mTitle, int mLevel, int noble) {
		this.rowId = rowId;
		this.mId = mId;
		this.mUserId = mUserId;
		this.mNickname = mNickname;
		this.mHeadImageUrl = mHeadImageUrl;
		this.mUnreadNum = mUnreadNum;
		this.mDistance = mDistance;
		this.mIsGetReply = mIsGetReply;
		this.mTotalStep = mTotalStep;
		this.mSpeakerId = mSpeakerId;
		this.mIsVip = mIsVip;
		this.mKeepLevel = mKeepLevel;
		this.mUserType = mUserType;
		this.mIsFiltered = mIsFiltered;
		this.mEnable = mEnable;
		this.mVideoPrice = mVideoPrice;
		this.mAudioPrice = mAudioPrice;
		this.mHaveRedEnvelope = mHaveRedEnvelope;
		this.mIsOpenRedEnvelope = mIsOpenRedEnvelope;
		this.mTitle = mTitle;
		this.mLevel = mLevel;
		this.noble = noble;
	}

	/**
	 * Leaves every field at its default: rowId and the Integer and String fields null, the ints 0.
	 */
	public ChatTarget() {
	}

	/**
	 * Overwrites every field except rowId, reading user directly, so a null user throws
	 * NullPointerException before anything is set. For example, a ChatUser with mIsVip true and
	 * mEnable false yields mIsVip 1 and mEnable 0.
	 */
	public void setValueByChatUser(int userId, ChatUser user) {
		setMId(user.mId);
		setMUserId(userId);
		setMNickname(user.mNickname);
		setMHeadImageUrl(user.mHeadImageUrl);
		setMUnreadNum(user.mUnreadNum);
		setMDistance(user.mDistance);
		setMIsGetReply(user.mIsGetReply?1:0);
		setMTotalStep(user.mTotalStep);
		setMSpeakerId(user.mSpeakerId);
		setMIsVip(user.mIsVip?1:0);
		setMKeepLevel(user.mKeepLevel);
		setMUserType(user.mUserType);
		setMIsFiltered(user.mIsFiltered?1:0);
		setMEnable(user.mEnable?1:0);
		setMAudioPrice(user.mAudioPrice);
		setMVideoPrice(user.mVideoPrice);
		setMHaveRedEnvelope(user.mHaveRedEnvelope?1:0);
		setMIsOpenRedEnvelope(user.mIsOpenRedEnvelope?1:0);
		setMTitle(user.mTitle);
		setMLevel(user.mLevel);
		setNoble(user.mNoble);
	}

	@Override
	public String toString() {
		// Labels rowId as _id in the output.
		return "ChatTarget{" +
				"_id=" + rowId +
				", mId=" + mId +
				", mUserId=" + mUserId +
				", mNickname='" + mNickname + '\'' +
				", mHeadImageUrl='" + mHeadImageUrl + '\'' +
				", mUnreadNum=" + mUnreadNum +
				", mDistance=" + mDistance +
				", mIsGetReply=" + mIsGetReply +
				", mTotalStep=" + mTotalStep +
				", mSpeakerId=" + mSpeakerId +
				", mIsVip=" + mIsVip +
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
				'}';
	}
	/**
	 * Accessor pair for rowId, named after the _id label rather than after the field.
	 */
	public Long get_id() {
		return this.rowId;
	}
	public void set_id(Long _id) {
		this.rowId = _id;
	}
	public Integer getMId() {
		return this.mId;
	}
	public void setMId(Integer mId) {
		this.mId = mId;
	}
	public Integer getMUserId() {
		return this.mUserId;
	}
	public void setMUserId(Integer mUserId) {
		this.mUserId = mUserId;
	}
	public String getMNickname() {
		return this.mNickname;
	}
	public void setMNickname(String mNickname) {
		this.mNickname = mNickname;
	}
	public String getMHeadImageUrl() {
		return this.mHeadImageUrl;
	}
	public void setMHeadImageUrl(String mHeadImageUrl) {
		this.mHeadImageUrl = mHeadImageUrl;
	}
	public int getMUnreadNum() {
		return this.mUnreadNum;
	}
	public void setMUnreadNum(int mUnreadNum) {
		this.mUnreadNum = mUnreadNum;
	}
	public int getMDistance() {
		return this.mDistance;
	}
	public void setMDistance(int mDistance) {
		this.mDistance = mDistance;
	}
	public int getMIsGetReply() {
		return this.mIsGetReply;
	}
	public void setMIsGetReply(int mIsGetReply) {
		this.mIsGetReply = mIsGetReply;
	}
	public int getMTotalStep() {
		return this.mTotalStep;
	}
	public void setMTotalStep(int mTotalStep) {
		this.mTotalStep = mTotalStep;
	}
	public int getMSpeakerId() {
		return this.mSpeakerId;
	}
	public void setMSpeakerId(int mSpeakerId) {
		this.mSpeakerId = mSpeakerId;
	}

	public int getMIsVip() {
		return this.mIsVip;
	}

	public void setMIsVip(int mIsVip) {
		this.mIsVip = mIsVip;
	}

	public int getMKeepLevel() {
		return this.mKeepLevel;
	}

	public void setMKeepLevel(int mKeepLevel) {
		this.mKeepLevel = mKeepLevel;
	}

	public int getMUserType() {
		return this.mUserType;
	}

	public void setMUserType(int mUserType) {
		this.mUserType = mUserType;
	}

	public int getMIsFiltered() {
		return this.mIsFiltered;
	}

	public void setMIsFiltered(int mIsFiltered) {
		this.mIsFiltered = mIsFiltered;
	}

	public int getMEnable() {
		return this.mEnable;
	}

	public void setMEnable(int mEnable) {
		this.mEnable = mEnable;
	}

	public int getMAudioPrice() {
		return this.mAudioPrice;
	}

	public void setMAudioPrice(int mAudioPrice) {
		this.mAudioPrice = mAudioPrice;
	}

	public int getMVideoPrice() {
		return this.mVideoPrice;
	}

	public void setMVideoPrice(int mVideoPrice) {
		this.mVideoPrice = mVideoPrice;
	}

	public int getMHaveRedEnvelope() {
		return this.mHaveRedEnvelope;
	}

	public void setMHaveRedEnvelope(int mHaveRedEnvelope) {
		this.mHaveRedEnvelope = mHaveRedEnvelope;
	}

	public int getMIsOpenRedEnvelope() {
		return this.mIsOpenRedEnvelope;
	}

	public void setMIsOpenRedEnvelope(int mIsOpenRedEnvelope) {
		this.mIsOpenRedEnvelope = mIsOpenRedEnvelope;
	}

	public String getMTitle() {
		return this.mTitle;
	}

	public void setMTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public int getMLevel() {
		return this.mLevel;
	}

	public void setMLevel(int mLevel) {
		this.mLevel = mLevel;
	}

	public int getNoble() {
		return noble;
	}

	public void setNoble(int noble) {
		this.noble = noble;
	}
}
