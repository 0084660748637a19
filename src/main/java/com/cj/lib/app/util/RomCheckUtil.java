package com.cj.lib.app.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * 判断手机系统 ROM 类型.
 */
public class RomCheckUtil {

    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";

    private RomCheckUtil() {
    }

    /**
     * 小米 MIUI: 系统属性 ro.miui.ui.version.name 有值即为 MIUI.
     */
    public static boolean isMIUI() {
        return !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_VERSION_NAME));
    }

    private static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Throwable e) {
            // Without SystemProperties only the manufacturer is left to go by.
            return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) ? Build.MANUFACTURER : "";
        }
    }
}
