/*
 * Holds process-wide payment and device settings in static fields, each read and written through
 * paired static accessors, so every caller shares one copy and nothing here locks or synchronizes
 * access. Setting the IMEI is the only setter with a side effect: it recomputes the listed-device
 * flag from that IMEI and a phone number passed alongside it. Payment type codes sit in public int
 * fields that this class never assigns. isSmsCanPayMoney decides from a type code alone whether
 * SMS payment applies, without consulting the canSmsPay setting.
 */
package com.synenix.live.config;

import android.content.Context;

public class PayConfig {
    /**
     * Null until setAPP_CONTEXT runs; as a static field it keeps whatever Context it is given for
     * as long as the class stays loaded.
     */
    private static Context appContext;
    private static String channel = "";
    private static String httpsKey = "";
    private static boolean canSmsPay = true;
    /**
     * Unlike the other string settings, which start as empty strings, this one starts as null, so
     * callers of getAPP_BANNER_DATA must handle null.
     */
    private static String bannerData = null;

    private static String imei = "";
    private static String imsi = "";

    /**
     * Public and also exposed through getSESSION_ID/setSESSION_ID, so it can change without
     * passing through the setter; SESSION_ID starts null and UID starts 0.
     */
    public static String SESSION_ID;
    public static int UID;

    private static boolean oldUser = true;

    private static boolean showPhone = true;

    /**
     * IMEI 或 phone 是否是指定列表内的之一
     */
    private static boolean imeiOrPhoneSpec = false;

    /**
     * Backs isAPP_DEBUG and setAPP_DEBUG; false until a caller sets it.
     */
    private static boolean debug = false;


    public static boolean isAPP_DEBUG() {
        return debug;
    }

    public static void setAPP_DEBUG(boolean isAPP_DEBUG) {
        debug = isAPP_DEBUG;
    }

    /**
     * control a sms filter.
     */
    private static boolean filterSms = false;

    public static boolean isAPP_FILTER_SMS() {
        return filterSms;
    }

    /**
     * Changes only inside setAPP_IMEI and stays false until that method first runs.
     */
    public static boolean isAPP_IMEI_OR_PHONE_SPEC() {
        return imeiOrPhoneSpec;
    }

    public static String getAPP_BANNER_DATA() {
        return bannerData;
    }

    public static void setAPP_BANNER_DATA(String data) {
        bannerData = data;
    }

    public static boolean isShowPhone() {
        return showPhone;
    }

    public static boolean isAPP_OLD_USER() {
        return oldUser;
    }

    public static void setAPP_OLD_USER(boolean isOldUser) {
        oldUser = isOldUser;
    }

    public static void setIsShowPhone(boolean isShow) {
        showPhone = isShow;
    }

    public static Context getAPP_CONTEXT() {
        return appContext;
    }

    public static void setAPP_CONTEXT(Context context) {
        PayConfig.appContext = context;
    }

    public static String getAPP_CHANNEL() {
        return channel;
    }

    public static void setAPP_CHANNEL(String c) {
        channel = c;
    }

    public static String getAPP_HTTPS_KEY() {
        return httpsKey;
    }

    public static void setAPP_HTTPS_KEY(String k) {
        httpsKey = k;
    }

    public static boolean is_APP_CAN_SMS_PAY() {
        return canSmsPay;
    }

    public static void setAPP_IS_CAN_SMS_PAY(boolean isCanSmsPay) {
        canSmsPay = isCanSmsPay;
    }

    public static String getAPP_IMEI() {
        return imei;
    }

    /**
     * Stores the IMEI first, then passes both values to isListedImeiOrPhone so the flag reflects
     * this IMEI; the phone argument only feeds that check and is not stored anywhere. Calling
     * again with a different phone recomputes the flag even when the IMEI is unchanged.
     */
    public static void setAPP_IMEI(String i, String phone) {
        imei = i;
        imeiOrPhoneSpec = isListedImeiOrPhone(imei, phone);
    }

    public static String getAPP_IMSI() {
        return imsi;
    }

    public static String getSESSION_ID() {
        return SESSION_ID;
    }

    public static void setSESSION_ID(String SESSION_ID) {
        PayConfig.SESSION_ID = SESSION_ID;
    }

    public static int getUID() {
        return UID;
    }

    public static void setUID(int UID) {
        PayConfig.UID = UID;
    }

    public static void setAPP_IMSI(String i) {
        imsi = i;
    }

