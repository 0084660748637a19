package com.synenix.live.util;

import com.synenix.live.BuildConfig;

/**
 * 多包区分: 同一份代码打出的不同马甲包, 由 BuildConfig.PACKGE_TYPE 区分.
 */
public class MultiPackgeUtil {

    private static final String PACKAGE_YUEBEI = "yuebei";

    private MultiPackgeUtil() {
    }

    /**
     * 是否为"约呗"包.
     */
    public static boolean isYuebei() {
        return PACKAGE_YUEBEI.equals(BuildConfig.PACKGE_TYPE);
    }
}
