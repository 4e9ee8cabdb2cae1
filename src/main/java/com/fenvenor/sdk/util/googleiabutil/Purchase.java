/*
 * Holds one in-app purchase. The constructor parses the purchase JSON for its product id and
 * purchase token, and keeps the JSON and signature exactly as given, for signature checks and
 * consumption.
 */
package com.fenvenor.sdk.util.googleiabutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as Google Play reports it: its JSON and that JSON's signature.
 */
public class Purchase {
	private final String mSku, mToken;
	private final String mOriginalJson, mSignature;

	/**
	 * Malformed JSON throws JSONException. A missing productId or purchaseToken becomes an empty
	 * string instead of causing an error.
	 */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
