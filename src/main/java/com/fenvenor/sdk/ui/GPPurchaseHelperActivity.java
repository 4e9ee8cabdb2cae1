/*
 * Runs one in-app billing purchase for a single item and hands the server-verified result to the
 * SDK proxy. onCreate reads the item and payload from the launching intent, sets up the billing
 * helper and queries inventory. The inventory listener records the item's details, consumes any
 * copy of the item already owned, and then starts the purchase flow. When the flow returns a
 * purchase for the requested SKU, getSDKSignature posts the purchase data and a hash to the verify
 * URL, and onComplete_getSDKSignature parses the reply on the UI thread and passes the fields to
 * the proxy. Failures generally end by finishing the activity, either directly or after an error
 * dialog is dismissed.
 */
package com.fenvenor.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.fenvenor.sdk.GameSDKConfig;
import com.fenvenor.sdk.GameSDKConfig.ConfigKey;
import com.fenvenor.sdk.GameSDKConfig.SDKUrl;
import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.GameSDKUtil;
import com.fenvenor.sdk.util.ResourceHelper;
import com.fenvenor.sdk.util.googleiabutil.IabHelper;
import com.fenvenor.sdk.util.googleiabutil.IabResult;
import com.fenvenor.sdk.util.googleiabutil.Inventory;
import com.fenvenor.sdk.util.googleiabutil.Purchase;
import com.fenvenor.sdk.util.googleiabutil.SkuDetails;
import com.fenvenor.sdk.util.http.HttpAsyncRunner;
import com.fenvenor.sdk.util.http.HttpParameters;
import com.fenvenor.sdk.util.http.HttpRequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GPPurchaseHelperActivity extends Activity {
	private static final String TAG = "GPPurchaseHelperActivity";
	
    /**
     * Shared SDK singleton that supplies the billing public key, config, session id and server id,
     * and that receives the verified purchase.
     */
    private GameSDKProxy _SDKProxy;
	
	private String _serverID = "";
	private String _itemID = "";
	private String _itemName = "";
	/**
	 * Developer payload from the intent, passed unchanged to every purchase flow this activity
	 * launches.
	 */
	private String _payload = "";
	/**
	 * Text form of the item's SKU details, captured during the inventory query; it stays empty if
	 * the inventory had no details for the SKU, and it is sent both to the server and to the
	 * proxy.
	 */
	private String _skuDetails = "";
	private SkuDetails skudetails = null;
    /**
     * Trimmed copy of _itemID, used for the SKU detail lookup and for checking the returned
     * purchase; the untrimmed _itemID is used for the ownership lookup and for launching the flow.
     */
    private String ItemSku = "";
	
	// The helper object
    IabHelper _IABHelper;
    
    /**
     * Error text loaded from resources just before the verify request and shown if the server
     * returns no response.
     */
    private String serverErrLoadingFlag = "";
    private String titleGPMsg = "";
	
	// request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Runs after an owned copy of the item is consumed, so the item can be bought again; on
        // success it starts the same flow as the normal path, with the same request code and
        // payload. The helper is nulled in onDestroy, so a callback arriving after that only
        // closes the activity.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	if (_IABHelper == null) {
        		finish();
        		return;
        	}
        	if (result.isSuccess()) {
        		_IABHelper.launchPurchaseFlow(GPPurchaseHelperActivity.this, _itemID, RC_REQUEST, purchaseFinishedListener, _payload);
        	} else {
        		complain("Error while consuming: " + result);
        		finish();
        	}
        }
    };
    
    // Called when the purchase flow finishes; the purchase is then verified on the server side.
    String originalSignature = "";
	/**
	 * Raw JSON and signature of the last purchase, kept so they reach setLastGoogleIABInfo
	 * together with the server's reply.
	 */
	String originalJson = "";
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	if (_IABHelper == null) {
        		finish();
        		return;
        	}
        	if (result.isFailure()) {
        		finish();
        		return;
        	}
        	// A purchase for any SKU other than the requested one is not verified, and the
        	// activity closes.
        	if (!purchase.getSku().equals(ItemSku)) {
        		finish();
        		return;
        	}
        	originalSignature = purchase.getSignature();
        	originalJson = purchase.getOriginalJson();
        	
        	getSDKSignature(purchase);
        }
    };
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	if(_IABHelper == null) {
        		return;
        	}
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
            } else {
            	// SKU details are captured only when a SKU is set, and only when the inventory
            	// returns details for it.
            	if (!ItemSku.isEmpty()) {
            		skudetails	= inventory.getSkuDetails(ItemSku);
					Log.e("=========getSkuDetails=========", "skudetails = " + inventory.getSkuDetails(ItemSku));
					if(inventory.getSkuDetails(ItemSku) != null){
	            		_skuDetails = skudetails.toString();
						Log.e("=========getSkuDetails=========", "_skuDetails = " + _skuDetails);
					}
	            }
            	
            	// An owned copy must be consumed first, and the consume listener then launches the
            	// flow; returning here keeps the flow from being launched twice.
            	Purchase ownedPurchase = inventory.getPurchase(_itemID);
	            if (ownedPurchase != null) {
	            	_IABHelper.consumeAsync(ownedPurchase, consumeFinishedListener);
	                return;
	            }
	            
	            _IABHelper.launchPurchaseFlow(GPPurchaseHelperActivity.this, _itemID, RC_REQUEST, purchaseFinishedListener, _payload);
            }
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_gamesdk_empty"));
		
		// Get param from intent
		Intent intent = getIntent();
		_serverID = intent.getStringExtra("serverID");
		_itemID = intent.getStringExtra("itemID");
		_itemName = intent.getStringExtra("itemName");
		_payload = intent.getStringExtra("payload");
		
		this._SDKProxy = GameSDKProxy.getInstance();
		ItemSku	= _itemID.trim();
		
		// Init IAB
		// Public key for the In-app Billing service, provided by the login helper
		String publicKey = _SDKProxy.getLoginHelper().getPublishKey();
 
		_IABHelper = new IabHelper(this, publicKey);
        _IABHelper.enableDebugLogging(true);
        // Setup is asynchronous, so the inventory query is issued only once setup succeeds; from
        // there the listeners drive the purchase.
        _IABHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
            	if (!result.isSuccess())
            	{
            		finish();
            		return;
            	}
            	
            	_IABHelper.queryInventoryAsync(gotInventoryListener);
            }
        });
	}
	
	/**
	 * Builds the verify request. The hash input is pack id, session id, server id, original
	 * purchase JSON and signature, concatenated in that order with no separators and hashed by the
	 * config. The purchase JSON is sent Base64-encoded without line wraps, and the other values
	 * are sent as they are.
	 */
	private void getSDKSignature(Purchase purchase) {
		GameSDKConfig cfg = _SDKProxy.getSDKConfig();
		
		// generate hash
		String url = cfg.getURL(SDKUrl.GP_PURCHASE_VERIFY);
		String p = cfg.getValue(ConfigKey.PACK_ID);
		String s = _SDKProxy.getLoginHelper().getSID();
		String serverID = _SDKProxy.getServerID();
		String purchaseInfo = purchase.getOriginalJson();
		String signature = purchase.getSignature();
		// For example, with pack "7", session "ab" and server "3", the input begins "7ab3",
		// followed directly by the JSON and then the signature.
		String hashStr	= "" + p + s + serverID + purchaseInfo + signature;
		String hs	= cfg.hashString(hashStr);
		
		serverErrLoadingFlag = this.getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "serverErrLoadingFlag"));
		
		HttpParameters pms = new HttpParameters();
		pms.add("pack", p);
		pms.add("sid", s);
		pms.add("serverID", serverID);
		pms.add("purchaseInfo", new String(Base64.encode(purchaseInfo.getBytes(), Base64.NO_WRAP)));
		pms.add("signature", signature);
		pms.add("hash", hs);
        pms.add("skuDetails", _skuDetails);
		
		// send to server
		httpResponse = "";
		HttpAsyncRunner.request(url, pms, "POST", new HttpRequestListener(){
            public void onIOException(IOException e) {
            	finish();
            }

			public void onComplete(String response) {
				// A null response shows the loading error dialog, which finishes the activity when
				// dismissed.
				if(response == null)
				{
					showBindAlertDialog(serverErrLoadingFlag);
				}
				else
				{
					httpResponse	= response;
					// Parsing and the proxy calls run on the UI thread, and the activity finishes
					// afterwards whether or not parsing succeeded.
					runOnUiThread(new Runnable(){
						public void run(){
							onComplete_getSDKSignature(httpResponse);
							finish();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Reads isValid, sdkSignature and hash first; if any of them is missing, a JSONException skips
	 * both proxy calls. The order fields are read only when isValid is "1". Otherwise the proxy
	 * still receives empty strings, time 0 and state 0 with the returned sdkSignature, and
	 * onGPPurchaseItemFinished gets an empty productId.
	 */
	public void onComplete_getSDKSignature(String _response)
	{
		String orderId			="";
		String packageName		="";
		String productId		="";
		String purchaseTime		="0";
		String purchaseState	="0";
		String developerPayload	="";
		String purchaseToken	="";
		String sdkSignature		="";

		try
		{
			String response		= GameSDKUtil.decodeResponse(_response);
			JSONObject json		= new JSONObject(response);
			String isValid		= json.getString("isValid");
			sdkSignature		= json.getString("sdkSignature");
			String hash			= json.getString("hash");
			if ("1".equals(isValid))
			{
				orderId			= json.getString("orderId");
				packageName		= json.getString("packageName");
				productId		= json.getString("productId");
				purchaseTime	= json.getString("purchaseTime");
				purchaseState	= json.getString("purchaseState");
				developerPayload= json.getString("developerPayload");
				purchaseToken	= json.getString("purchaseToken");
				sdkSignature	= json.getString("sdkSignature");
			}
			// The "0" defaults let Long.valueOf and Integer.valueOf parse successfully when the
			// purchase is not valid.
			_SDKProxy.setLastGoogleIABInfo(
					orderId, 
					packageName, 
					productId, 
					Long.valueOf(purchaseTime), 
					Integer.valueOf(purchaseState), 
					developerPayload, 
					purchaseToken, 
					sdkSignature, 
					originalJson, 
					originalSignature, 
					_skuDetails);
			_SDKProxy.onGPPurchaseItemFinished(productId);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Lets the billing helper claim the result of its own purchase request, and passes only
		// unclaimed results to the default handling; once the helper is null, results are not
		// forwarded.
		if ((_IABHelper != null) && !_IABHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	// Utilitys
	void complain(String message) {
		// Prefixes "Error: " and shows the dialog that closes the activity.
		showBindAlertDialog("Error: " + message);
	}

	/**
	 * May be called from the HTTP callback thread, so the dialog is built on the UI thread. It
	 * cannot be cancelled, and its only button dismisses it and finishes the activity.
	 */
	public void showBindAlertDialog(final String message) {
		titleGPMsg 		= this.getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "titleGPMsg"));
		runOnUiThread(new Runnable() {
			 public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(GPPurchaseHelperActivity.this);
				builder.setTitle(titleGPMsg);
				builder.setMessage(message);
				builder.setNeutralButton("OK", new
				DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
				builder.setCancelable(false);
				builder.create().show();
			}
		});
	}
	
	/**
	 * Unlike showBindAlertDialog, this dialog leaves the activity open and is built on the calling
	 * thread, so it must be called from the UI thread.
	 */
	void alert(String message) {
	    AlertDialog.Builder bld = new AlertDialog.Builder(this);
	    bld.setMessage(message);
	    bld.setNeutralButton("OK", null);
	    bld.create().show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Disposes of the helper and nulls it, so billing callbacks that arrive late find null and
		// stop.
		if (_IABHelper != null) { 
            _IABHelper.dispose();
            _IABHelper = null;
        }
	}
	
	String httpResponse = "";
}
