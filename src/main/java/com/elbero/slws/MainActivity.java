/*
 * Connects the Unity game to GameSDKProxy. onCreate registers this activity with UnityAPI and
 * starts the proxy singleton, and the lifecycle methods pass start, stop, resume and pause on to
 * it. The public methods take Unity's JSON strings, call the matching proxy operation and report
 * back through Unity3DCallback or Unity3dCallbackEx. Logins, purchases, binds, invites, posts and
 * product lists reach Unity only when the proxy calls onFinished. A JSON parse failure is only
 * logged, and Unity then gets no answer. Most methods use mProxy, which onCreate sets, so they
 * need onCreate to have run first.
 */
package com.elbero.slws;

import android.os.Bundle;
import android.util.Log;

import com.elbero.slws.def.AccountType;
import com.elbero.slws.def.ApiNameCode;
import com.elbero.slws.def.PayType;
import com.elbero.slws.ph.Unity3dCallbackEx;
import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.IGameSDKProxyCallback;
import com.fenvenor.sdk.util.FacebookPostContent;
import com.fenvenor.sdk.util.LoginHelper;
import com.fenvenor.sdk.util.ResourceHelper;
import com.fenvenor.sqlitehelper.SQLiteModel;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity Unity loads. UnityAPI forwards Unity's calls here, and the SDK's answers go back to
 * Unity through Unity3DCallback.
 */
public class MainActivity extends UnityPlayerActivity {
	private static final String TAG = "MainActivity";

