package com.elbero.slws;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * 设备信息
 */
public class DeviceInfo {

	/**
	 * Filled by the constructor; each stays null where the device does not give it.
	 */
	public static String imei = null;
	public static String imsi = null;
	public static String mac = null;
	public static String sn = null;

	private static final String PREFS = "slws_device";
	private static final String KEY_UUID = "uuid";

	private Context mContext;

	public DeviceInfo(Context context) {
		// The application context is kept, so holding this object never holds an activity.
		mContext = context.getApplicationContext();

		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// The fields are static, so every new DeviceInfo overwrites the values the previous
			// one read.
			imei = tm.getDeviceId();
			imsi = tm.getSubscriberId();
		} catch (SecurityException e) {
			// without READ_PHONE_STATE the ids stay unknown
		}
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mac = wm.getConnectionInfo().getMacAddress();
		sn = Build.SERIAL;
	}

	/**
	 * One random id made at the first call and kept for the life of the install.
	 */
	public String getDeviceUuid() {
		SharedPreferences sp = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String uuid = sp.getString(KEY_UUID, "");
		// An empty value means no id is stored yet. commit writes it to disk before it is
		// returned, so later calls get the same id.
		if (uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			sp.edit().putString(KEY_UUID, uuid).commit();
		}
		return uuid;
	}
}
