/*
 * Wraps Google Play's in-app billing service, version 3, for in-app products. startSetup binds the
 * service, and its connection callback stores mService, which the query, purchase and consume
 * calls use, so setup must connect first. dispose unbinds the service and drops the context and
 * listener. Inventory queries and consumes run on new threads and post their listener calls to the
 * main looper. A purchase opens Google Play's buy screen and ends when the activity passes its
 * result to handleActivityResult. Purchase JSON is accepted only when its signature verifies
 * against the public key given at construction.
 */
package com.fenvenor.sdk.util.googleiabutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Client of Google Play's in-app billing service, API version 3, for in-app products. Listeners
 * are called on the UI thread.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	/**
	 * Google Play's response codes are zero or positive, and the helper's own codes below are
	 * negative, so the two sets cannot be confused.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Every service call passes this version together with the "inapp" item type.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Holds the application context so the helper keeps no activity alive. dispose sets it to
	 * null, so the helper must not be used after dispose.
	 */
	private Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper so that listeners for work done on background threads run on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	/**
	 * These two fields hold the single purchase in flight; each new launchPurchaseFlow overwrites
	 * them.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds Google Play's billing service and asks whether it sells in-app products.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The connection is kept in a field so that dispose can unbind it later.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// asInterface can return null, and that case is reported as billing
					// unavailable instead of failing.
					response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// onServiceConnected runs on the main thread, so the setup listener is called
				// there too.
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService fails, the connection is cleared so dispose will not unbind it, and the
		// listener is called synchronously, before startSetup returns.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Releases the billing service.
	 */
	public void dispose() {
		// Unbinding is skipped when setup never bound the service or the helper has already been
		// disposed.
		if (mServiceConn != null && mContext != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mContext = null;
		mPurchaseListener = null;
	}

	/**
	 * The owned purchases whose signatures verify, with their products' details, read off the UI
	 * thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Read on the calling thread, before the worker starts.
		final String packageName = mContext.getPackageName();
		new Thread(new Runnable() {
			public void run() {
				// Created before the query, so after an error the listener still receives whatever
				// purchases were gathered.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryInventory(packageName, inv);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult fResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(fResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through the owned purchases, then fetches details for the owned skus only. A non-OK
	 * response code at either step returns that code at once.
	 */
	private IabResult queryInventory(String packageName, Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are paired by index. A purchase whose signature fails
			// is left out and only logged.
			for (int i = 0; i < dataList.size(); i++) {
				if (verifyPurchase(dataList.get(i), signatureList.get(i)))
					inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
				else
					logDebug("Purchase signature verification FAILED: " + dataList.get(i));
			}
			// A null or empty token ends the loop. For example, a first page that returns token
			// "t1" and a second page that returns none make two getPurchases calls.
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && continueToken.length() > 0);

		ArrayList<String> skuList = new ArrayList<String>();
		for (String sku : inv.getOwnedSkus())
			skuList.add(sku);
		// With no owned skus, no details call is made and the result is still success.
		if (!skuList.isEmpty()) {
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, querySkus);
			int response = details.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Error refreshing inventory (querying prices of items).");
			for (String json : details.getStringArrayList("DETAILS_LIST"))
				inv.addSkuDetails(new SkuDetails(json));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Asks Google Play to buy sku; the result comes to act's onActivityResult with requestCode,
	 * which hands it to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Saved only after Google Play accepts the request, so a refused request leaves the
			// earlier state untouched.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The result returns to act's onActivityResult with requestCode; the empty Intent and
			// zero flags add nothing to the buy intent.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Takes the purchase flow's activity result: false when requestCode is not the flow's;
	 * otherwise the purchase listener hears of the success or the failure.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the caller handle activity results that do not belong to the
		// purchase flow.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any listener call, so a repeated result with the same code returns false
		// and the listener hears only once.
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE is read as OK.
		int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Cases in order: success then verification; RESULT_OK with another response passes that
		// code on; RESULT_CANCELED becomes user-cancelled; any other result code is unknown.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
						"IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			Purchase purchase;
			try {
				purchase = new Purchase(purchaseData, dataSignature);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			if (!verifyPurchase(purchaseData, dataSignature)) {
				// The parsed purchase is still passed on, so the listener can see which sku failed
				// verification.
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Consumes an owned purchase off the UI thread, so that it can be bought again.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Read before the worker starts, as in queryInventoryAsync.
		final String packageName = mContext.getPackageName();
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// Google Play identifies the purchase to consume by its purchase token, not
					// its sku.
					int response = mService.consumePurchase(API_VERSION, packageName, purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult fResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, fResult);
					}
				});
			}
		}).start();
	}

	/**
	 * True when signature is a valid SHA1withRSA signature of data by the public key.
	 */
	private boolean verifyPurchase(String data, String signature) {
		try {
			// The key is decoded again on each call. Any exception, such as bad Base64 or an
			// unusable key, makes the check return false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(data.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	/**
	 * Writes to the log only after enableDebugLogging(true).
	 */
	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
