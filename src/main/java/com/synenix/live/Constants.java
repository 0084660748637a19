package com.synenix.live;

import android.os.Environment;

/**
 * 应用内常量: 本地存储目录, 以及微信授权后待用的用户信息.
 */
public class Constants {

    /** 应用在外部存储中的根目录, 以 "/" 结尾 */
    public static final String LOCAL_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/synenix/";

    /** 语音文件缓存目录, 文件名为地址的 MD5 */
    public static final String LOCAL_VOICE_PREFIX = LOCAL_ROOT + "voice/";

    /** 拍照、裁剪、压缩后的图片目录 */
    public static final String ALBUM_PHOTOS_PATH = LOCAL_ROOT + "album/";

    /**
     * 微信授权得到的用户信息. 非空时, 登录页和账号安全页在 onResume 中用它登录或绑定, 用完置空.
     */
    public static WXUserInfo wxUserInfo;

    /**
     * 微信 sns/userinfo 返回的用户信息, 字段名与接口一致.
     */
    public static class WXUserInfo {
        private String openid;
        private String nickname;
        private String headimgurl;

        public String getOpenid() {
            return openid;
        }

        public String getNickname() {
            return nickname;
        }

        public String getHeadimgurl() {
            return headimgurl;
        }
    }
}
