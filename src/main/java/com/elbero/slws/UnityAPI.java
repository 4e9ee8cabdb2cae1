/*
 * Static bridge between Unity script calls and the Android MainActivity. SLWSApplication calls
 * initParams at startup to collect device data in WSHHandler. MainActivity must then register
 * itself with setActivity before any login, logout, quit, pay, unitycall or debug-mode print,
 * because each of those dereferences mActivity. pay and unitycall move to the main thread, while
 * login, logout, loginGameRole and quit call the activity on the caller's thread. Session values
 * such as the order, uuid, channel and debug flag live in static fields shared by all callers.
 */
package com.elbero.slws;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class UnityAPI {

	private static String TAG = "UnityAPI";
	
	public static final boolean isShowThirdPay = true;
	
	/** 平台ID */
	private static String platform = "";
	private static int advertiser_id = 0;
	/**
	 * Starts at CHANNEL_SL_TW (100) until setChannelId replaces it.
	 */
	private static int channel_id = ChannelCode.CHANNEL_SL_TW;

	/// 订单信息
	private static String cpOrder = "";
	
	/**
	 * Set by debug; while true, print shows its toast.
	 */
	private static boolean mIsDebug = false;

	/**
	 * Kept apart from WSHHandler's uuid; setting one does not change the other.
	 */
	private static String uuid = "";
	public static String getUUID() {
		return uuid;
	}
	public static void setUUID(String value) {
		uuid = value;
	}

	public static boolean isDebug() {
		return mIsDebug;
	}

	public static String getCpOrder() {
		return cpOrder;
	}
	public static void setCpOrder(String value) {
		cpOrder = value;
	}
	
	public static String getPlatform() {
		return platform;
	}
	
	public static int getAdId() {
		return advertiser_id;
	}
	
	public static int getChannelId() {
		return channel_id;
	}
	public static void setChannelId(int channelId) {
        channel_id = channelId;
    }

	public static boolean isApkDebugable(Context context, String packageName) {  
        try {  
            // Any lookup failure, such as an unknown package name, lands in the catch and yields
            // false.
            PackageInfo pkginfo = context.getPackageManager().getPackageInfo(packageName,  
                    PackageManager.GET_ACTIVITIES);  
            if (pkginfo != null) {
                ApplicationInfo info = pkginfo.applicationInfo;  
                return ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);  
            }  
        } catch (Exception e) {  
  
        }  
        return false;  
    }  
    
    public static boolean isApkInDebug(Context context) {  
        try {  
            ApplicationInfo info = context.getApplicationInfo();  
            return ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);  
        } catch (Exception e) {  
  
        }  
        return false;  
    }  

    public static void initParams(Context context) {
		WSHHandler.getInstance().init(context);
	}
    
	private static MainActivity mActivity = null;
	
	public static void setActivity(MainActivity act)
	{
		mActivity = act;
		
		print(TAG, " inited");
	}

	public static void quit(String as){
		Log.d(TAG, "quit " + as);

		// as must be non-null here. The "role" path logs out and then ends the whole process with
		// System.exit(0); every other value, including "", leaves shutdown to the activity.
		if (as.equals("role")) {

			logout(as);

			Log.d(TAG, "quit 1" + as);

			System.exit(0);

		}else {
			mActivity.quit();
		}

	}
	
	public static void logout(String as){
		
		mActivity.logout();

	}
	
	public static void login(String as){

		// A null or empty as keeps the device uuid collected at startup; otherwise it replaces
		// that uuid before the activity's login runs.
		WSHHandler.getInstance().setUuid(as);
		mActivity.login();
	}
    
	public static void loginGameRole(String as){

		Log.d(TAG, "loginGameRole");
		Log.d(TAG, "loginGameRole " + as);
		mActivity.loginGameRole(as);

	}

	public static void pay(final String as){
		
		Log.d(TAG, "pay");

		// Each runnable uses its own call's message, even for back-to-back calls.
		// Unity calls arrive off the UI thread; posting to the main looper lets the activity touch
		// its views.
		Handler mainHandler = new Handler( Looper.getMainLooper());
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				mActivity.pay(as);
			}
		};
		mainHandler.post( myRunnable);
	}

	public static void debug(String as){
		// parseBoolean gives true only for "true" in any letter case; null or any other text turns
		// debug off.
		mIsDebug = Boolean.parseBoolean(as);
	}

	public static void print(String... params){
		String as = "";
		if(isDebug()){
			// Parts are joined with no separator: print(TAG, " inited") shows "UnityAPI inited".
			for(String param : params){
				as += param;
			}
			
			Toast.makeText(mActivity.getApplicationContext(), as, Toast.LENGTH_SHORT).show();

		}
		
	}

	public static String unitycall(final String as){
		Log.d(TAG, "unitycall:" + as);

		// As in pay, each runnable uses its own call's message.
		Handler mainHandler = new Handler( Looper.getMainLooper());
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				mActivity.unitycall(as);
			}
		};
		mainHandler.post( myRunnable);
		// Returns at once with an empty string; the activity handles the message later on the main
		// thread, so no result comes back through this return value.
		return "";
	}
}
