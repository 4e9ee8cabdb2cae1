/*
 * Looks up Google Play SKU details for the "sku" string passed in the launching intent. onCreate
 * builds an IabHelper with the public key from the shared LoginHelper and starts billing setup; on
 * success it queries inventory asynchronously, and gotInventoryListener reads the details for that
 * SKU. The activity closes when setup fails or the details are found, and an inventory query
 * failure shows an error dialog whose OK button closes it.
 */
package com.fenvenor.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.util.ResourceHelper;
import com.fenvenor.sdk.util.googleiabutil.IabHelper;
import com.fenvenor.sdk.util.googleiabutil.IabResult;
import com.fenvenor.sdk.util.googleiabutil.Inventory;
import com.fenvenor.sdk.util.googleiabutil.SkuDetails;

/**
 * 提供購買商品之SKU明細內容 (google play)
 */
public class GPGetSkuDetailsHelpActivity extends Activity {
	
	private static final String TAG = "GPGetSkuDetailsHelpActivity";
	
	private GameSDKProxy _SDKProxy;
	
	IabHelper _IABHelper;
	static final int RC_REQUEST = 10001; // arbitrary code, in this case
	
	private String _sku = "";
	private String _skuDetails = "";
	private SkuDetails skudetails = null;
	
	private String titleGPMsg = "";
	
	@Override
	public void onConfigurationChanged(final Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The SKU whose details are looked up; the inventory listener compares and queries with
		// this value.
		_sku = getIntent().getStringExtra("sku");

		this._SDKProxy = GameSDKProxy.getInstance();
		/* get Base64 encode string */
		String base64EncodedPublicKey = this._SDKProxy.getLoginHelper().getPublishKey();

		/* Create Instance */
		_IABHelper = new IabHelper(this, base64EncodedPublicKey);
		
		/* enable debugging */
		_IABHelper.enableDebugLogging(true);
		
		/* Start in-app billing setup */
		_IABHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(final IabResult result) {
				// A failed setup closes the activity at once, with no message; only a successful
				// setup goes on to the inventory query.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					finish();
				} else {
					_IABHelper.queryInventoryAsync(gotInventoryListener);
				}
			}
		});
	}
	
	// Listener that's called when we finish querying the items and subscriptions
    // we own
	IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Returns without closing the activity when the helper is null, when the SKU is empty, or
        // when the inventory has no details for it; in those cases the screen stays open.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (_IABHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
            
            // IAB is fully set up.
            if (!_sku.isEmpty()) {
            	skudetails = inventory.getSkuDetails(_sku);
            	Log.e("=========getSkuDetails=========", "skudetails = " + inventory.getSkuDetails(_sku));
            	// The details are kept both as the object and as its toString form in _skuDetails
            	// before the activity finishes.
            	if(inventory.getSkuDetails(_sku) != null){
            		_skuDetails = skudetails.toString();
            		Log.e("=========getSkuDetails=========", "_skuDetails = " + _skuDetails);
            		finish();
            	}
            }
        }
    };
    
	
	/**
	 * Prefixes "Error: " and shows the message in the same dialog used for every error.
	 */
	void complain(final String message) {
		/* Show the error Dialog. */
		showBindAlertDialog("Error: " + message);
	}
	
	/**
	 * The title is read on each call, and the dialog is posted to the UI thread so billing
	 * callbacks can call this. It cannot be cancelled, and OK dismisses it and closes the
	 * activity.
	 */
	public void showBindAlertDialog(final String message) {
		titleGPMsg = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "titleGPMsg"));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(GPGetSkuDetailsHelpActivity.this);
				alert.setTitle(titleGPMsg);
				alert.setMessage(message);
				alert.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									final DialogInterface dialog,
									final int which) {
								dialog.dismiss();
								finish();
							}
						});
				alert.setCancelable(false);
				alert.create().show();
			}
		});
	}
	
}
