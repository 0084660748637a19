package com.synenix.live.util;

import java.util.regex.Pattern;

/**
 * 输入格式校验.
 */
public class InputCheckUtil {

    /** 中国大陆手机号: 1 开头的 11 位数字 */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /** 18 位身份证号, 末位可为 X */
    private static final Pattern ID_NUMBER = Pattern.compile(
            "^[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[0-9Xx]$");

    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] ID_CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    private InputCheckUtil() {
    }

    public static boolean regexMobileNum(String text) {
        return text != null && MOBILE.matcher(text).matches();
    }

    public static boolean regexEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    /**
     * 身份证号: 格式与末位校验码都须正确.
     */
    public static boolean regexId(String text) {
        if (text == null || !ID_NUMBER.matcher(text).matches()) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (text.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return Character.toUpperCase(text.charAt(17)) == ID_CHECK_CODES[sum % 11];
    }
}
