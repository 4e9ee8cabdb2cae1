/*
 * Lists channel ID numbers as public static int fields; they are not final, so any code can
 * reassign them at runtime.
 */
package com.elbero.slws;

/**
 * 渠道代码
 */
public class ChannelCode {

	/**
	 * Values are sparse: 1, then 10 to 31 with 12 skipped, then separate blocks from 99 up to
	 * 1000; nothing here checks that two names do not share one value.
	 */
	public static int CHANNEL_WSH = 1;
		
	public static int CHANNEL_APPLE = 10;
	public static int CHANNEL_UC = 11;

	public static int CHANNEL_BD = 13;
	public static int CHANNEL_XIAOMI = 14;
	public static int CHANNEL_360 = 15;
	public static int CHANNEL_OPPO = 16;
	public static int CHANNEL_HUAWEI = 17;
	public static int CHANNEL_VIVO = 18;
	public static int CHANNEL_QQ = 19;
	public static int CHANNEL_WEIXIN = 20;
	public static int CHANNEL_DANGLE = 21;
	public static int CHANNEL_AMIGO = 22;
	public static int CHANNEL_MEIZU = 23;
	public static int CHANNEL_LENOVO = 24;
	public static int CHANNEL_4399 = 25;
	public static int CHANNEL_IQIYI = 26;
	public static int CHANNEL_PAPA = 27;
	public static int CHANNEL_LeTV = 28;
	public static int CHANNEL_COOLPAD = 29;
	public static int CHANNEL_PPTV = 30;
	public static int CHANNEL_YUEWEN = 31;
	public static int CHANNEL_CHUJIAN = 99;
	/**
	 * UnityAPI starts its channel at this value, 100, until setChannelId replaces it.
	 */
	public static int CHANNEL_SL_TW = 100;
	public static int CHANNEL_QIPAWANG = 150;
	
	public static int CHANNEL_TW_IOS = 300;
	public static int CHANNEL_CHUJIAN_IOS = 301;
	
	public static int CHANNEL_LY_GC_IOS = 400;
	
	public static int CHANNEL_UC_IOSYY = 800;
	
	public static int CHANNEL_JMSHT = 1000;
	
}
