/*
 * Holds one game's SDK configuration, parsed once in the constructor from a string made of a
 * 32-character key, one separator and Base64-encoded JSON. The constructor fills the identifier
 * fields. getValue exposes them and getURL reuses them. getURL(SDKUrl) maps an endpoint to a
 * string-resource path plus a Base64 JSON action block built from those identifiers.
 * getURL(SDKUrl, HashMap) then appends caller parameters as a second Base64 JSON block. Resource
 * lookups go through the Activity passed in at construction, and hashString salts an MD5 digest
 * with the key.
 */
package com.fenvenor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Base64;

import com.fenvenor.sdk.util.MD5Wrapper;
import com.fenvenor.sdk.util.ResourceHelper;
import com.sromku.simple.fb.Permission;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class GameSDKConfig {
	
	Permission FBPermissions[] = {Permission.USER_PHOTOS, Permission.EMAIL, Permission.PUBLISH_ACTION};
	
	private Activity _context;
	
	private String _sdkHash = "";
	
	private String _packID = "";
	private String _gameID = "";
	private String _gameCode = "";
	private String _channelCode = "";
	private String _vendorCode = "";
	
	private String _fbAppID = "";
	private String _fbAppNameSpace = "";
	private String _fbAppSecret = "";
	private String _baseDomain = "";

	public GameSDKConfig(Activity context, String settingStr) {
		_context = context;

		// First 32 characters are the hash key; after one separator character follows the Base64 encoded JSON settings
		String sdkHash = settingStr.substring(0, 32);
		String encoded = settingStr.substring(33);
		// The decoded bytes are turned into a String using the platform default charset.
		String decoded = new String(Base64.decode(encoded, Base64.DEFAULT));
		
		String gameSettings = "";
		String fbSettings = "";
		String baseDomain = "";

		_sdkHash = sdkHash;
		
		// Keys are read in the order P, A, F, D, and the first missing one throws and leaves every
		// later setting at "". For example, without A, neither the Facebook nor the domain
		// settings are taken, even if present.
		try {
			JSONObject json = new JSONObject(decoded);
			
			gameSettings = json.getString("P");
			json.getString("A");
			fbSettings = json.getString("F");
			baseDomain = json.getString("D");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (!"".equalsIgnoreCase(gameSettings)) {
			// Splits on a literal dot: "1.2.X.ch.v" gives packID 1, gameID 2, gameCode X,
			// channelCode ch and vendorCode v. Fewer than five segments throws
			// ArrayIndexOutOfBoundsException out of the constructor.
			String[] ps = gameSettings.split("\\.");
			
			_packID = ps[0];
			_gameID = ps[1];
			_gameCode = ps[2];
			_channelCode = ps[3];
			_vendorCode = ps[4];
		}
		
		if (!"".equalsIgnoreCase(fbSettings)) {
			// Same dot layout with three segments: app ID, then namespace, then secret.
			String[] ps = fbSettings.split("\\.");
			_fbAppID = ps[0];
			_fbAppNameSpace = ps[1];
			_fbAppSecret = ps[2];
		}
		
		if (!"".equalsIgnoreCase(baseDomain)) {
			_baseDomain = baseDomain;
		}
	}
	
	public enum ConfigKey {
		
		PACK_ID,
		GAME_ID,
		GAME_CODE,
		CHANNEL_CODE,
		VENDOR_CODE,
		
		FB_APP_ID,
		FB_SECRET,
		FB_NAME_SPACE
	}
	
	/**
	 * Unset fields come back as "". The base domain has no key here and is used only inside
	 * getURL.
	 */
	public String getValue(ConfigKey key) {
		String val = "";
		
		switch (key) {
		case PACK_ID:
			val = _packID;
			break;
		case GAME_ID:
			val = _gameID;
			break;
		case GAME_CODE:
			val = _gameCode;
			break;
		case CHANNEL_CODE:
			val = _channelCode;
			break;
		case VENDOR_CODE:
			val = _vendorCode;
			break;
		case FB_APP_ID:
			val = _fbAppID;
			break;
		case FB_SECRET:
			val = _fbAppSecret;
			break;
		case FB_NAME_SPACE:
			val = _fbAppNameSpace;
			break;
		default:
			break;
		}
		
		return val;
	}
	
	public enum SDKUrl {
		
		ACC_SIGNIN,
		ACC_SIGNUP,
		FB_AUTH,
		FB_SIGNIN,
		GUEST_SIGNIN,
		SET_ALIAS,
		TOKEN_VERIFY,
		REPORT,
		GP_PURCHASE,
		GP_PURCHASE_VERIFY,
		CHECK_ITEM_INFO,
		SDK_PURCHASE,
		SDK_DEPOSIT,
		EVENT_PAGE,
		LOG_TRACK,
		MEMBER_INFO,
		GAME_NEWS,
		GAME_BONUS,
		GP_SIGNIN,
		SET_GOOGLEALIAS,
		SET_FACEBOOKALIAS,
		REPEAT_ACC,
		SDK_LOGINTYPE,
	}
	
	/**
	 * Starts from getURL(api) and adds a second JSON block whose first entry is always
	 * "debug":"0". Each map entry follows, with key and value stringified and quoted by
	 * JSONObject.quote in HashMap iteration order. For example, {uid=7} yields
	 * {"debug":"0","uid":"7"}, which is Base64-encoded without line breaks and appended as
	 * &params=.
	 */
	public String getURL(SDKUrl api, HashMap<String, String> params) {
		
		String cmd = this.getURL(api);
		String methodParams = "\"" + "debug" + "\":\"" + "0" + "\"";
		
		for (Object key : params.keySet()) {
			methodParams += ("," + JSONObject.quote(String.valueOf(key)) +
					":" + JSONObject.quote(String.valueOf(params.get(key))));
		}
		
		methodParams = "{" + methodParams + "}";
		
		return cmd + "&params=" + new String(Base64.encode(methodParams.getBytes(), Base64.NO_WRAP));
	}
	
	@SuppressLint("DefaultLocale")
	public String getURL(SDKUrl api) {
		
		String apiKey = "";
		String apiName = "";
		String apiPath = "";
		
		switch (api) {
		case ACC_SIGNIN:
			apiKey = "com_gamesdk_p_asi";
			apiName = "ACC_SIGNIN";
			break;
		case ACC_SIGNUP:
			apiKey = "com_gamesdk_p_asu";
			apiName = "ACC_SIGNUP";
			break;
		case FB_AUTH:
			apiKey = "com_gamesdk_p_fa";
			apiName = "FB_AUTH";
			break;
		case FB_SIGNIN:
			apiKey = "com_gamesdk_p_fsi";
			apiName = "FB_SIGNIN";
			break;
		case GUEST_SIGNIN:
			apiKey = "com_gamesdk_p_gsi";
			apiName = "GUEST_SIGNIN";
			break;
		case SET_ALIAS:
			apiKey = "com_gamesdk_p_ali";
			apiName = "SET_ALIAS";
			break;
		case TOKEN_VERIFY:
			apiKey = "com_gamesdk_p_tvf";
			apiName = "TOKEN_VERIFY";
			break;
		case REPORT:
			apiKey = "com_gamesdk_p_rep";
			apiName = "REPORT";
			break;		
		case GP_PURCHASE:
			apiKey = "com_gamesdk_p_gpr";
			apiName = "GP_PURCHASE";
			break;
		case GP_PURCHASE_VERIFY:
			apiKey = "com_gamesdk_p_gpv";
			apiName = "GP_PURCHASE_VERIFY";
			break;
		case CHECK_ITEM_INFO:
			apiKey = "com_gamesdk_p_chk";
			apiName = "CHECK_ITEM_INFO";
			break;
			
		case SDK_PURCHASE:
			apiKey = "com_gamesdk_p_spr";
			apiName = "SDK_PURCHASE";
			break;
		case SDK_DEPOSIT:
			apiKey = "com_gamesdk_p_dep";
			apiName = "DEPOSIT";
			break;
		case EVENT_PAGE:
			apiKey = "com_gamesdk_p_evt";
			apiName = "EVENT";
			break;
		case LOG_TRACK:
			apiKey = "com_gamesdk_p_lt";
			apiName = "LOG_TRACK";
			break;
		case MEMBER_INFO:
			apiKey = "com_gamesdk_p_web";
			apiName = "MEMBER_INFO";
			break;
		case GAME_NEWS:
			apiKey = "com_gamesdk_p_web";
			apiName = "GAME_NEWS";
			break;
		case GAME_BONUS:
			apiKey = "com_gamesdk_p_web";
			apiName = "GAME_BONUS";
			break;
		case GP_SIGNIN:
			apiKey = "com_gamesdk_p_gpsi";
			apiName = "GP_SIGNIN";
			break;
		case SET_GOOGLEALIAS:
			apiKey = "com_gamesdk_p_gpali";
			apiName = "SET_GOOGLEALIAS";
			break;
		case SET_FACEBOOKALIAS:
			apiKey = "com_gamesdk_p_fbali";
			apiName = "SET_FACEBOOKALIAS";
			break;
		case REPEAT_ACC:
			apiKey = "com_gamesdk_p_rpa";
			apiName = "REPEAT_ACC";
			break;
		case SDK_LOGINTYPE:
			apiKey = "com_gamesdk_p_glt";
			apiName = "SDK_LOGINTYPE";
			break;
		default:
			break;
		}
		
		// Each endpoint's path comes from a string resource named by apiKey. MEMBER_INFO,
		// GAME_NEWS and GAME_BONUS share one resource and differ only in the action name. Any
		// {GAME_CODE} placeholder becomes the lowercased game code.
		apiPath = _context.getResources().getString(ResourceHelper.getResourceIdentifier(_context, "string", apiKey));
		apiPath = apiPath.replace("{GAME_CODE}", _gameCode.toLowerCase());
		
		// Identifiers are concatenated into the JSON without escaping, so they are expected to
		// hold no quotes or backslashes.
		String methodParams =
				  "{\"action\":\"" + apiName + "\""
				+ ",\"packID\":\"" + _packID + "\""
				+ ",\"gameID\":\"" + _gameID + "\""
				+ ",\"gameCode\":\"" + _gameCode + "\""
				+ ",\"channelCode\":\"" + _channelCode + "\""
				+ ",\"vendorCode\":\"" + _vendorCode + "\"}";
		
		// NO_WRAP keeps the Base64 text on one line inside the query string. The domain part is
		// empty if D was missing from the settings.
		return "https://" + _baseDomain + apiPath + "?action=" + new String(Base64.encode(methodParams.getBytes(), Base64.NO_WRAP));
	}
	
	public String getStringValue(String key) {

		// Looks up any string resource by name through the stored Activity.
		String value = _context.getResources().getString(ResourceHelper.getResourceIdentifier(_context, "string", key));
		
		return value;
	}
	
	public String hashString(String s) {
		// The 32-character key from the settings string is appended after s before hashing, so the
		// same s with a different key gives a different digest.
		return MD5Wrapper.getHash(s + this._sdkHash);
	}
}
