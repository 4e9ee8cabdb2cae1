package com.fenvenor.sdk.util.googleiabutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play lists them; toString gives the JSON as it came.
 */
public class SkuDetails {
	private final String mSku;
	private final String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		// Kept as given so toString returns it unchanged. A missing productId gives "".
		mJson = jsonSkuDetails;
		mSku = new JSONObject(jsonSkuDetails).optString("productId");
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return mJson;
	}
}
