/*
 * Holds the server host used by the app; SERVER_URL takes the second of two configured hosts.
 */
package com.cj.lib.app;

/**
 * 
 * @ClassName: Constants
 * @Description： app基本信息
 * 
 */
public class Constants {

	private static String firstServerHost = "api-one.example";
	private static String secondServerHost = "api-two.example";

	/** 服务器地址 */
	public static final String SERVER_URL = secondServerHost;

}
