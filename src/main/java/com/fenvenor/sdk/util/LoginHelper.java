/*
 * Keeps the signed-in session (SDK token, SID, SID type, alias and new-SID flags, publish key) in
 * memory and mirrors the raw sign-in JSON under one SharedPreferences entry named after the
 * package. The constructor reloads that entry, setSignInData stores and parses new JSON, and clear
 * wipes the entry, the fields and the Facebook session, then records a logged-out LOGINTYPE event
 * through SQLiteModel. checkToken and checkTokenByGuest post the token to the verify URL
 * asynchronously and, when asked, hand control back to GameSDKProxy after the check. The callback
 * flag is instance state, so the pending response reads the flag from the latest call.
 */
package com.fenvenor.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.fenvenor.sdk.GameSDKConfig;
import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.GameSDKUtil;
import com.fenvenor.sdk.util.http.HttpAsyncRunner;
import com.fenvenor.sdk.util.http.HttpParameters;
import com.fenvenor.sdk.util.http.HttpRequestListener;
import com.fenvenor.sqlitehelper.SQLiteModel;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLogoutListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

//登入資料輔助類別
public class LoginHelper
{
	private String _SDKToken = "";
	private String _SID = "";
	private String _SIDType = "";
	private String _PublishKey = "";
	/**
	 * These flags hold strings such as "T" or "F". The getters compare case-insensitively against
	 * "T", so any other text reads as false.
	 */
	private String _isNewSID = "F";
	private String _hasAlias = "F";
	
	private Activity _context = null;
	private GameSDKProxy _SDKProxy;
	private String _SPKey = "";
	
	/**
	 * Read inside the HTTP listener when the response arrives, not when the request is made. A
	 * second check started before the first returns changes whether the first one calls back.
	 */
	private Boolean _needCallback = false;
	
	public LoginHelper(Activity context)
	{
		_context = context;
		_SDKProxy = GameSDKProxy.getInstance();
		
		// Derived from the package name, so "com.example.game" becomes "com_example_game_cache".
		_SPKey = _context.getPackageName().replace('.', '_') + "_cache";
		
		// Loading here lets the getters report the last stored sign-in before any network call.
		loadSignInDataFromCache();
	}
	
	public String getSID() 				{ return _SID; }
	public String getSDKToken() 		{ return _SDKToken; }
	public String getPublishKey()		{ return _PublishKey; }
	public String getSIDType()			{ return _SIDType; }
	public Boolean hasAlias() 			{ return _hasAlias.equalsIgnoreCase("T"); }
	public Boolean isNewSID() 			{ return _isNewSID.equalsIgnoreCase("T"); }
	
