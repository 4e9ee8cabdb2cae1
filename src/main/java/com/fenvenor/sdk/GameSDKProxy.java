/*
 * Serves as the one entry point a game calls for login, alias binding, customer reports, Google
 * Play and SDK purchases, info pages, Facebook and chat sharing, and install-event tracking. Each
 * public action stores the caller's activity, callback and server ID in fields of this single
 * instance, then starts a dedicated activity or an HTTP request. The on...Finished methods are the
 * return path: they hand a result to whichever callback was stored last for that flow. init must
 * run first, because it builds the config and login helper that most other methods read. A new
 * call of the same kind replaces the earlier call's callback, server ID and purchase data, so only
 * one flow of each kind is tracked at a time.
 */
package com.fenvenor.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AppsFlyerLib;
import com.fenvenor.sdk.GameSDKConfig.ConfigKey;
import com.fenvenor.sdk.GameSDKConfig.SDKUrl;
import com.fenvenor.sdk.iap.GPPurchaseInfo;
import com.fenvenor.sdk.iap.SDKPurchaseInfo;
import com.fenvenor.sdk.iap.SDKPurchaseRequest;
import com.fenvenor.sdk.ui.CustomerReportActivity;
import com.fenvenor.sdk.ui.EventPageActivity;
import com.fenvenor.sdk.ui.FacebookInviteActivity;
import com.fenvenor.sdk.ui.FacebookPostActivity;
import com.fenvenor.sdk.ui.GPPurchaseItemActivity;
import com.fenvenor.sdk.ui.GameBonusPageActivity;
import com.fenvenor.sdk.ui.GameNewsPageActivity;
import com.fenvenor.sdk.ui.LoginEntryActivity;
import com.fenvenor.sdk.ui.MemberInfoPageActivity;
import com.fenvenor.sdk.ui.SDKDepositActivity;
import com.fenvenor.sdk.ui.SDKPurchaseItemActivity;
import com.fenvenor.sdk.ui.SDKQuickButton;
import com.fenvenor.sdk.ui.SetAliasAccountActivity;
import com.fenvenor.sdk.ui.SetFacebookAliasActivity;
import com.fenvenor.sdk.ui.SetGoogleAliasActivity;
import com.fenvenor.sdk.util.FacebookPostContent;
import com.fenvenor.sdk.util.LoginHelper;
import com.fenvenor.sdk.util.ResourceHelper;
import com.fenvenor.sdk.util.http.HttpAsyncRunner;
import com.fenvenor.sdk.util.http.HttpParameters;
import com.fenvenor.sdk.util.http.HttpRequestListener;
import com.fenvenor.sqlitehelper.SQLiteModel;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameSDKProxy {
	
	//Google IAP 服務
	private IInAppBillingService mService;
	// A SKU query asked for before the billing service connected; it runs on connection.
	private Activity _pendingSkuContext = null;
	private ArrayList<String> _pendingSkuList = null;
	
	/**
	 * Created on the first getInstance call; the private constructor means this is the only
	 * instance the code makes.
	 */
	private static GameSDKProxy _instance = null;
	
	/**
	 * Filled from the config by init; it stays empty if init has not run.
	 */
	private String _gameID = "";
	private String _gameCode = "";
	/**
	 * Replaced by setAvatarInfo and by every call that takes a serverID, so it holds the last one
	 * given; the Google Play purchase log sends this value.
	 */
	private String _serverID = "";
	private String _avatarName = "";

	/**
	 * Activity used to start the SDK screens and to load strings and show toasts. init sets it,
	 * and the SDK purchase, deposit, page and Facebook calls overwrite it with their caller, so
	 * later screens open from the latest of those activities.
	 */
	private Activity _context = null;
	private GameSDKConfig _sdkConfig = null;
	private LoginHelper _loginHelper = null;
	private SDKQuickButton _quickButton;
	private Boolean _isInternalSwitch = false;

	/**
	 * Caller of the latest login, alias, report or SKU query. Both login-success paths read its
	 * application context for tracking, so login or loginByGuest must have set it first.
	 */
	private Activity _callbackContext = null;
	
	//遊戲Proxy呼叫的Callback
	private IGameSDKProxyCallback _loginCallback = null;
	private IGameSDKProxyCallback _logoutCallback = null;
	private IGameSDKProxyCallback _setAliasAccountCallback = null;
	private IGameSDKProxyCallback _customerReportCallback = null;
	private IGameSDKProxyCallback _GPPurchaseItemCallback = null;
	private IGameSDKProxyCallback _GPGetSkuDetailsCallBack = null;
	private IGameSDKProxyCallback _SDKPurchaseItemCallback = null;
	private IGameSDKProxyCallback _SDKDepositCallback = null;
	private IGameSDKProxyCallback _eventPageCallback = null;
	private IGameSDKProxyCallback _facebookPostCallBack = null;
	private IGameSDKProxyCallback _facebookInviteCallBack = null;
	private IGameSDKProxyCallback _setFacebookAliasCallback = null;
	private IGameSDKProxyCallback _setGoogleAliasCallback = null;
	//遊戲Proxy呼叫的Callback
	
	//Service繫結
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// After binding, a query that failed for lack of a connection is replayed with the
			// saved activity, the saved list and the current SKU callback. The field is cleared
			// before the call, so a later reconnection does not replay the same list again.
			mService = IInAppBillingService.Stub.asInterface(service);
			if (_pendingSkuList != null && mService != null) {
				ArrayList<String> skuList = _pendingSkuList;
				_pendingSkuList = null;
				getGPSkuDetails(_pendingSkuContext, _GPGetSkuDetailsCallBack, skuList);
			}
		}
	};
	//Service繫結
	
	//最後一次購買的相關資訊紀錄
	//Google Play購買
	private GPPurchaseInfo _lastGPPurchaseInfo = new GPPurchaseInfo();
	//SDK購買
	private SDKPurchaseInfo _lastSDKPurchaseInfo = new SDKPurchaseInfo();
	//最後一次購買的相關資訊紀錄
	
	//最後一次SDK購買之相關參數，用於重試時使用
	private SDKPurchaseRequest _lastSDKPurchaseRequest = new SDKPurchaseRequest();
	
	//Config檔裡面之值
	public GameSDKConfig getSDKConfig(){
		return _sdkConfig;
	}
	//登入用帳號密碼
	public LoginHelper getLoginHelper(){
		return _loginHelper;
	}
	//取得 Context
	public Activity getContext(){
		return _context;
	}
	//遊戲ID Readonly
	public String getGameID(){
		return _gameID;
	}
	public String getGameCode(){
		return _gameCode;
	}
	//目前選擇的ServerID Readonly
	public String getServerID(){
		return _serverID;
	}
	//目前選擇的AvatarName Readonly
	public String getAvatarName(){
		return _avatarName;
	}
	//上次GoogleIAB購買資訊
	public GPPurchaseInfo getLastGPPurchaseInfo(){
		return _lastGPPurchaseInfo;
	}
	//上次SDKIAB購買資訊
	public SDKPurchaseInfo getLastSDKPurchaseInfo(){
		return _lastSDKPurchaseInfo;
	}
	
	public static GameSDKProxy getInstance(){
		// Lazy creation: the first call builds the instance and later calls return that same
		// object.
		if(_instance==null){
			_instance = new GameSDKProxy();
		}
		return _instance;
	}

	private GameSDKProxy(){

	}


	public void init(Activity context,String SDKKey) {
		// Must run before any other method. It loads the config with the given key, reads the game
		// ID and code, creates the login helper and runs a token check with false. It then starts
		// install tracking with the configured key and device identifiers, configures the Facebook
		// library, and issues a first SKU query so that the billing service is bound early.
		_context = context;

		_sdkConfig = new GameSDKConfig(_context,SDKKey);
		_gameID = _sdkConfig.getValue(ConfigKey.GAME_ID);
		_gameCode = _sdkConfig.getValue(ConfigKey.GAME_CODE);
		_loginHelper = new LoginHelper(_context);
		_loginHelper.checkToken(false);

		// AppsFlyer 初始化
		AppsFlyerLib.getInstance().startTracking(context.getApplication(),_sdkConfig.getStringValue("appsFlyerKey"));
		
		// Concatenating with an empty string turns a null ANDROID_ID into the text "null" instead
		// of a null reference.
		String androidId = ""+Settings.Secure.getString(_context.getContentResolver(),Settings.Secure.ANDROID_ID);
		TelephonyManager tM=(TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
	    String imeiOrg=tM.getDeviceId();
		if (imeiOrg==null)
			imeiOrg = "";
	    AppsFlyerLib.getInstance().setImeiData(imeiOrg);
	    AppsFlyerLib.getInstance().setAndroidIdData(androidId);
		
		SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
		  .setAppId(_sdkConfig.getValue(ConfigKey.FB_APP_ID))
		  .setNamespace(_sdkConfig.getValue(ConfigKey.FB_NAME_SPACE))
		  .setPermissions(_sdkConfig.FBPermissions)
		  .build();		
		SimpleFacebook.setConfiguration(configuration);
		//google play 第一次service init
		ArrayList <String> skuList = new ArrayList<String> ();
		skuList.add("for getGPSkuDetails Service Init");
		getGPSkuDetails(_context, _GPGetSkuDetailsCallBack, skuList);
	}

	/**
	 * Function:
	 * 設定目前所對應之伺服器與AvatarName。
	 * Params:
	 * serverID：伺服器ID
	 * avatarName：AvatarName
	 * Return:
	 * Null
	 */
	public void setAvatarInfo(String serverID,String avatarName){
		_serverID = serverID;
		_avatarName = avatarName;
	}
	
	private void showFloatButton(){
		// Sizes the button to the full display of _context, in pixels. Each call builds a new
		// button and drops the reference to any earlier one.
		DisplayMetrics dm = new DisplayMetrics();
		_context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int vWidth = dm.widthPixels;
		int vHeight = dm.heightPixels;
		_quickButton = new SDKQuickButton(_context);
		_quickButton.show(_context,vWidth,vHeight);
	}
	
	private void hideFloatButton(){
		// Needs onGameStart to have run first, because _quickButton is only created in
		// showFloatButton; the same holds for the two quick-panel methods.
		_quickButton.hide();
	}

	public void showQuickPanel() {
		_quickButton.showQuickPanel();
	}

	public void hideQuickPanel() {
		_quickButton.hideQuickPanel();
	}
	
	/**
	 * Function:
	 * 開啟Game SDK 登入頁面。
	 * Params:
	 * context：呼叫者的Context
	 * callback：當登入/註冊成功結束後要呼叫的Callback Function
	 * Return:
	 * Null
	 */
	public void login (Activity context, IGameSDKProxyCallback callback){
		// The activity and callback are stored before the token check, so either branch that ends
		// in onLoginFinished can reach this callback.
		_callbackContext = context;
		_loginCallback = callback;
		_isInternalSwitch = true;
		_loginHelper.checkToken(true);
	}

	public void loginAfterCheckToken (){
		// Chooses between two paths by whether the login helper holds sign-in data. With data, a
		// "Login" event with the SID type is tracked and the callback fires. Without data, the
		// login entry screen opens from _context.
		if(_loginHelper.hasData()) {
			TrackEvent(_callbackContext.getApplicationContext(), "Login", _loginHelper.getSIDType());
			onLoginFinished();
		}else{
			_context.startActivity(new Intent(_context, LoginEntryActivity.class));
		}
	}
	
	public void loginByGuest (Activity context, IGameSDKProxyCallback callback){
		_callbackContext = context;
		_loginCallback = callback;
		_isInternalSwitch = true;
		_loginHelper.checkTokenByGuest(true);
	}
	
	public void loginByGuest (){
		// Guest variant of the same choice. When no sign-in data exists, a guest sign-in request
		// is sent, but only if a network is connected; otherwise a toast is shown and nothing else
		// happens.
		if(_loginHelper.hasData()) {
			TrackEvent(_callbackContext.getApplicationContext(), "Login", _loginHelper.getSIDType());
			onLoginFinished();
		}else{
			if (!netWorkCheck()){
				Toast.makeText(this.getContext(), 
						this.getContext().getResources().getString(ResourceHelper.getResourceIdentifier(this.getContext(), "string", "networkFail")), 
						Toast.LENGTH_SHORT).show();
				return;
			}
				loginAsGuest();
		}
	}

	private void loginAsGuest(){
		// All messages are read into finals up front so that the asynchronous listener below can
		// use them.
		final String alertWarningTitle = this.getContext().getResources().getString(ResourceHelper.getResourceIdentifier(this.getContext(), "string", "alertWarningTitle"));
		final String alertYes = this.getContext().getResources().getString(ResourceHelper.getResourceIdentifier(this.getContext(), "string", "alertYes"));
		final String alertErrDriverLoginInfo = this.getContext().getResources().getString(ResourceHelper.getResourceIdentifier(this.getContext(), "string", "alertErrDriverLoginInfo"));
		final String serverErrLoadingFlag = this.getContext().getResources().getString(ResourceHelper.getResourceIdentifier(this.getContext(), "string", "serverErrLoadingFlag"));
		final String alertErrTitle = this.getContext().getResources().getString(ResourceHelper.getResourceIdentifier(this.getContext(), "string", "alertErrTitle"));
		final String parseError = this.getContext().getResources().getString(ResourceHelper.getResourceIdentifier(this.getContext(), "string", "parseError"));
		String imeiOrg = "";
		// getDeviceId can return null; it is turned into an empty string so the length checks
		// below stay safe.
		TelephonyManager tM=(TelephonyManager) this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	    imeiOrg=tM.getDeviceId();
		if (imeiOrg==null)
			imeiOrg = "";
		// The Wi-Fi MAC address is preferred over the IMEI, and the IMEI over the ANDROID_ID, as
		// the guest ID.
		WifiManager wifiManager=(WifiManager) this.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo=wifiManager.getConnectionInfo();
		String macAD=wifiInfo.getMacAddress();
		// Android 6 and later give every app this same placeholder instead of the device's address.
		if (macAD==null || macAD.equals("02:00:00:00:00:00"))
			macAD = "";
		String androidId = Settings.Secure.getString(this.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId==null)
			androidId = "";
		String BuildSERIAL = Build.SERIAL;
		// Example: the Wi-Fi address is empty because it was the placeholder, and the IMEI is
		// empty because it was null. A 16-character ANDROID_ID passes the check of more than 5
		// characters and becomes guestID.
		final String guestID;
		// An identifier must be longer than 5 characters to count. If none qualifies, guestID
		// stays empty, a toast is shown and no request is sent.
		if (macAD.length()>5)
			guestID = macAD;
		else if(imeiOrg.length()>5)
			guestID = imeiOrg;
		else if(androidId.length()>5)
			guestID = androidId;
		else{
			Toast.makeText(this.getContext(), alertErrDriverLoginInfo, Toast.LENGTH_SHORT).show();
			guestID = "";
		}
		if(!guestID.equalsIgnoreCase("")){
			// A missing serial is sent as an empty deviceID rather than as null.
			if (BuildSERIAL==null || "".equals(BuildSERIAL))
				BuildSERIAL = "";
			GameSDKConfig config = this.getSDKConfig();
			String restURL = config.getURL(SDKUrl.GUEST_SIGNIN);
			String packID = config.getValue(ConfigKey.PACK_ID);
			String deviceID = BuildSERIAL;
			// The hash input is the pack ID, then the serial, then the guest ID, joined with no
			// separator. For example, "P", "S" and "G" give hashString("PSG"). Changing this order
			// changes the hash sent in the request.
			String hash = config.hashString(""+packID+deviceID+guestID);
			String gameCode = config.getValue(ConfigKey.GAME_CODE);
			String drivetype = "android";
			HttpParameters parameters = new HttpParameters();
			parameters.add("pack",packID);
			parameters.add("deviceID",deviceID);
			parameters.add("guestID",guestID);
			parameters.add("hash",hash);
			parameters.add("gameCode",gameCode);
			parameters.add("drivetype",drivetype);
			parameters.add("country", Locale.getDefault().getCountry());
			HttpAsyncRunner.request (restURL, parameters, "POST", new HttpRequestListener(){
				@Override
				public void onComplete(final String response) {
					// A null response means nothing usable came back. The toast is posted to the
					// activity's UI thread, and the login callback is not called.
					if (response == null){
						getContext().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getContext(), serverErrLoadingFlag, Toast.LENGTH_SHORT).show();
							}
						});
						return;
					}else{
						String decodedResponse = GameSDKUtil.decodeResponse(response);

						JSONObject json = null;
						String resultCode = "0";
						String resultMsg = "";
						String _loginType = "Guest";
						// Fields are read in order, so a partial parse keeps what it reached. If
						// "code" is "1" but "loginType" is missing, the message becomes
						// parseError, the type stays "Guest" and the success path still runs.
						try {
							json = new JSONObject(decodedResponse);
							resultCode = json.getString("code");
							resultMsg = json.getString("msg");
							_loginType = json.getString("loginType");
						} catch (JSONException e) {
							e.printStackTrace();
							resultMsg = parseError;
						}
						
						if("1".equals(resultCode)){
							// Success path: record the login type, store the sign-in data, track
							// "Reg" for a new SID or "Login" otherwise, then notify the login
							// callback.
							try {
								// A failure to write to the database is only printed, so login
								// still completes.
								SQLiteModel.dbEventAdd(getContext().getApplicationContext(),SQLiteModel.EVENTNAME_LOGINTYPE,1,_loginType);
							} catch (Exception e) {
								e.printStackTrace();
							}
							LoginHelper loginHelper = getLoginHelper();
							loginHelper.setSignInData(decodedResponse);
							if(loginHelper.isNewSID()==true)
								TrackEvent(getContext().getApplicationContext(), "Reg", loginHelper.getSIDType());
							else
								TrackEvent(getContext().getApplicationContext(), "Login", loginHelper.getSIDType());
							onLoginFinished();
						}else{
							// A non-"1" code shows the server's message, or parseError if parsing
							// failed before "msg" was read.
							final String toastMsg = resultMsg;
							getContext().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getContext(), toastMsg, Toast.LENGTH_SHORT).show();
								}
							});
							return;
						}
					}
				}

				@Override
				public void onIOException(IOException e) {
					getContext().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getContext(), serverErrLoadingFlag, Toast.LENGTH_SHORT).show();
						}
					});
				}
				
			});
		}
	}

	private boolean netWorkCheck(){
		// Returns true if any network reported by the connectivity service is in the CONNECTED
		// state. It returns false when that service is unavailable or when no network is
		// connected.
		Boolean IsConnected = false;
		ConnectivityManager connectivity = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			for (NetworkInfo network : info) {
				if (network.getState() == NetworkInfo.State.CONNECTED) {
					IsConnected = true;
				}
			}
		}
		return IsConnected;
	}
	
	 //替代登入結束的callback
	public void onLoginFinished(){
		// Delivers the SID now held by the login helper. With no stored callback, login finishes
		// silently.
		if(_loginCallback != null)
			_loginCallback.onFinished(_loginHelper.getSID());
	}
	
	/**
	 * Function:
	 * 登出遊戲。
	 * Params:
	 * Null
	 * Return:
	 * Null
	 */
	public void logout(){
		// Only the helper's sign-in data is cleared. Stored callbacks, the server ID and the
		// avatar name keep their values.
		_loginHelper.clear();
	}

	/**
	 * Function:
	 * 開啟別名帳號註冊頁面。
	 * Params:
	 * context：呼叫者的Context
	 * Callback：當設定別名帳號結束後要呼叫的Callback Function
	 * Return:
	 * Null
	 */
	public void setAliasAccount (Activity context, IGameSDKProxyCallback callback){
		// Nothing happens unless sign-in data exists: the callback is not stored and no screen
		// opens.
		if(_loginHelper.hasData()) {
			_callbackContext = context;
			_setAliasAccountCallback = callback;
			_isInternalSwitch = true;
			_context.startActivity(new Intent(_context, SetAliasAccountActivity.class));
		}
	}
	
	//設定別名帳號結束的callback
	public void onSetAliasAccountFinished(){
		if(_setAliasAccountCallback != null){
			_setAliasAccountCallback.onFinished(_loginHelper.getSID());
		}
	}

	/**
	 * Function:
	 * 設定別名為 Facebook 帳號。
	 * Params:
	 * context：呼叫者的Context
	 * Callback：當設定別名帳號結束後要呼叫的Callback Function
	 * Return:
	 * Null
	 */
	public void setFacebookAlias (Activity context, IGameSDKProxyCallback callback){
		if(_loginHelper.hasData()) {
			_callbackContext = context;
			// The callback goes into the same field that setAliasAccount uses, so
			// onSetAliasAccountFinished is what reports back for Facebook binding; setGoogleAlias
			// below works the same way.
			_setAliasAccountCallback = callback;
			_isInternalSwitch = true;
			_context.startActivity(new Intent(_context, SetFacebookAliasActivity.class));
		}
	}

	/**
	 * Function:
	 * 設定別名為 Google 帳號。
	 * Params:
	 * context：呼叫者的Context
	 * Callback：當設定別名帳號結束後要呼叫的Callback Function
	 * Return:
	 * Null
	 */
	public void setGoogleAlias (Activity context, IGameSDKProxyCallback callback){
		if(_loginHelper.hasData()) {
			_callbackContext = context;
			_setAliasAccountCallback = callback;
			_isInternalSwitch = true;
			_context.startActivity(new Intent(_context, SetGoogleAliasActivity.class));
		}
	}
	
	/**
	 * Function:
	 * 開啟線上客服回報頁面，未登入時開啟登入頁面。
	 * Params:
	 * context：呼叫者的Context
	 * serverID：選取的伺服器ID字串
	 * avatar：AvatarName字串
	 * Return:
	 * Null
	 */
	public void customerReport(Activity context, String serverID, String avatar){
		_callbackContext = context;
		_serverID = serverID;
		_avatarName = avatar;
		_isInternalSwitch = true;
		// The network check runs after the fields are updated, so a failed check still leaves the
		// new server ID and avatar in place.
		if (!netWorkCheck()){
			Toast.makeText(this.getContext(), 
					this.getContext().getResources().getString(ResourceHelper.getResourceIdentifier(this.getContext(), "string", "networkFail")), 
					Toast.LENGTH_SHORT).show();
			return;
		}
		// A non-empty SID opens the report page with the server and avatar as extras; an empty one
		// opens the login entry screen instead.
		if(!getLoginHelper().getSID().equals(null) && !getLoginHelper().getSID().equals("")){
			Intent intent = new Intent(_context, CustomerReportActivity.class);
			intent.putExtra("serverID",serverID);
			intent.putExtra("avatar",avatar);
			_context.startActivity(intent);
		}else{
			_context.startActivity(new Intent(_context, LoginEntryActivity.class));
			return;
		}
	}
	
	/**
	 * Function:
	 * 從 Google Play 取得商品資訊列表。
	 * Params:
	 * context：呼叫者的Context
	 * callback：取得商品資訊後要呼叫的Callback Function
	 * skuList：商品ID列表
	 * Return:
	 * Null
	 */
	public void getGPSkuDetails(Activity context, IGameSDKProxyCallback callback, ArrayList<String> skuList){
		// Each call rebinds with the same connection object. The stored activity and callback are
		// the ones the replay from onServiceConnected uses.
		_callbackContext = context;
		_GPGetSkuDetailsCallBack = callback;
		//bind service
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");		
		serviceIntent.setPackage("com.android.vending");
		// Binding is asynchronous. mService is only assigned in onServiceConnected, so the query
		// below may run before the connection exists; it then runs again on connection.
		context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		// The product IDs go into a bundle under "ITEM_ID_LIST", the key the billing AIDL reads.
		Bundle querySkus = new Bundle();
		String packageName = context.getPackageName();  
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = new Bundle();
		try {
			// Billing API version 3, in-app items. A response code of 0 means success; any other
			// code skips the callback and only unbinds.
			skuDetails =  mService.getSkuDetails(3, packageName, "inapp", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> responseList
				= skuDetails.getStringArrayList("DETAILS_LIST");
				// Each element of DETAILS_LIST is already a JSON string, so the result is an array
				// of strings. For example, two products give ["{...}","{...}"], and that text goes
				// to onGetGPDetailsFinished.
				JSONArray jsArray = new JSONArray(responseList);
				String jsonString = jsArray.toString();
				onGetGPDetailsFinished(jsonString);			
			}

			// Every exit path unbinds once a connection was obtained; without one the query waits
			// for it.
			if (mService != null) {
				context.unbindService(mServiceConn);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			if (mService != null) {
				context.unbindService(mServiceConn);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			if (mService != null) {
				context.unbindService(mServiceConn);
			} else {
				// Reaching here with no connection means mService was null when getSkuDetails ran.
				// The query is saved and runs again when the connection arrives.
				_pendingSkuContext = context;
				_pendingSkuList = skuList;
			}
		}
	}

	/**
	 * Function:
	 * 進行 Google Play 商品購買。
	 * Params:
	 * context：呼叫者的Context
	 * callback：購買完成後要呼叫的Callback Function
	 * serverID：選取的伺服器ID字串
	 * itemID：商品ID字串
	 * itemName：商品名稱字串
	 * payload：商品Payload
	 * Return:
	 * Null
	 */	
	
	public void GPPurchaseItem(Activity context, IGameSDKProxyCallback callback, String serverID, String itemID, String itemName, String payload){
		// Opens the Google Play purchase screen. The purchase callback, server ID and extras are
		// set first so the finish path can use them.
		_callbackContext = context;
		_GPPurchaseItemCallback = callback;
		_serverID = serverID;
		_isInternalSwitch = true;
		// Cleared so a new purchase never reports the previous order; setLastGoogleIABInfo fills
		// it again.
		_lastGPPurchaseInfo.reset();

		Intent intent = new Intent(_context, GPPurchaseItemActivity.class);
		intent.putExtra("serverID",serverID);
		intent.putExtra("itemID",itemID);
		intent.putExtra("itemName",itemName);
		intent.putExtra("payload",payload);
		_context.startActivity(intent);

	}

	//GoogleDetails取完回傳時
	public void onGetGPDetailsFinished(String gpDetailsList){
		// An empty list string is dropped, so the game's SKU callback is not called for it.
		if(!"".equalsIgnoreCase(gpDetailsList)){
			if(_GPGetSkuDetailsCallBack != null)
				_GPGetSkuDetailsCallBack.onFinished(gpDetailsList);
		}
	}
	
	//GooglePuchase完成時
	public void onGPPurchaseItemFinished(String itemID){
		// An empty item ID skips both the callback and the log. The log sends _lastGPPurchaseInfo
		// as it stands, so setLastGoogleIABInfo must be called before this method, or it sends the
		// values left by reset.
		if(!"".equalsIgnoreCase(itemID)){
			if(_GPPurchaseItemCallback != null)
				_GPPurchaseItemCallback.onFinished(itemID);
			IABLogPostBack(
					_loginHelper.getSID(),
					_gameID,
					_serverID,
					_lastGPPurchaseInfo.OrderID,
					_lastGPPurchaseInfo.ProductId);
		}
	}
	
	/**
	 * Function:
	 * 設定 Google Play 購買資訊用。
	 * Params:
	 * orderId：訂單ID
	 * packageName：套件名稱
	 * productId：商品ID
	 * purchaseTime：交易建立時間
	 * purchaseState：交易狀態
	 * developerPayload：Payload
	 * purchaseToken：訂單Token
	 * sdkSignature：簽名資料
	 * originalJson：完整Json資料
	 * originalSignature：原始簽名資料
	 * skuDetails：商品資訊
	 * Return:
	 * Null
	 */
	public void setLastGoogleIABInfo(String orderId,String packageName,String productId,long purchaseTime,
			int purchaseState,String developerPayload,String purchaseToken,
			String sdkSignature,String originalJson,String originalSignature,String skuDetails){
		
		_lastGPPurchaseInfo.setInfo(orderId, packageName, productId, purchaseTime, purchaseState,
				developerPayload, purchaseToken, sdkSignature, originalJson, originalSignature, skuDetails);
	}

	/**
	 * Function:
	 * 進行 SDK 商品購買。
	 * Params:
	 * context：呼叫者的Context
	 * callback：購買完成後要呼叫的Callback Function
	 * serverID：選取的伺服器ID字串
	 * itemID：商品ID字串
	 * itemName：商品名稱字串
	 * payload：商品Payload
	 * Return:
	 * Null
	 */
	public void SDKPurchaseItem(Activity context, IGameSDKProxyCallback callback, String serverID, String itemID, String itemName, String payload){
		// Takes a snapshot of the request, including the SID at this moment, so
		// retryLastSDKPurchase can replay the same purchase.
		_lastSDKPurchaseRequest.context = context;
		_lastSDKPurchaseRequest.callback = callback;
		_lastSDKPurchaseRequest.sid = _loginHelper.getSID();
		_lastSDKPurchaseRequest.gameID = _gameID;
		_lastSDKPurchaseRequest.serverID = serverID;
		_lastSDKPurchaseRequest.itemID = itemID;
		_lastSDKPurchaseRequest.itemName = itemName;
		_lastSDKPurchaseRequest.payload = payload;
		
		// Unlike the Google Play flow, this replaces _context with the caller, and later SDK
		// screens open from it.
		_context = context;
		_SDKPurchaseItemCallback = callback;
		_serverID = serverID;
		_isInternalSwitch = true;
		_lastSDKPurchaseInfo.reset();
		Intent intent = new Intent(_context, SDKPurchaseItemActivity.class);
		intent.putExtra("serverID",serverID);
		intent.putExtra("itemID",itemID);
		intent.putExtra("itemName",itemName);
		intent.putExtra("payload",payload);
		_context.startActivity(intent);
	}
	
	//SDKPuchase完成時
	public void onSDKPurchaseItemFinished(String itemID){
		if(!"".equalsIgnoreCase(itemID)){
			if(_SDKPurchaseItemCallback != null)
				_SDKPurchaseItemCallback.onFinished(itemID);
		}
		// The stored request is reset even when itemID is empty, so a retry is only possible
		// between this purchase call and its finish.
		_lastSDKPurchaseRequest.reset();
	}
	
	/**
	 * Function:
	 * 設定 SDK 購買資訊用。
	 * Params:
	 * orderID：訂單ID(由SDK系統建立之訂單ID)
	 * productId：商品ID
	 * purchaseState：交易狀態
	 * payload：Payload
	 * signature：簽名資料
	 * Return:
	 * Null
	 */
	public void setLastSDKPurchaseInfo(String orderID,String productId,int purchaseState,
			String payload,String signature){
		
		_lastSDKPurchaseInfo.setInfo(orderID, productId, purchaseState, payload, signature);
	}
	
	/**
	 * Function:
	 * 開啟 Game SDK 點數儲值頁面。
	 * Params:
	 * context：呼叫者的Context
	 * callback：儲值結束後要呼叫的Callback Function
	 * serverID：選取的伺服器ID字串
	 * Return:
	 * Null
	 */
	public void SDKDeposit(Activity context, IGameSDKProxyCallback callback, String serverID){
		// Opens the deposit screen from the caller. Any later onSDKDepositFinished goes to this
		// callback.
		_context = context;
		_SDKDepositCallback = callback;
		_serverID = serverID;
		_isInternalSwitch = true;
		
		Intent intent = new Intent(_context, SDKDepositActivity.class);
		intent.putExtra("serverID",serverID);
		_context.startActivity(intent);
	}
	
	//SDK Deposit完成
	public void onSDKDepositFinished(){
		if(_SDKDepositCallback != null){
			_SDKDepositCallback.onFinished("");//SDKdeposit沒有回傳值，此為避免Null造成Callback系統問題
		}
	}
	
	//以最後一次的參數重試 SDK 交易。
	public void retryLastSDKPurchase(){
		// Replays the snapshot through SDKPurchaseItem, which resets the purchase info and takes a
		// new snapshot. The SID is read fresh there, not from the snapshot.
		this.SDKPurchaseItem(_lastSDKPurchaseRequest.context, _lastSDKPurchaseRequest.callback, _lastSDKPurchaseRequest.serverID, _lastSDKPurchaseRequest.itemID, _lastSDKPurchaseRequest.itemName, _lastSDKPurchaseRequest.payload);
	}
	
	public void showEventPage(Activity context,  String serverID){
		// The event, news, bonus and member pages share this pattern: store the caller and the
		// server ID, then open the page with serverID as an extra.
		_context = context;
		_serverID = serverID;
		_isInternalSwitch = true;
		
		Intent intent = new Intent(_context, EventPageActivity.class);
		intent.putExtra("serverID",serverID);
		_context.startActivity(intent);
	}

	public void showGameNewsPage(Activity context, String serverID){
		_context = context;
		_serverID = serverID;
		_isInternalSwitch = true;
		
		Intent intent = new Intent(_context, GameNewsPageActivity.class);
		intent.putExtra("serverID",serverID);
		_context.startActivity(intent);
	}

	public void showGameBonusPage(Activity context, String serverID){
		_context = context;
		_serverID = serverID;
		_isInternalSwitch = true;
		
		Intent intent = new Intent(_context, GameBonusPageActivity.class);
		intent.putExtra("serverID",serverID);
		_context.startActivity(intent);
	}

	public void showMemberInfoPage(Activity context, String serverID){
		_context = context;
		_serverID = serverID;
		_isInternalSwitch = true;
		
		Intent intent = new Intent(_context, MemberInfoPageActivity.class);
		intent.putExtra("serverID",serverID);
		_context.startActivity(intent);
	}

	public void facebookPost(Activity context, IGameSDKProxyCallback callback, FacebookPostContent postContent){
		// Each field of the post content is passed as a separate extra. Any later
		// onFacebookPostFinished goes to this callback.
		_context = context;
		_facebookPostCallBack = callback;
		_isInternalSwitch = true;
		Intent intent = new Intent(_context, FacebookPostActivity.class);
		intent.putExtra("pMsg",postContent.postMsg);
		intent.putExtra("pName",postContent.postName);
		intent.putExtra("pCaption",postContent.postCaption);
		intent.putExtra("pDesc",postContent.postDescription);
		intent.putExtra("pPicture",postContent.postPictureUrl);
		intent.putExtra("pLink",postContent.postLinkUrl);
		_context.startActivity(intent);
	}

	public void onFacebookPostFinished(String postID){
		// An empty post ID is not forwarded. The invite path below follows the same rule for
		// request IDs.
		if(!"".equalsIgnoreCase(postID)){
			if(_facebookPostCallBack != null)
				_facebookPostCallBack.onFinished(postID);
		}
	}

	public void facebookInvite(Activity context, IGameSDKProxyCallback callback, String inviteMsg){
		_context = context;
		_facebookInviteCallBack = callback;
		_isInternalSwitch = true;
		Intent intent = new Intent(_context, FacebookInviteActivity.class);
		intent.putExtra("inviteMsg",inviteMsg);
		_context.startActivity(intent);
	}

	public void onFacebookInviteFinished(String requestID){
		if(!"".equalsIgnoreCase(requestID)){
			if(_facebookInviteCallBack != null)
				_facebookInviteCallBack.onFinished(requestID);
		}
	}

	private void IABLogPostBack(
			String sid,
			String gameID,
			String serverID,
			String orderID,
			String productID){
		
		// Logs a finished Google Play purchase to the tracking URL, with the SID, game, server,
		// order and product.
		HttpParameters parameters = new HttpParameters();
		parameters.add("logType","IAB");
		parameters.add("sid",sid);
		parameters.add("game",gameID);
		parameters.add("server",serverID);
		parameters.add("orderID",orderID);
		parameters.add("productID",productID);
		String _url = _sdkConfig.getURL(SDKUrl.LOG_TRACK);
		// Fire-and-forget: both listener methods ignore the outcome, so a failed log is not
		// retried or reported.
		HttpAsyncRunner.request (_url, parameters, "POST", new HttpRequestListener(){
			@Override
			public void onComplete(final String response) {return;}
			@Override
			public void onIOException(IOException e) {return;}	
		});
		
	}
	
//--------------------------------------------------
//------------------ Game Event定義 ------------------
//--------------------------------------------------
	
	/**
	 * Function:
	 * 當遊戲啟動時呼叫。
	 * Params:
	 * Null
	 * Return:
	 * Null
	 */
	public void onGameStart(){
		// Creates and shows the floating button. The hide and quick-panel calls depend on this
		// having run.
		showFloatButton();
	}
	
	/**
	 * Function:
	 * 當遊戲結束時呼叫。
	 * Params:
	 * Null
	 * Return:
	 * Null
	 */
	public void onGameStop(){
		hideFloatButton();
	}
	
	/**
	 * Function:
	 * 當遊戲暫停時呼叫。
	 * Params:
	 * Null
	 * Return:
	 * Null
	 */
	public void onGamePause(){
		
	}
	
	/**
	 * Function:
	 * 當遊戲暫停結束重新啟動遊戲時呼叫。
	 * Params:
	 * Null
	 * Return:
	 * Null
	 */
	public void onGameResume(){
		
	}
	
	public void TrackEvent(Context context,String eventName, String eventValue){
		// Each tracking method tags events with the SID when one is known. The event value is sent
		// as af_param_1.
		String sid = _loginHelper.getSID();
		if(!sid.equalsIgnoreCase("")){
    		AppsFlyerLib.getInstance().setCustomerUserId(sid);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put( "af_param_1", eventValue );

	    AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), eventName, params);
	}
	
	public void TrackRoleCreated(Context context){
		String sid = _loginHelper.getSID();
		if(!sid.equalsIgnoreCase("")){
    		AppsFlyerLib.getInstance().setCustomerUserId(sid);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// Role creation carries an empty parameter value.
		params.put( "af_param_1", "");

	    AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), "RoleCreate", params);
	}
	
	public void TrackPaymentEvent(Context context,String amount){
		String sid = _loginHelper.getSID();
		if(!sid.equalsIgnoreCase("")){
    		AppsFlyerLib.getInstance().setCustomerUserId(sid);
		}

		Map<String, Object> params = new HashMap<String, Object>();
		// The amount must be an integer string. For example, "150" becomes revenue 150 in TWD,
		// while "9.99" makes Integer.valueOf throw NumberFormatException.
		params.put( "af_revenue", Integer.valueOf(amount));
		params.put( "af_currency", "TWD");
	    AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), "Pay", params);
	}
	
	/**
	 * Returns the stored login type, or "-" when it cannot be found. A toast is shown when there
	 * is no SID or no network, and any exception is printed while the value reached so far is
	 * returned.
	 */
	public String GetLgoinType(Context context){
		String sid = getLoginHelper().getSID();
		String LoginType = "-";
		
		try {
			if(!getLoginHelper().getSID().equals(null) && !getLoginHelper().getSID().equals("")){
				LoginType = SQLiteModel.dbEventGetValue(context, SQLiteModel.EVENTNAME_LOGINTYPE);
				// No value, an empty one or "-" means no type is stored yet, so the server is asked.
				if(LoginType==null || LoginType.equals("") || LoginType.equals("-")){
					if (!netWorkCheck()){
						Toast.makeText(this.getContext(), 
								this.getContext().getResources().getString(ResourceHelper.getResourceIdentifier(this.getContext(), "string", "networkFail")), 
								Toast.LENGTH_SHORT).show();
					}else{
						// The server call returns what is stored in the database right after the
						// request starts. The server's answer is saved when it arrives, so a later
						// call can read it.
						LoginType = getServerLoginType(context,sid);
					}
				}
			}else{
				Toast.makeText(this.getContext(), 
						this.getContext().getResources().getString(ResourceHelper.getResourceIdentifier(this.getContext(), "string", "notLogined")), 
						Toast.LENGTH_SHORT).show();
				LoginType = "-";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return LoginType;
	}
	
	/**
	 * Sends the pack ID, the SID and their hash, then reads the stored type. The request runs
	 * asynchronously, so the database read at the end does not wait for it.
	 */
	private String getServerLoginType(Context context,String sid){
		String _LoginType = "-";
		final String serverErrLoadingFlag = this.getContext().getResources().getString(ResourceHelper.getResourceIdentifier(this.getContext(), "string", "serverErrLoadingFlag"));
		final String parseError = this.getContext().getResources().getString(ResourceHelper.getResourceIdentifier(this.getContext(), "string", "parseError"));
		if(!sid.equalsIgnoreCase("")){
			GameSDKConfig config = this.getSDKConfig();
			String restURL = config.getURL(SDKUrl.SDK_LOGINTYPE);
			String packID = config.getValue(ConfigKey.PACK_ID);
			// The hash input is the pack ID followed directly by the SID. For example, "P" and
			// "123" give hashString("P123").
			String hash = config.hashString(""+packID+sid);
			HttpParameters parameters = new HttpParameters();
			parameters.add("pack",packID);
			parameters.add("sid",sid);
			parameters.add("hash",hash);
			HttpAsyncRunner.request (restURL, parameters, "POST", new HttpRequestListener(){
				@Override
				public void onComplete(final String response) {
					if (response == null){
						getContext().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getContext(), serverErrLoadingFlag, Toast.LENGTH_SHORT).show();
							}
						});
						return;
					}else{
						String decodedResponse = GameSDKUtil.decodeResponse(response);

						JSONObject json = null;
						String resultCode = "0";
						try {
							json = new JSONObject(decodedResponse);
							resultCode = json.getString("code");
							json.getString("msg");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// Only a "1" code stores a type. A missing "LoginType" stores "-", which
						// GetLgoinType treats as not yet known and asks the server for again.
						if("1".equals(resultCode)){
							String _ResponseLoginType = "-";
							
							try {
								_ResponseLoginType = json.getString("LoginType");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								SQLiteModel.dbEventAdd(getContext().getApplicationContext(),SQLiteModel.EVENTNAME_LOGINTYPE,1,_ResponseLoginType);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							getContext().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getContext(), serverErrLoadingFlag, Toast.LENGTH_SHORT).show();
								}
							});
							return;
						}
					}
				}

				@Override
				public void onIOException(IOException e) {
					getContext().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getContext(), serverErrLoadingFlag, Toast.LENGTH_SHORT).show();
						}
					});
				}
				
			});
		}else{
			// An empty SID sends no request and only posts a "not logged in" toast. The stored
			// type is still read and returned below.
			getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getContext().getApplicationContext(), 
							getContext().getApplicationContext().getResources().getString(ResourceHelper.getResourceIdentifier(getContext().getApplicationContext(), "string", "notLogined")), 
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		// Read failures are printed, and the default "-" is returned.
		try {
			_LoginType = SQLiteModel.dbEventGetValue(context, SQLiteModel.EVENTNAME_LOGINTYPE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _LoginType;
        
	}
	public void shareLine(Activity context, String LineText){
		// Plain-text send intent aimed directly at the chat-selection activity of the package
		// named in the component below, wrapped in a chooser.
		Intent shareIntent = new Intent();  
        // 设置分享行为  
        shareIntent.setAction(Intent.ACTION_SEND);  
        // 设置分享内容的类型  
        shareIntent.setType("text/plain");  
        // 添加分享内容  
        shareIntent.putExtra(Intent.EXTRA_TEXT, LineText);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // 指定 Line 的分享頁面  
        ComponentName cn = new ComponentName("jp.naver.line.android","jp.naver.line.android.activity.selectchat.SelectChatActivity");
        // Setting an explicit component means only that activity can take the intent. Starting it
        // fails if that package is not installed.
        shareIntent.setComponent(cn);
        context.startActivity(Intent.createChooser(shareIntent, "Line分享"));  
	}
}
