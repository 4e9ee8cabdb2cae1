package com.fenvenor.sdk.util.googleiabutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as Google Play reports it: its JSON and that JSON's signature.
 */
public class Purchase {
	private final String mOrderId, mPackageName, mSku, mDeveloperPayload, mToken;
	private final long mPurchaseTime;
	private final int mPurchaseState;
	private final String mOriginalJson, mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getOrderId() { return mOrderId; }
	public String getPackageName() { return mPackageName; }
	public String getSku() { return mSku; }
	public long getPurchaseTime() { return mPurchaseTime; }
	public int getPurchaseState() { return mPurchaseState; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
