/*
 * Reports native SDK results back to Unity. Every do* helper tags its result with a callback type
 * string and passes it to callback. That method wraps the type, status code and data text into one
 * JSON object and sends it through UnityPlayer.UnitySendMessage to the LoginDefault object's
 * OnChannelGameSdkCallback method. Errors while building or sending the message are logged and
 * swallowed, so callers never see an exception.
 */
package com.elbero.slws;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Unity3D回调
 */
public class Unity3DCallback {

	private static final String TAG = "Unity3DCallback";
	
	/**
	 * Each value goes out verbatim in the callbackType field; code and data are shared fields, so
	 * the receiver tells callbacks apart by this value alone.
	 */
	public static final String CALLBACKTYPE_InitSDK = "InitSDK";
	public static final String CALLBACKTYPE_Login = "Login";
	public static final String CALLBACKTYPE_Logout = "Logout";
	public static final String CALLBACKTYPE_Pay = "Pay";
	public static final String CALLBACKTYPE_UPointCharge = "UPointCharge";
	public static final String CALLBACKTYPE_FloatMenu = "FloatMenu";
	public static final String CALLBACKTYPE_UserCenter = "UserCenter";
	public static final String CALLBACKTYPE_EnterUI = "EnterUI";
	public static final String CALLBACKTYPE_IsVip = "IsVip";
	public static final String CALLBACKTYPE_GetVipInfo = "GetVipInfo";
	public static final String CALLBACKTYPE_ExitSDK = "ExitSDK";
	public static final String CALLBACKTYPE_Custom = "Custom";
	public static final String CALLBACKTYPE_GET_PRODUCT_INFO = "GetProductInfo";
	public static final String CALLBACKTYPE_GameUserAuthentication = "GameUserAuthentication";
	public static void unity3dSendMessage(String msg)
	{
		// UnitySendMessage takes one string argument, which is why every result is packed into
		// JSON text first; the object and method names must match ones in the running Unity scene.
		UnityPlayer.UnitySendMessage("LoginDefault", "OnChannelGameSdkCallback", msg);
	}

	public static void callback(String callbackType, int statusCode, String msg)
	{
		try
		{
			// Example: callback("Login", 0, "ok") sends
			// {"callbackType":"Login","code":0,"data":"ok"}; key order in the text may vary.
			JSONObject jobj = new JSONObject();
			jobj.put("callbackType", callbackType);
			jobj.put("code", statusCode);
			jobj.put("data", msg);
			
			unity3dSendMessage(jobj.toString());
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	public static void doInitResultCallback(int retCode, String msg)
	{
		callback(CALLBACKTYPE_InitSDK, retCode, msg);
	}
	
	public static void doLoginResultCallback(int retCode, String msg)
	{
		callback(CALLBACKTYPE_Login, retCode, msg);
	}
	
	public static void doLogoutCallback(int retCode, String msg)
	{
		callback(CALLBACKTYPE_Logout, retCode, msg);
	}
	
	public static void doPayCallback(int retCode, String cpOrder)
	{
		try
		{
			JSONObject jobj = new JSONObject();
			// The cpOrder object is serialized to text first, so data carries a JSON string inside
			// the outer JSON. doPayCallback(0, "A1") sends data as "{\"cpOrder\":\"A1\"}", which
			// the receiver must parse a second time.
			jobj.put("cpOrder", cpOrder);
			
			callback(CALLBACKTYPE_Pay, retCode, jobj.toString());
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Unlike doPayCallback, passes msg through unwrapped, so the caller chooses the data format.
	 */
	public static void doPayCallbackEx(int retCode, String msg)
	{
		try
		{
			callback(CALLBACKTYPE_Pay, retCode, msg);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	public static void doUPoingChargeCallback(int retCode, String msg) 
	{
		callback(CALLBACKTYPE_UPointCharge, retCode, msg);
	}
	
	public static void doFloatMenuCallback(int retCode, String msg) 
	{
		callback(CALLBACKTYPE_FloatMenu, retCode, msg);
	}
	
	public static void doUserCenterCallback(int retCode, String msg) 
	{
		callback(CALLBACKTYPE_UserCenter, retCode, msg);
	}
	
	public static void doEnterUICallback(int retCode, String msg) 
	{
		callback(CALLBACKTYPE_EnterUI, retCode, msg);
	}
	
	public static void doIsVipCallback(int retCode, boolean isUCVip) 
	{
		// The flag travels as the text "true" or "false", not as a JSON boolean.
		callback(CALLBACKTYPE_IsVip, retCode, String.valueOf(isUCVip));
	}
	
	public static void doGetVipInfoCallback(int retCode, JSONObject jsonUCVipInfo) 
	{
		try
		{
			// A null jsonUCVipInfo throws here and is logged by the catch, so no GetVipInfo
			// callback is sent at all.
			callback(CALLBACKTYPE_GetVipInfo, retCode, jsonUCVipInfo.toString());
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	public static void doExitSDKCallback(int retCode, String msg) 
	{
		callback(CALLBACKTYPE_ExitSDK, retCode, msg);
	}
	
	public static void doCustomCallback(int retCode, String msg) 
	{
		callback(CALLBACKTYPE_Custom, retCode, msg);
	}

	public static void doGetProductInfoCallback(int retCode, String msg) {
		callback(CALLBACKTYPE_GET_PRODUCT_INFO, retCode, msg);
	}
}