	/**
	 * With no token it skips the request. With a token, a failed request, a null body or code "0"
	 * clears the session, code "1" records the login type, and any other code leaves the data as
	 * it is. Whichever branch runs, loginAfterCheckToken is called only when the flag is set.
	 */
	public void checkToken(Boolean needCallback) {
		_needCallback =  needCallback;
		
    	if(_SDKToken.equals("") == false){
        	String restURL = _SDKProxy.getSDKConfig().getURL(GameSDKConfig.SDKUrl.TOKEN_VERIFY);
        	HttpParameters parameters = new HttpParameters();
        	parameters.add("token", _SDKToken);
        	
        	HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener() {
    			@Override
    			public void onIOException(IOException e) {
    				// check fail, clear sid
    				clear();
    				if (_needCallback)
    					_SDKProxy.loginAfterCheckToken();
    			}

    			@Override
    			public void onComplete(String response) {
    				if (response == null) {
    					// check fail, clear sid
    					clear();
    					if (_needCallback)
    						_SDKProxy.loginAfterCheckToken();
    				} else {
    					Log.d("checkToken", response);
    					response = GameSDKUtil.decodeResponse(response);
    					// These defaults decide unparseable replies. If the JSON is bad, the code
    					// stays "0" and the session is cleared. If "code" parses but "loginType"
    					// is missing, the code read is kept and the type stays "Guest".
    					String resultCode = "0";
    					String _loginType = "Guest";
    					try {
							JSONObject json = new JSONObject(response);
							resultCode = json.getString("code");
							_loginType = json.getString("loginType");
						} catch (JSONException e) {
						}
    					
    					// Status 1 with the server's login type marks the LOGINTYPE event as
    					// signed in.
    					if ("1".equals(resultCode))
						{
							try {
								SQLiteModel.dbEventAdd(_context, SQLiteModel.EVENTNAME_LOGINTYPE, 1, _loginType);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
    					
    					
    					if ("0".equals(resultCode)) {
    						// check fail, clear sid
    						clear();
    					}
    					
    					Log.d("checkToken onComplete", _needCallback.toString());
    					if (_needCallback)
    						_SDKProxy.loginAfterCheckToken();
    					
    				}
    			}

    		});
    	} else {
    		if (_needCallback)
				_SDKProxy.loginAfterCheckToken();
    	}
	}
	
	/**
	 * Same verification as checkToken. The difference is that with no stored token it starts a
	 * guest login instead of calling loginAfterCheckToken.
	 */
	public void checkTokenByGuest(Boolean needCallback) {
		_needCallback =  needCallback;
		
    	if(_SDKToken.equals("") == false){
        	String restURL = _SDKProxy.getSDKConfig().getURL(GameSDKConfig.SDKUrl.TOKEN_VERIFY);
        	HttpParameters parameters = new HttpParameters();
        	parameters.add("token", _SDKToken);
        	
        	HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener() {
    			@Override
    			public void onIOException(IOException e) {
    				// check fail, clear sid
    				clear();
    				if (_needCallback)
    					_SDKProxy.loginAfterCheckToken();
    			}

    			@Override
    			public void onComplete(String response) {
    				if (response == null) {
    					// check fail, clear sid
    					clear();
    					if (_needCallback)
    						_SDKProxy.loginAfterCheckToken();
    				} else {
    					Log.d("checkToken", response);
    					response = GameSDKUtil.decodeResponse(response);
    					String resultCode = "0";
    					String _loginType = "Guest";
    					try {
							JSONObject json = new JSONObject(response);
							resultCode = json.getString("code");
							_loginType = json.getString("loginType");
						} catch (JSONException e) {
						}
    					
    					if ("1".equals(resultCode))
						{
							try {
								SQLiteModel.dbEventAdd(_context, SQLiteModel.EVENTNAME_LOGINTYPE, 1, _loginType);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
    					
    					
    					if ("0".equals(resultCode)) {
    						// check fail, clear sid
    						clear();
    					}
    					
    					Log.d("checkToken onComplete", _needCallback.toString());
    					if (_needCallback)
    						_SDKProxy.loginAfterCheckToken();
    					
    				}
    			}

    		});
    	} else {
    		if (_needCallback)
    			_SDKProxy.loginByGuest();
    	}
	}
	
	//判斷是否有登入的資料
	public Boolean hasData() {
		// Only the SID is tested. A cached SDK token alone does not count as data.
		if ("".equalsIgnoreCase(_SID)==true)
			return false;
		else
			return true;
	}
	
	//登入資料設置
	public void setSignInData(String signInDataJSONStr) {
		if (_context != null) {
			SharedPreferences cache = _context.getApplicationContext().getSharedPreferences(_SPKey, Context.MODE_PRIVATE);
			// The raw JSON is stored before parsing and with commit, which writes synchronously.
			// The cache therefore keeps the string even when its code is not "1" or it fails to
			// parse.
			cache.edit().putString("SignInCache", signInDataJSONStr).commit();
		}
		
		parseSignInJSON(signInDataJSONStr);
	}
	
	//快取登入資料載入
	public void loadSignInDataFromCache() {
		if (_context != null) {			
			SharedPreferences cache = _context.getSharedPreferences(_SPKey, Context.MODE_PRIVATE);			
			String cacheData = cache.getString("SignInCache", "");
			
			// the cache holds the SDK token, so only its presence is logged
			Log.d("cacheData", cacheData.equals("") ? "empty" : "present");

			// An empty cache leaves every field at its initial value.
			if (cacheData.equals("") == false)
				parseSignInJSON(cacheData);
		}
	}
	
	//登入資料清除
	public void clear() {
		if (_context != null) {
			SharedPreferences cache = _context.getApplicationContext().getSharedPreferences(_SPKey, Context.MODE_PRIVATE);
	    	cache.edit().remove("SignInCache").commit();
		}
		
		// The logout listener only logs. Field and cache clearing below does not wait for it.
		SimpleFacebook _simpleFacebook = SimpleFacebook.getInstance(_context);
		_simpleFacebook.logout(new OnLogoutListener() {

			@Override
			public void onLogout() {
				Log.i("FB", "You are logged out");

			}

		});
	
		_SDKToken = "";
		_SID = "";
		_SIDType = "";
		_PublishKey = "";
		_hasAlias = "F";
		_isNewSID = "F";
		
		//資料庫設成登出
		try {
			// Status 0 with value "-" is the logged-out marker that dbEventGetJSON also returns
			// when no row exists.
			SQLiteModel.dbEventAdd(_context, SQLiteModel.EVENTNAME_LOGINTYPE, 0, "-");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//登入資料解析
	private void parseSignInJSON(String jsonStr) {
		// Fields change only when code is "1". They are assigned one by one, so a key missing
		// partway throws after the earlier fields were already overwritten.
		try {
			JSONObject json = new JSONObject(jsonStr);
			String code = json.getString("code");
			
			if ("1".equals(code)) {
				_SDKToken = json.getString("SDKToken");
				_SID = json.getString("SID");
				_SIDType = json.getString("SIDType");
				_hasAlias = json.getString("hasAlias");
				_isNewSID = json.getString("isNewSID");
				_PublishKey = json.getString("pk");	
				
				// "pk" arrives Base64-encoded and is decoded into a String using the platform
				// default charset.
				byte[] fromBase64 = Base64.decode(_PublishKey, Base64.DEFAULT);
				_PublishKey = new String(fromBase64);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