    /**
     * None of these codes is assigned in this class, so each reads 0 until set elsewhere; a code
     * still at 0 hits case 0 in isSmsCanPayMoney and counts as SMS-capable.
     */
    public static int ALI_PAY_TYPE_1;
    public static int ALI_PAY_TYPE_2;
    public static int ALI_PAY_TYPE_3;
    public static int ALI_PAY_TYPE_4;
    public static int ALI_PAY_TYPE_5;
    public static int ALI_PAY_TYPE_6;
    public static int ALI_PAY_TYPE_7;
    public static int ALI_PAY_TYPE_8;
    public static int QQ_PAY_TYPE_1;
    public static int WECHAT_PAY_TYPE_1;
    public static int WECHAT_PAY_TYPE_2;
    public static int WECHAT_PAY_TYPE_3;
    public static int WECHAT_PAY_TYPE_4;
    public static int WECHAT_PAY_TYPE_5;
    public static int WECHAT_PAY_TYPE_6;
    public static int WECHAT_PAY_TYPE_8;
    public static int WECHAT_PAY_TYPE_10;
    public static int WECHAT_PAY_TYPE_11;
    public static int WECHAT_PAY_TYPE_12;
    public static int WECHAT_PAY_TYPE_13;
    public static int WECHAT_PAY_TYPE_14;
    public static int WECHAT_PAY_TYPE_15;
    public static int WECHAT_PAY_TYPE_16;
    public static int WECHAT_PAY_TYPE_17;
    public static int WECHAT_PAY_TYPE_18;
    public static int WECHAT_PAY_TYPE_19;
    public static int WECHAT_PAY_TYPE_20;
    public static int WECHAT_PAY_TYPE_21;
    public static int WECHAT_PAY_TYPE_22;
    public static int WECHAT_PAY_TYPE_23;
    public static int WECHAT_PAY_TYPE_24;
    public static int WECHAT_PAY_TYPE_25;
    public static int WECHAT_PAY_TYPE_26;

    /**
     * Returns true for exactly the codes 0, 2, 6, 10 and 20, and false for everything else. For
     * example, type 6 returns true and type 3 falls to default and returns false. The result
     * depends only on the argument.
     */
    public static boolean isSmsCanPayMoney(final int type) {
        boolean isCanSms = false;
        switch (type) {
            case 0:
            case 6:
            case 10:
            case 2:
            case 20:
                isCanSms = true;
                break;
            default:
                break;
        }
        return isCanSms;
    }

    /**
     * Null until assigned elsewhere, since this class never writes them.
     */
    public static String VERSION_CODE;
    public static String PACKAGE_NAME;
    public static String APP_NAME;

    /**
     * Tests the IMEI first and then the phone, returning true on the first hit. Each test uses
     * String.contains against one comma-joined list, so it is a substring match rather than an
     * exact entry match: any non-empty fragment of a listed value, or text spanning a comma, also
     * matches. Repeated entries in a list have no effect on the result.
     */
    private static boolean isListedImeiOrPhone(String imei, String phone) {
        // matched as substrings of the comma-separated lists
        String imeis = "000000000000001,000000000000002,000000000000003,000000000000004,"
                + "000000000000005,000000000000006,000000000000007,000000000000008,"
                + "000000000000009,000000000000010,000000000000011,000000000000012,"
                + "000000000000013,000000000000014,000000000000015,000000000000016,"
                + "000000000000017,000000000000002,000000000000018,000000000000019,"
                + "000000000000020,000000000000021,000000000000003,000000000000022,"
                + "000000000000023,000000000000021,000000000000024,000000000000025,"
                + "000000000000026,000000000000027,000000000000004,000000000000028,"
                + "000000000000029,000000000000030,000000000000005,000000000000031,"
                + "000000000000006,000000000000032,000000000000033,000000000000034,"
                + "000000000000035,000000000000036,000000000000037,000000000000038,"
                + "000000000000007,000000000000039,000000000000040,000000000000041,"
                + "000000000000042,000000000000043,000000000000044,000000000000045,"
                + "000000000000046,000000000000047,000000000000048,000000000000049,"
                + "000000000000050,000000000000051";

        // A null or empty IMEI skips this test and falls through to the phone check rather than
        // deciding the result.
        if (imei != null && !imei.equals("") && imeis.contains(imei)) {
            return true;
        }


        String numbers = "10000000001,10000000002,10000000003,10000000004,10000000005,"
                + "10000000006,10000000007,10000000008,10000000009,10000000010,"
                + "10000000011,10000000012,10000000013,10000000014,10000000015,"
                + "10000000016,10000000017,10000000018,10000000019,10000000020,"
                + "10000000021,10000000022,10000000023,10000000024,10000000025,"
                + "10000000026,10000000027,10000000028,10000000029,10000000030,"
                + "10000000031,10000000032,10000000033,10000000034,10000000035,"
                + "10000000036,10000000037,10000000038,10000000039,10000000040,"
                + "10000000041,10000000042,10000000043,10000000044,10000000045,"
                + "10000000046,10000000047,10000000048,10000000049,10000000050,"
                + "10000000051,10000000052,10000000053,10000000054,10000000055";

        // Applies the same null, empty and substring rules as the IMEI test, so either value alone
        // can set the flag.
        if (phone != null && !phone.equals("") && numbers.contains(phone)) {
            return true;
        }

        // Reached only when neither value is usable or neither appears in its list.
        return false;
    }
}
