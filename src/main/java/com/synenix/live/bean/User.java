/*
 * Holds a user's profile, contact, membership and account fields as one serializable record, read
 * and written through plain accessors. The constructor calls init, which sets most fields to empty
 * strings, zeros or fixed default codes. A few accessors derive their values: gift counts are
 * scaled by a ratio taken from the application's user config manager, the Alipay id maps the
 * literal text "null" to an empty string, and the completeness checks look at the contact fields.
 */
package com.synenix.live.bean;

import android.text.TextUtils;

import com.synenix.live.application.LokApp;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class User implements Serializable {
    /**
     * A fixed serial id lets instances serialized earlier still deserialize after compatible field
     * changes; changing this value makes previously serialized data unreadable.
     */
    private static final long serialVersionUID = 7667191114299135243L;
    /**
     * These sex codes are stored in mSex, and init defaults a new user to MALE. getGiftCount
     * treats every value other than MALE as the scaled case, not only FEMALE.
     */
    public static final int MALE = 1;       //男
    public static final int FEMALE = 2;     //女
    /**
     * 编号:登录以后有
     */
    private int mId;
    /**
     * 用户类型
     */
    private int mIdentity;
    /**
     * 名字：登录成功以后
     */
    private String mName;
    /**
     * 昵称
     */
    private String mNickName;

    /**
     * 头像地址：登录成功以后
     */
    private String mAvatarUrl;
    /**
     * 头像状态
     */
    private String mAvatarStatus;

    /**
     * 会话id
     */
    private String mSessionId;
    /**
     * 密码
     */
    private String mPassword;

    /**
     * 电话
     */
    private String mPhone;

    /**
     * qq
     */
    private String mQQ;

    /**
     * 微信
     */
    private String mWeixin;
    /**
     * 绑定字符串
     */
    private String mAk = "YOUR_AK";

    /**
     * 性别 1 男  2女
     */
    private int mSex;
    /**
     * 胸围
     */
    private String mBust;
    /**
     * 是否打过招呼
     */
    private boolean mIsSaidHello;

    /**
     * 会员类型
     */
    private int mVipType;

    /**
     * 会员购买类型
     */
    private int mVipBuyType;

    /**
     * 会员购买返回的时间
     */
    private int mVipBuyTime;

    /**
     * 礼物数量
     */
    private int mGiftCount;

    /**
     * A raw amount that init resets to 0; unlike mGiftCount, it has no ratio-scaled accessor.
     */
    private int already_buy_gold;

    /**
     * 贴图数量
     */
    private int mStampCount;
    /**
     * 付费状态
     */
    private int mChargeStatus;
    /**
     * 是否屏蔽
     */
    private boolean mIsLock;

    /**
     * 年龄
     */
    private String mAge;
    /**
     * 学历
     */
    private String mEducation;

    /**
     * 年收入
     */
    private String mIncome;
    /**
     * 婚姻状况
     */
    private String mMarried;
    /**
     * 身高
     */
    private String mHeight;
    /**
     * 是否已绑定
     */
    private String mIsBinding;
    /**
     * 微信号
     */
    private String mWeixinId;
    /**
     * 工作
     */
    private String mJob;
    /**
     * qq是否显示
     * 显示：1>
     * 否显示：0
     */
    private String mQQShow;

    /**
     * mPhoneShow是否显示
     * 显示：1>
     * 否显示：0
     */
    private String mPhoneShow;

    /**
     * 微信是否显示
     * 显示：1>
     * 否显示：0
     */
    private String mWeiXinShow;

    /**
     * 省
     */
    private String mProvince;
    /**
     * 市
     */
    private String mCity;
    /**
     * 生日
     */
    private String mBirthday;
    /**
     * 体重
     */
    private String mWeight;
    /**
     * 星座
     */
    private String mConstellation;
    /**
     * 阿里账号
     */
    private String mAliPayId;
    /**
     * 个性签名
     */
    private String mSignature;
    /**
     * 视频聊天价格
     */
    private int mVideoPrice;
    /**
     * 视频聊天免费次数
     */
    private int getFreeVideo;
    /**
     * 语音聊天价格
     */
    private int mAudioPrice;
    /**
     * 注册后是否强制会员
     */
    private int registerCallForceVip;
    /**
     * 贵族v1,v2,v3,...
     */
    private int mNoble;
    /**
     * 等级
     */
    private int mLevel;
    /**
     * 经验值
     */
    private int mExp;
    /**
     * 是否是历史客户
     */
    private boolean mHistoryMan;

    /**
     * 是否免打扰
     */
    private String mIsDisturb;

    /**
     * Calls init so every new instance starts from the same defaults. Fields that init skips keep
     * the Java defaults of null or 0: mName, mAge, mHeight, mIsBinding, mWeixinId, mSignature,
     * getFreeVideo, registerCallForceVip, mNoble and mIsDisturb. mAk keeps its initializer.
     */
    public User() {
        init();
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String nickName) {
        this.mNickName = nickName;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.mAvatarUrl = avatarUrl;
    }

    public String getAvatarStatus() {
        return mAvatarStatus;
    }

    public void setAvatarStatus(String avatarStatus) {
        this.mAvatarStatus = avatarStatus;
    }

    public int getVipType() {
        return mVipType;
    }

    public void setVipType(int vipType) {
        this.mVipType = vipType;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getQQ() {
        return mQQ;
    }

    public void setQQ(String qq) {
        mQQ = qq;
    }

    public int getSex() {
        return mSex;
    }

    public void setSex(int sex) {
        mSex = sex;
    }

    public String getBust() {
        return mBust;
    }

    public void setBust(String bust) {
        this.mBust = bust;
    }

    public String getPhoneShow() {
        return mPhoneShow;
    }

    public void setPhoneShow(String photoShow) {
        this.mPhoneShow = photoShow;
    }

    public String getWeiXinShow() {
        return mWeiXinShow;
    }

    public void setWeiXinShow(String weiXinShow) {
        this.mWeiXinShow = weiXinShow;
    }

    public String getWeixin() {
        return mWeixin;
    }

    public void setWeixin(String weixin) {
        this.mWeixin = weixin;
    }

    public String getQQShow() {
        return mQQShow;
    }

    public void setQQShow(String qqShow) {
        this.mQQShow = qqShow;
    }

    public String getConstellation() {
        return mConstellation;
    }

    public void setConstellation(String constellation) {
        this.mConstellation = constellation;
    }

    public String getWeight() {
        return mWeight;
    }

    public void setWeight(String weight) {
        this.mWeight = weight;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public void setBirthday(String birthday) {
        this.mBirthday = birthday;
    }

    public String getEducation() {
        return mEducation;
    }

    public void setEducation(String education) {
        this.mEducation = education;
    }

    public String getJob() {
        return mJob;
    }

    public void setJob(String job) {
        this.mJob = job;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

    public String getProvince() {
        return mProvince;
    }

    public void setProvince(String province) {
        this.mProvince = province;
    }

    public String getMarried() {
        return mMarried;
    }

    public void setMarried(String married) {
        this.mMarried = married;
    }

    public String getIncome() {
        return mIncome;
    }

    public void setIncome(String income) {
        this.mIncome = income;
    }

    public String getHeight() {
        return mHeight;
    }

    public void setHeight(String height) {
        this.mHeight = height;
    }

    public String getIsBinding() {
        return mIsBinding;
    }

    public void setIsBinding(String isBinding) {
        this.mIsBinding = isBinding;
    }

    /**
     * This value is separate from mWeixin, which is what isCompleteContact checks; it is null on a
     * new instance because init does not set it.
     */
    public String getmWeixinId() {
        return mWeixinId;
    }

    public void setmWeixinId(String weixinId) {
        this.mWeixinId = weixinId;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String signature) {
        this.mSignature = signature;
    }

    public String getAge() {
        return mAge;
    }

    public void setAge(String age) {
        this.mAge = age;
    }

    public int getAlready_buy_gold() {
        return already_buy_gold;
    }

    public void setAlready_buy_gold(int already_buy_gold) {
        this.already_buy_gold = already_buy_gold;
    }

    /**
     * The result depends on mSex. A male user gets the stored count unchanged; any other user with
     * a nonzero count gets the count divided by the configured ratio.
     */
    public int getGiftCount() {
        // A male user gets the stored count as is, and the ratio is never looked up.
        if (getSex() == MALE) {
            return mGiftCount;
        } else if (mGiftCount != 0) {
            // This is integer division, so the fraction is dropped: a count of 25 with a ratio of
            // 10 returns 2.
            return mGiftCount / LokApp.getInstance().getUserConfigManager().getRatio();
        }
        // This line is reached only for a non-male user whose count is 0, so 0 is returned without
        // reading the ratio.
        return mGiftCount;
    }

    /**
     * Unlike getGiftCount, this always divides by the ratio whatever the sex, and it keeps two
     * decimal places instead of truncating.
     */
    public double getGiftShow() {
        // The cast to double makes the division keep its fraction: a count of 25 with a ratio of
        // 10 gives 2.5 here, not 2.
        BigDecimal b = new BigDecimal((double) mGiftCount
                / LokApp.getInstance().getUserConfigManager().getRatio());
        // Rounds half up to two places. A count of 1 with a ratio of 3 gives 0.333…, which returns
        // 0.33; a count of 25 with a ratio of 10 returns 2.5.
        return b.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public void setGiftCount(int giftCount) {
        this.mGiftCount = giftCount;
    }

    public int getStampCount() {
        return mStampCount;
    }

    public void setStampCount(int stampCount) {
        this.mStampCount = stampCount;
    }

    public int getRegisterCallForceVip() {
        return registerCallForceVip;
    }

    public void setRegisterCallForceVip(int registerCallForceVip) {
        this.registerCallForceVip = registerCallForceVip;
    }

    /**
     * The backing field is itself named getFreeVideo, so the accessor names repeat the get prefix.
     */
    public int getGetFreeVideo() {
        return getFreeVideo;
    }

    public void setGetFreeVideo(int getFreeVideo) {
        this.getFreeVideo = getFreeVideo;
    }

    public boolean isSaidHello() {
        return mIsSaidHello;
    }

    public void setIsSaidHello(boolean isSaidHello) {
        this.mIsSaidHello = isSaidHello;
    }

    /**
     * Calling init again on an existing instance resets the same fields in place. Fields it does
     * not list, including mAk after setAk and mName, keep whatever values they already hold.
     */
    public void init() {
        mId = 0;
        mNickName = "";
        mSessionId = "";
        mPassword = "";
        mPhone = "";
        mQQ = "";
        mWeixin = "";
        // The default sex is MALE, so getGiftCount returns the raw count until setSex changes it.
        mSex = MALE;
        mBust = "";
        mAvatarUrl = "";
        // Avatar status starts as the string "0", not as an empty string.
        mAvatarStatus = "0";
        mChargeStatus = 0;
        mIsSaidHello = false;
        mVipType = 0;
        mVipBuyType = 0;
        mVipBuyTime = 0;
        mGiftCount = 0;
        mStampCount = 0;
        mIsLock = false;
        // Income, education, marital status and job start as non-empty code strings rather than
        // "", unlike the other text fields.
        mIncome = "1";
        mEducation = "1";
        mMarried = "1";
        mJob = "7";
        // Per the field comments, "0" means the item is not shown, so the QQ, phone and WeChat
        // contacts start out hidden.
        mQQShow = "0";
        mPhoneShow = "0";
        mWeiXinShow = "0";
        mProvince = "";
        mCity = "";
        mBirthday = "";
        mWeight = "";
        mConstellation = "";
        mAliPayId = "";
        // Identity starts at -1, which keeps it distinct from the 0 used for mId.
        mIdentity = -1;
        mVideoPrice = 0;
        mAudioPrice = 0;
        mLevel = 0;
        mExp = 0;
        mHistoryMan = false;
        already_buy_gold = 0;
    }

    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Returns the value it just stored, so a caller can assign and use it in one expression.
     */
    public String setSessionId(String sessionId) {
        mSessionId = sessionId;
        return mSessionId;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Any nonzero VIP type counts as a member; after init the type is 0, so this returns false.
     */
    public boolean isVip() {
        return mVipType != 0;
    }

    /**
     * Checks the raw stored count and ignores both sex and the ratio, so any positive count
     * returns true even when getGiftCount would round it down to 0.
     */
    public boolean giftUser() {
        return mGiftCount > 0;
    }

    /**
     * Returns true without looking at mProvince or mCity.
     */
    public boolean isCompleteLivingPlace() {
        return true;

    }

    public boolean isCompleteContact() {
        // TextUtils.isEmpty treats null and "" the same way, and one non-empty channel is enough.
        // A fresh instance returns false because init sets all three to "".
        return !TextUtils.isEmpty(mQQ) || !TextUtils.isEmpty(mPhone) || !TextUtils.isEmpty(mWeixin);
    }

    /**
     * Returns true without checking any profile field.
     */
    public boolean isCompleteDetails() {
        return true;
    }

    /**
     * The value comes from the field initializer or from setAk; init never resets it.
     */
    public String getAk() {
        return mAk;
    }

    public void setAk(String ak) {
        this.mAk = ak;
    }

    public int getVipBuyType() {
        return mVipBuyType;
    }

    public void setVipBuyType(int vipBuyType) {
        this.mVipBuyType = vipBuyType;
    }

    public int getVipBuyTime() {
        return mVipBuyTime;
    }

    public void setVipBuyTime(int vipBuyTime) {
        this.mVipBuyTime = vipBuyTime;
    }

    public String getAliPayId() {
        // Only the literal text "null" becomes an empty string; an actual null reference is
        // returned as is. init sets this field to "".
        return "null".equals(mAliPayId) ? "" : mAliPayId;
    }

    public void setAliPayId(String aliPayId) {
        this.mAliPayId = aliPayId;
    }

    public int getIdentity() {
        return mIdentity;
    }

    public void setIdentity(int identity) {
        this.mIdentity = identity;
    }

    public int getVideoPrice() {
        return mVideoPrice;
    }

    public void setVideoPrice(int videoPrice) {
        this.mVideoPrice = videoPrice;
    }

    public int getAudioPrice() {
        return mAudioPrice;
    }

    public void setAudioPrice(int audioPrice) {
        this.mAudioPrice = audioPrice;
    }

    public boolean isHistoryMan() {
        return mHistoryMan;
    }

    public void setHistoryMan(boolean historyMan) {
        this.mHistoryMan = historyMan;
    }

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        this.mLevel = level;
    }

    public int getExp() {
        return mExp;
    }

    public void setExp(int exp) {
        this.mExp = exp;
    }

    /**
     * Returns null on a new instance, because init does not set this field.
     */
    public String getmIsDisturb() {
        return mIsDisturb;
    }

    public void setmIsDisturb(String isDisturb) {
        this.mIsDisturb = isDisturb;
    }

    /**
     * Returns 0 on a new instance, because init does not set this field.
     */
    public int getNoble() {
        return mNoble;
    }

    public void setNoble(int noble) {
        mNoble = noble;
    }
}