	/**
	 * Set once in onCreate and shared by every SDK call and lifecycle hook below.
	 */
	private GameSDKProxy mProxy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered before the proxy starts, so calls that Unity forwards through UnityAPI can
		// reach this instance.
		UnityAPI.setActivity(this);
		// The settings resource is looked up by type and name at run time, not through a generated
		// R constant.
		mProxy = GameSDKProxy.getInstance();
		// The SDK settings string: 32 characters of hash key, a separator, then Base64 JSON.
		mProxy.init(this, getResources().getString(
				ResourceHelper.getResourceIdentifier(this, "string", "com_gamesdk_settings")));
	}

	@Override
	protected void onStart() {
		super.onStart();
		mProxy.onGameStart();
	}

	@Override
	protected void onStop() {
		// The proxy hears of the stop before the activity's own onStop runs, the mirror image of
		// onStart, where super runs first.
		mProxy.onGameStop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mProxy.onGameResume();
	}

	@Override
	protected void onPause() {
		// The same order as onStop: the proxy is paused before the activity itself pauses.
		mProxy.onGamePause();
		super.onPause();
	}

	/**
	 * Unity gets the login result only from inside the proxy's callback, and that callback always
	 * reports SUCCESS. The message combines the helper's token and SID type, the stored login
	 * type, the game code and UnityAPI's ad and channel ids, with sid passed in two places.
	 */
	public void login() {
		mProxy.login(this, new IGameSDKProxyCallback() {
			@Override
			public void onFinished(String sid) {
				LoginHelper helper = mProxy.getLoginHelper();
				String loginType = SQLiteModel.dbEventGetValue(MainActivity.this, SQLiteModel.EVENTNAME_LOGINTYPE);
				// When no login type is stored, "-" is passed to AccountType.GetFMAccountTypeId in
				// its place.
				if (loginType == null)
					loginType = "-";
				String msg = WSHHandler.getInstance().getLoginMsgFingerMotion(helper.getSDKToken(), sid,
						AccountType.GetFMAccountTypeId(helper.getSIDType(), loginType), GameCode.SL_GAME,
						UnityAPI.getAdId(), UnityAPI.getChannelId(), "", sid, "");
				Unity3DCallback.doLoginResultCallback(StatusCode.SUCCESS, msg);
			}
		});
	}

	/**
	 * Unity is told SUCCESS as soon as mProxy.logout returns, without waiting for any callback.
	 */
	public void logout() {
		mProxy.logout();
		Unity3DCallback.doLogoutCallback(StatusCode.SUCCESS, "");
	}

	/**
	 * Unity is told of the exit before finish() closes the activity.
	 */
	public void quit() {
		Unity3DCallback.doExitSDKCallback(StatusCode.SDK_EXIT, "");
		finish();
	}

	/** {"serverID", "roleName"} */
	public void loginGameRole(String as) {
		try {
			JSONObject json = new JSONObject(as);
			// optString turns a missing key into an empty string, so a JSON object without
			// serverID still reaches setAvatarInfo.
			mProxy.setAvatarInfo(json.optString("serverID"), json.optString("roleName"));
		} catch (JSONException e) {
			Log.e(TAG, "loginGameRole " + as, e);
		}
	}

	/** {"cpOrder", "payType", "serverID", "itemID", "itemName", "payload"} */
	public void pay(String as) {
		try {
			JSONObject json = new JSONObject(as);
			// Kept final so the callback can capture it. It is stored in UnityAPI and echoed to
			// Unity only when the purchase callback fires.
			final String cpOrder = json.optString("cpOrder");
			IGameSDKProxyCallback callback = new IGameSDKProxyCallback() {
				@Override
				public void onFinished(String itemID) {
					UnityAPI.setCpOrder(cpOrder);
					Unity3DCallback.doPayCallback(StatusCode.SUCCESS, cpOrder);
				}
			};
			String serverID = json.optString("serverID");
			String itemID = json.optString("itemID");
			String itemName = json.optString("itemName");
			String payload = json.optString("payload");
			// optInt gives 0 for a missing or non-numeric payType. Every value except
			// PayType.Google goes to the SDK's own purchase flow.
			if (json.optInt("payType") == PayType.Google) {
				mProxy.GPPurchaseItem(this, callback, serverID, itemID, itemName, payload);
			} else {
				mProxy.SDKPurchaseItem(this, callback, serverID, itemID, itemName, payload);
			}
		} catch (JSONException e) {
			Log.e(TAG, "pay " + as, e);
		}
	}

	/** {"apiName": an ApiNameCode value, ...} */
	public void unitycall(String as) {
		try {
			JSONObject json = new JSONObject(as);
			// An apiName that matches no ApiNameCode constant falls through to default, and Unity
			// gets no answer.
			switch (json.optString("apiName")) {
			case ApiNameCode.initSDK:
				// Answers at once with the device info and makes no proxy call.
				Unity3DCallback.doInitResultCallback(StatusCode.SUCCESS, WSHHandler.getInstance().getDeviceInfo());
				break;
			case ApiNameCode.switchAccount:
				// A logout, which reports to Unity at once, followed by a fresh login whose result
				// arrives later through its callback.
				logout();
				login();
				break;
			case ApiNameCode.bindAccount:
				bindAccount(json.optInt("accountType"));
				break;
			case ApiNameCode.getProductInfo:
				// Unlike the opt reads, getJSONArray throws when skus is missing or not an array;
				// the catch below logs it and Unity gets no product info. For example,
				// "skus":["a","b"] gives skuList [a, b].
				JSONArray skus = json.getJSONArray("skus");
				ArrayList<String> skuList = new ArrayList<String>();
				for (int i = 0; i < skus.length(); i++)
					skuList.add(skus.getString(i));
				mProxy.getGPSkuDetails(this, new IGameSDKProxyCallback() {
					@Override
					public void onFinished(String list) {
						Unity3DCallback.doGetProductInfoCallback(StatusCode.SUCCESS, list);
					}
				}, skuList);
				break;
			case ApiNameCode.findGM:
				// The server id and avatar name come from the proxy's own state, not from the
				// incoming JSON.
				mProxy.customerReport(this, mProxy.getServerID(), mProxy.getAvatarName());
				break;
			case ApiNameCode.yaoqing:
				mProxy.facebookInvite(this, new IGameSDKProxyCallback() {
					@Override
					public void onFinished(String invited) {
						// Unity is told only success and the Facebook type; the invited value is
						// not passed on.
						Unity3dCallbackEx.yaoqingCallback(true, AccountType.Facebook);
					}
				}, json.optString("message"));
				break;
			case ApiNameCode.fenxiang:
				share(json);
				break;
			case ApiNameCode.createRoleEx:
				mProxy.TrackRoleCreated(this);
				break;
			case ApiNameCode.setEvent:
				mProxy.TrackEvent(this, json.optString("eventName"), json.optString("eventValue"));
				break;
			case ApiNameCode.loginChargeSuccess:
				mProxy.TrackPaymentEvent(this, json.optString("amount"));
				break;
			default:
				// no counterpart in the SDK
				break;
			}
		} catch (JSONException e) {
			Log.e(TAG, "unitycall " + as, e);
		}
	}

	/**
	 * accountType is final so the callback can report it back. Facebook and Google have their own
	 * alias calls, and every other value goes to setAliasAccount. The callback ignores sid.
	 */
	private void bindAccount(final int accountType) {
		IGameSDKProxyCallback callback = new IGameSDKProxyCallback() {
			@Override
			public void onFinished(String sid) {
				Unity3dCallbackEx.bindCallback(true, accountType);
			}
		};
		if (accountType == AccountType.Facebook) {
			mProxy.setFacebookAlias(this, callback);
		} else if (accountType == AccountType.Google) {
			mProxy.setGoogleAlias(this, callback);
		} else {
			mProxy.setAliasAccount(this, callback);
		}
	}

	/** {"accountType", "message", "name", "caption", "description", "picture", "link"} */
	private void share(JSONObject json) {
		// A Line share reports success right after shareLine returns, with no callback. Every
		// other accountType becomes a Facebook post, and its success is reported only from the
		// proxy callback. Missing fields become empty strings.
		if (json.optInt("accountType") == AccountType.Line) {
			mProxy.shareLine(this, json.optString("message"));
			Unity3dCallbackEx.fenxiangCallback(true, AccountType.Line);
			return;
		}
		FacebookPostContent content = new FacebookPostContent();
		content.postMsg = json.optString("message");
		content.postName = json.optString("name");
		content.postCaption = json.optString("caption");
		content.postDescription = json.optString("description");
		content.postPictureUrl = json.optString("picture");
		content.postLinkUrl = json.optString("link");
		mProxy.facebookPost(this, new IGameSDKProxyCallback() {
			@Override
			public void onFinished(String postID) {
				Unity3dCallbackEx.fenxiangCallback(true, AccountType.Facebook);
			}
		}, content);
	}
}
