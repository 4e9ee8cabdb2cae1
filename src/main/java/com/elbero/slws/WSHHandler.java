/*
 * Keeps this device's identifiers in one process-wide instance and builds the JSON strings used
 * for login and device reporting. init reads the identifiers once through DeviceInfo and turns
 * null values into empty strings; setUuid can later swap in a uuid from Unity. Each get* builder
 * adds the caller's fields to the same device block: idfa always empty, plus uuid, imei, mac, sn,
 * imsi and platform_id set to PlatformType.Android. Builders called before init therefore send
 * empty identifiers.
 */
package com.elbero.slws;

import android.content.Context;
import android.util.Log;

import com.elbero.slws.def.PlatformType;

import org.json.JSONObject;

/**
 * WSH处理
 */
public class WSHHandler {
	private static final String TAG = WSHHandler.class.getSimpleName();
	
	/**
	 * Created eagerly at class load behind a private constructor, so getInstance never returns
	 * null and every caller shares one set of fields.
	 */
	private static WSHHandler INSTANCE = new WSHHandler();

	public static WSHHandler getInstance() {
		return INSTANCE;
	}
	
	private Context mContext = null;
	
	public Context getContext() {
		return mContext;
	}

	private String uuid = "";
	private String imei = "";
	private String mac = "";
	private String sn = "";
	private String imsi = "";
	
	private WSHHandler() {
		
	}

	public void init(Context context) {
		mContext = context;
		
		DeviceInfo di = new DeviceInfo(mContext);
		// The uuid is taken as returned, without the null-to-empty guard used for the four static
		// fields below.
		uuid = di.getDeviceUuid();
		imei = DeviceInfo.imei == null ? "" : DeviceInfo.imei;
		mac = DeviceInfo.mac == null ? "" : DeviceInfo.mac;
		sn = DeviceInfo.sn == null ? "" : DeviceInfo.sn;
		imsi = DeviceInfo.imsi == null ? "" : DeviceInfo.imsi;
	}

	public void init(Context context, String uuid) {
		init(context);
		
		// Overrides unconditionally, so a null or empty uuid passed here replaces the device uuid,
		// unlike setUuid.
		this.uuid = uuid;
	}

	public void setUuid(String uuid) {
		if (uuid == null || uuid.length() == 0) {
			// keep the current uuid
		} else {
			this.uuid = uuid;
		}
	}

	/**
	 * If an exception occurs, the catch logs it and the method still returns the keys put so far,
	 * never null.
	 */
	public String getLoginMsg(String token, String account, int account_type_id, int game_id, int advertiser_id,
							  int channel_id, String nice_name, String ext)
	{
		JSONObject jdata = new JSONObject();
		try
		{
			jdata.put("ext", ext);
			jdata.put("nice_name", nice_name);
			jdata.put("game_id", game_id);
			jdata.put("advertiser_id", advertiser_id);
			jdata.put("channel_id", channel_id);
			jdata.put("token", token);
			jdata.put("account", account);
			jdata.put("account_type_id", account_type_id);
			jdata.put("idfa", "");
			jdata.put("uuid", uuid);
			jdata.put("imei", imei);
			jdata.put("mac", mac);
			jdata.put("sn", sn);
			jdata.put("imsi", imsi);
			jdata.put("platform_id", PlatformType.Android);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
		return jdata.toString();
	}

	public String getLoginMsgFingerMotion(String token, String account, int account_type_id, int game_id, int advertiser_id,
							  int channel_id, String nice_name, String userAccount, String ext)
	{
		JSONObject jdata = new JSONObject();
		try
		{
			// Same layout as getLoginMsg plus a userAccount key.
			jdata.put("userAccount", userAccount);
			jdata.put("ext", ext);
			jdata.put("nice_name", nice_name);
			jdata.put("game_id", game_id);
			jdata.put("advertiser_id", advertiser_id);
			jdata.put("channel_id", channel_id);
			jdata.put("token", token);
			jdata.put("account", account);
			jdata.put("account_type_id", account_type_id);
			jdata.put("idfa", "");
			jdata.put("uuid", uuid);
			jdata.put("imei", imei);
			jdata.put("mac", mac);
			jdata.put("sn", sn);
			jdata.put("imsi", imsi);
			jdata.put("platform_id", PlatformType.Android);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}

		return jdata.toString();
	}

	/**
	 * Parameter order differs from getLoginMsg: channel_id comes before game_id, and both are
	 * ints, so swapped arguments still compile. Adds pf, pf_key and payToken and has no ext key.
	 */
	public String getLoginMsgYYB(String nice_name, String pf, String pf_key, String payToken, String token, 
			String account, int account_type_id, int channel_id, int game_id, int advertiser_id)
	{
		JSONObject jdata = new JSONObject();
		try
		{
			jdata.put("game_id", game_id);
			jdata.put("advertiser_id", advertiser_id);
			jdata.put("channel_id", channel_id);
			
			jdata.put("nice_name", nice_name);
			jdata.put("pf", pf);
			jdata.put("pf_key", pf_key);
			jdata.put("payToken", payToken);
			jdata.put("token", token);
			jdata.put("account", account);
			jdata.put("account_type_id", account_type_id);
			jdata.put("idfa", "");
			jdata.put("uuid", uuid);
			jdata.put("imei", imei);
			jdata.put("mac", mac);
			jdata.put("sn", sn);
			jdata.put("imsi", imsi);
			jdata.put("platform_id", PlatformType.Android);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
		return jdata.toString();
	}	
	
	/**
	 * Device block alone, reflecting the latest init or setUuid.
	 */
	public String getDeviceInfo() {
		JSONObject jdata = new JSONObject();
		try
		{
			jdata.put("idfa", "");
			jdata.put("uuid", uuid);
			jdata.put("imei", imei);
			jdata.put("mac", mac);
			jdata.put("sn", sn);
			jdata.put("imsi", imsi);
			jdata.put("platform_id", PlatformType.Android);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
		return jdata.toString();
	}
	
	public String appendNameValue(String jdata, String name, String value)
	{
		JSONObject root;
		try
		{
			// Any existing key with the same name is overwritten: appendNameValue("{\"a\":1}",
			// "a", "x") gives {"a":"x"}. Text that is not a JSON object makes the constructor
			// throw, and the method then returns an empty string rather than the input.
			root = new JSONObject(jdata);
			root.put(name, value);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
			return "";
		}
		return root.toString();
	}

}
