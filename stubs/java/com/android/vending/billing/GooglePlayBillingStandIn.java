package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service (API 3), which can't be had here. It holds a product
 * catalogue that a run sets, the purchases it has granted and at most one pending buy. It answers
 * unpaid: a buy ends with the user cancelling ({@link #userCancelled}) unless a run's own call to
 * {@link #grantPendingPurchase} turns the pending buy into a purchase, signed SHA1withRSA with the
 * private key that a run gives it. A run binds it where the app binds Google Play's service.
 */
public class GooglePlayBillingStandIn extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3,
            RESULT_ITEM_UNAVAILABLE = 4, RESULT_ITEM_ALREADY_OWNED = 7, RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final PrivateKey signingKey;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    private final Map<String, String[]> granted = new LinkedHashMap<>(); // token -> {sku, json, signature}
    private String[] pending; // {package, sku, developer payload}

    public GooglePlayBillingStandIn(Context context, PrivateKey signingKey) {
        this.context = context;
        this.signingKey = signingKey;
    }

    public synchronized void addProduct(String sku, String price, String title) throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                .put("title", title));
    }

    /** The user backs out of the pending buy: the default answer, the buy screen's result. */
    public synchronized Intent userCancelled() {
        pending = null;
        return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
    }

    /** The pending buy becomes a purchase; answers the buy screen's result. */
    public synchronized Intent grantPendingPurchase() throws Exception {
        if (pending == null) throw new IllegalStateException("no pending buy");
        String token = UUID.randomUUID().toString();
        String json = new JSONObject().put("orderId", "GPA." + token.substring(0, 18)).put("packageName", pending[0])
                .put("productId", pending[1]).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", pending[2]).put("purchaseToken", token).toString();
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(signingKey);
        sig.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
        granted.put(token, new String[] {pending[1], json, signature});
        pending = null;
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    public synchronized String getPendingSku() {
        return pending == null ? null : pending[1];
    }

    public synchronized int ownedCount() {
        return granted.size();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) details.add(catalogue.get(sku).toString());
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        if (!catalogue.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return answer;
        }
        for (String[] owned : granted.values()) {
            if (owned[0].equals(sku)) {
                answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return answer;
            }
        }
        pending = new String[] {packageName, sku, developerPayload};
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] owned : granted.values()) {
            skus.add(owned[0]);
            data.add(owned[1]);
            signatures.add(owned[2]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return granted.remove(purchaseToken) == null ? RESULT_ITEM_NOT_OWNED : RESULT_OK;
    }
}
