/*
 * Static holder of device and app values, with one check, isLowerMemoryPhone, built on two of
 * them.
 */
package com.synenix.live.util;

public class Properties {
	public static final String preferences = "com.info.android.gamemarket.liao_preferences";
	public static final int Android4_0 = 14;
	public static String CN;
	/** 手机IMEI */
	public static String IMEI;
	/** 终端型号 */
	public static String phoneModel = "";
	public static String KEY;

	public static String TALKING_APP_ID;
	/** 系统版本 */
	public static int SDK_VERSION;
	/** 手机宽度 */
	public static int phoneWidth;
	/** CPU核心数 */
	public static int CPU_CORES;
	/** 手机总内存 */
	public static int TOTAL_MEMORY;

	public static final String sinaWeibo_APP_KEY = "YOUR_SINA_WEIBO_APP_KEY";
	public static float density;

	public static String VERSION_CODE;
	public static String PACKAGE_NAME;

	  // 判断是否是低内存手机
    public static boolean isLowerMemoryPhone(){
        // Both fields start at 0, so the phone counts as low-memory until they are assigned.
        if(CPU_CORES <= 2 || TOTAL_MEMORY <= 512){
            return true;
        }
        return false;
    }
}
