package com.synenix.live;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean IS_RELEASE = true;
  public static final String APPLICATION_ID = "com.bwgdfb.webwggw";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xingyuan";
  public static final int VERSION_CODE = 240;
  public static final String VERSION_NAME = "2.4.0";
  public static final int innerVersionCode = 2;
  public static final int soDynamicLoad = 0;
  public static final String PACKGE_TYPE = "xingyuan";
  public static final String WX_KEY = "YOUR_WX_APP_ID";
  public static final String WX_SECRET = "YOUR_WX_APP_SECRET";
}
