/*
 * Shows a full-screen screen for buying one item with account credit held by the SDK server. On
 * creation it reads the server, item, name and payload from the launching intent and the session
 * ID from the login helper, then posts a hashed request for the item's price and the user's
 * credit. The reply is decoded and checked against a hash recomputed from its own fields, and the
 * result decides whether the confirm or the refill button appears. Confirming posts a second
 * hashed purchase request; a verified success reply tells the proxy the order finished. Network
 * callbacks return to the UI thread through runOnUiThread, and isLoading keeps a second purchase
 * from starting while one is pending.
 */
package com.fenvenor.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvenor.sdk.GameSDKConfig;
import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.GameSDKUtil;
import com.fenvenor.sdk.util.ResourceHelper;
import com.fenvenor.sdk.util.http.HttpAsyncRunner;
import com.fenvenor.sdk.util.http.HttpParameters;
import com.fenvenor.sdk.util.http.HttpRequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKPurchaseItemActivity extends Activity {
	ProgressBar pbLoading;
	TextView labAlarmMsg_form, labItemName_form;
	TextView labItemPrice_form, labAccValue_form, labMsg_form;
	LinearLayout paymentInfo_form;
	Button btnRefill_form, btnConfirm_form, btnBackToGame_form;
	/**
	 * Error strings are resolved by name through ResourceHelper just before use, so each stays
	 * empty until the method that loads it has run.
	 */
	private String alertErrTitle = "";
	private String serverErrLoadingFlag = "";

	/**
	 * Only alertItemPurchase and alertGetItemInfo are loaded in onCreate; the rest are filled by
	 * the handler that shows them.
	 */
	private String alertItemPurchase = "";
	private String alertGetItemInfo = "";
	private String alertErrGetItemInfo = "";
	private String alertInsufficientAmount = "";
	private String alertBuyFailed = "";
	private String alertVerificationFailed = "";
	private String alertBuySuccess = "";
	private String alertInsufficientPoint = "";
	private String alertConnetFailed = "";
	private String titleGPMsg = "";

	/**
	 * Both reply handlers write into these shared fields. A key missing from a reply leaves the
	 * field holding its earlier value, either the initial default or the item-info reply's value.
	 */
	String rtnCode = "";
	String rtnMsg = "";
	String rtnPackID = "0", rtnSID = "0", rtnCreditPoints = "0",
			rtnIsLocked = "0";
	String rtnItemID = "0", rtnPrice = "0", rtnTime = "", rtnHash = "";
	/**
	 * The callback stores the reply here, and the posted UI runnable reads it back.
	 */
	String httpResponse = "";

	/**
	 * Intent extras plus the session ID; these feed the hash of both requests.
	 */
	String _serverID = "", _sid = "", _itemID = "", _itemName = "",
			_payload = "";
	GameSDKProxy _SDKProxy;

	/**
	 * True from a confirm tap until a purchase callback clears it, so repeated taps are ignored.
	 */
	Boolean isLoading = false;

	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, or the window call
		// fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(ResourceHelper.getResourceIdentifier(this, "layout",
				"com_gamesdk_sdk_purchase"));

		Intent intent = getIntent();
		_serverID = intent.getStringExtra("serverID");
		_itemID = intent.getStringExtra("itemID");
		_itemName = intent.getStringExtra("itemName");
		_payload = intent.getStringExtra("payload");

		_SDKProxy = GameSDKProxy.getInstance();
		_sid = _SDKProxy.getLoginHelper().getSID();

		alertItemPurchase = getResources().getString(
				ResourceHelper.getResourceIdentifier(this, "string",
						"alertItemPurchase"));
		alertGetItemInfo = getResources().getString(
				ResourceHelper.getResourceIdentifier(this, "string",
						"alertGetItemInfo"));

		labAlarmMsg_form = (TextView) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "labAlarmMsg_form"));
		paymentInfo_form = (LinearLayout) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "paymentInfo_form"));
		labItemName_form = (TextView) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "labItemName_form"));
		labItemPrice_form = (TextView) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "labItemPrice_form"));
		labAccValue_form = (TextView) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "labAccValue_form"));

		labMsg_form = (TextView) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "labMsg_form"));
		btnRefill_form = (Button) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "btnRefill_form"));
		btnConfirm_form = (Button) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "btnConfirm_form"));
		btnBackToGame_form = (Button) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "btnBackToGame_form"));
		pbLoading = (ProgressBar) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "pbLoading"));

		// The font's asset path is itself read from a string resource.
		Typeface font = Typeface.createFromAsset(getAssets(), getResources()
				.getString(
						ResourceHelper.getResourceIdentifier(this, "string",
								"com_gamesdk_fonts")));

		labAlarmMsg_form.setTypeface(font);
		labItemName_form.setTypeface(font);
		labItemPrice_form.setTypeface(font);
		labAccValue_form.setTypeface(font);
		labMsg_form.setTypeface(font);
		btnRefill_form.setTypeface(font);
		btnConfirm_form.setTypeface(font);
		btnBackToGame_form.setTypeface(font);

		btnRefill_form.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoPaymentActivity();
			}
		});

		btnConfirm_form.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// setLoadingFlag comes first so that isLoading is already true if another tap
				// arrives before the request returns.
				if (!isLoading) {
					setLoadingFlag("", true);
					showAlarmMsg("");
					showProgressMsg(alertItemPurchase, true);
					// All three buttons are hidden during the purchase, so the user cannot leave
					// or refill until a callback shows them again.
					btnConfirm_form.setVisibility(View.INVISIBLE);
					btnRefill_form.setVisibility(View.INVISIBLE);
					btnBackToGame_form.setVisibility(View.INVISIBLE);
					purchaseSDKItem();
				}
			}
		});

		btnBackToGame_form.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backToGame();
			}
		});

		// set value
		labItemName_form.setText(_itemName);

		// get item info
		setLoadingFlag(alertGetItemInfo, true);
		// The blue loading message and progress bar stay up until a callback calls setLoadingFlag
		// with false.
		getSDKItemInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void getSDKItemInfo() {
		httpResponse = "";
		GameSDKConfig _sdkConfig = _SDKProxy.getSDKConfig();
		String urlStr = _sdkConfig.getURL(GameSDKConfig.SDKUrl.CHECK_ITEM_INFO);
		String packID = _sdkConfig.getValue(GameSDKConfig.ConfigKey.PACK_ID);
		// The hash input is the four values joined with no separators, in this fixed order.
		String checkString = packID + _sid + _serverID + _itemID;
		String myHash = _sdkConfig.hashString(checkString);
		// Loaded here so the IO-error path, which never reaches onComplete_getSDKItemInfo, has its
		// texts ready.
		alertErrTitle = getResources().getString(
				ResourceHelper.getResourceIdentifier(this, "string",
						"alertErrTitle"));
		alertErrGetItemInfo = getResources().getString(
				ResourceHelper.getResourceIdentifier(this, "string",
						"alertErrGetItemInfo"));
		serverErrLoadingFlag = getResources().getString(
				ResourceHelper.getResourceIdentifier(this, "string",
						"serverErrLoadingFlag"));

		HttpParameters params = new HttpParameters();
		params.add("pack", packID);
		params.add("sid", _sid);
		params.add("serverID", _serverID);
		params.add("itemID", _itemID);
		params.add("hash", myHash);

		HttpAsyncRunner.request(urlStr, params, "POST",
				new HttpRequestListener() {
					@Override
					public void onIOException(IOException e) {
						// Each UI change from the listener is wrapped in runOnUiThread.
						runOnUiThread(new Runnable() {
							public void run() {
								setLoadingFlag("", false);
								onIOException_getSDKItemInfo();
							}
						});
					}

					@Override
					public void onComplete(String response) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setLoadingFlag("", false);
							}
						});

						// A null reply opens a dialog whose only button closes this activity;
						// showAlertDialog posts itself to the UI thread.
						if (response == null) {
							showAlertDialog(serverErrLoadingFlag);
						} else {
							// Kept in the field so the runnable below can read it after this
							// callback returns.
							httpResponse = response;
							runOnUiThread(new Runnable() {
								public void run() {
									onComplete_getSDKItemInfo(httpResponse);
								}
							});
						}
					}
				});
	}

	public void onIOException_getSDKItemInfo() {
		showAlarmMsg(alertErrTitle);
		showProgressMsg(alertErrGetItemInfo, false);

		btnBackToGame_form.setVisibility(View.VISIBLE);
	}

	public void onComplete_getSDKItemInfo(String httpResponse) {
		GameSDKConfig _sdkConfig = _SDKProxy.getSDKConfig();
		// Clears the loading texts first. The back button is shown whatever the outcome.
		showAlarmMsg("");
		showProgressMsg("", false);

		alertErrTitle = getResources().getString(
				ResourceHelper.getResourceIdentifier(this, "string",
						"alertErrTitle"));
		alertErrGetItemInfo = getResources().getString(
				ResourceHelper.getResourceIdentifier(this, "string",
						"alertErrGetItemInfo"));
		alertInsufficientAmount = getResources().getString(
				ResourceHelper.getResourceIdentifier(this, "string",
						"alertInsufficientAmount"));

		btnBackToGame_form.setVisibility(View.VISIBLE);

		// getString throws at the first missing key, so later fields in this block keep their
		// previous values.
		try {
			String jStr = GameSDKUtil.decodeResponse(httpResponse);
			JSONObject json = new JSONObject(jStr);
			rtnCode = json.getString("code");
			rtnMsg = json.getString("msg");
			rtnPackID = json.getString("packID");
			rtnSID = json.getString("sid");
			rtnCreditPoints = json.getString("creditPoints");
			rtnIsLocked = json.getString("isLocked");
			rtnItemID = json.getString("itemID");
			rtnPrice = json.getString("price");
			rtnTime = json.getString("time");
			rtnHash = json.getString("hash");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// verification
		String verificationStr = rtnCode + rtnPackID + rtnSID + rtnCreditPoints
				+ rtnIsLocked + rtnItemID + rtnPrice + rtnTime;
		String verificationHash = _sdkConfig.hashString(verificationStr);

		// The comparison ignores case here, while the purchase check below uses exact equals.
		if (!rtnHash.equalsIgnoreCase(verificationHash)) {
			// failed
			showAlarmMsg(alertErrTitle);
			showProgressMsg(alertErrGetItemInfo, false);
		} else {
			// success
			if ("1".equals(rtnCode)) {
				labItemPrice_form.setText(rtnPrice + " NT$");
				labAccValue_form.setText(rtnCreditPoints + " NT$");
				paymentInfo_form.setVisibility(View.VISIBLE);

				int ip = Integer.parseInt(rtnPrice);
				int rp = Integer.parseInt(rtnCreditPoints);

				// With price 50 and credit 30, 30 < 50, so the refill button shows. A price of 0
				// or less also takes this branch; with price 50 and credit 80, confirm appears
				// instead.
				if (ip <= 0 || rp < ip) {
					// sdk credit insufficient
					showAlarmMsg(alertInsufficientAmount);
					showProgressMsg("", false);
					btnRefill_form.setVisibility(View.VISIBLE);

				} else
					btnConfirm_form.setVisibility(View.VISIBLE);
			} else {
				// fail
				showAlarmMsg(alertErrTitle + "(" + rtnCode + ")");
				showProgressMsg(rtnMsg, false);
			}
		}
	}

	/**
	 * An empty string hides the label and keeps its old text. Any other value shows that text.
	 */
	public void showAlarmMsg(String msg) {
		if ("".equals(msg)) {
			labAlarmMsg_form.setVisibility(View.INVISIBLE);
		} else {
			labAlarmMsg_form.setVisibility(View.VISIBLE);
			labAlarmMsg_form.setText(msg);
		}
	}

	/**
	 * An empty message hides both the bar and the label whatever the flag says. Otherwise blue
	 * with the bar means work in progress, and red without it means an error.
	 */
	public void showProgressMsg(String msg, Boolean showProgressBar) {
		if ("".equals(msg)) {
			pbLoading.setVisibility(View.GONE);
			labMsg_form.setVisibility(View.INVISIBLE);
		} else {
			if (showProgressBar) {
				pbLoading.setVisibility(View.VISIBLE);
				labMsg_form.setTextColor(Color.BLUE);
			} else {
				pbLoading.setVisibility(View.GONE);
				labMsg_form.setTextColor(Color.RED);
			}

			labMsg_form.setVisibility(View.VISIBLE);
			labMsg_form.setText(msg);
		}
	}

	private void purchaseSDKItem() {
		GameSDKConfig _sdkConfig = _SDKProxy.getSDKConfig();
		String urlStr = _sdkConfig.getURL(GameSDKConfig.SDKUrl.SDK_PURCHASE);
		String packID = _sdkConfig.getValue(GameSDKConfig.ConfigKey.PACK_ID);
		// Same scheme as the item-info hash, with the payload added at the end.
		String checkString = packID + _sid + _serverID + _itemID + _payload;
		String myHash = _sdkConfig.hashString(checkString);

		HttpParameters params = new HttpParameters();
		params.add("pack", packID);
		params.add("sid", _sid);
		params.add("serverID", _serverID);
		params.add("itemID", _itemID);
		params.add("payload", _payload);
		params.add("hash", myHash);

		httpResponse = "";
		HttpAsyncRunner.request(urlStr, params, "POST",
				new HttpRequestListener() {
					@Override
					public void onIOException(IOException e) {
						Log.e("purchaseSDKItem", e.toString());
						runOnUiThread(new Runnable() {
							public void run() {
								onIOException_purchaseSDKItem();
							}
						});
						// Posted after the handler runnable, so the UI queue runs it second and
						// isLoading is cleared only after the result screen is drawn.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setLoadingFlag("", false);
							}
						});
					}

					@Override
					public void onComplete(String response) {
						// The reply is passed on even when null, and this path has no separate
						// null check.
						httpResponse = response;
						runOnUiThread(new Runnable() {
							public void run() {
								onComplete_purchaseSDKItem(httpResponse);
							}
						});
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setLoadingFlag("", false);
							}
						});
					}
				});
	}

	public void onIOException_purchaseSDKItem() {
		alertBuyFailed = getResources().getString(
				ResourceHelper.getResourceIdentifier(this, "string",
						"alertBuyFailed"));
		alertConnetFailed = getResources().getString(
				ResourceHelper.getResourceIdentifier(this, "string",
						"alertConnetFailed"));

		showAlarmMsg(alertBuyFailed);
		showProgressMsg(alertConnetFailed, false);
		btnBackToGame_form.setVisibility(View.VISIBLE);
		// Refill stays hidden after a connection failure, leaving back as the only button.
		btnRefill_form.setVisibility(View.INVISIBLE);
	}

	public void onComplete_purchaseSDKItem(String httpResponse) {
		GameSDKConfig _sdkConfig = _SDKProxy.getSDKConfig();
		// These start empty and are set only when the code is "1", so for other codes they add
		// nothing to the verification string.
		String rtnOrderID = "", rtnProductId = "";
		String rtnPurchaseState = "", rtnClientPayload = "", rtnSignature = "";

		alertBuyFailed = getResources().getString(
				ResourceHelper.getResourceIdentifier(this, "string",
						"alertBuyFailed"));
		alertVerificationFailed = getResources().getString(
				ResourceHelper.getResourceIdentifier(this, "string",
						"alertVerificationFailed"));
		alertBuySuccess = getResources().getString(
				ResourceHelper.getResourceIdentifier(this, "string",
						"alertBuySuccess"));
		alertInsufficientPoint = getResources().getString(
				ResourceHelper.getResourceIdentifier(this, "string",
						"alertInsufficientPoint"));

		try {
			String jStr = GameSDKUtil.decodeResponse(httpResponse);
			JSONObject json = new JSONObject(jStr);
			rtnCode = json.getString("code");
			rtnMsg = json.getString("msg");
			rtnSID = json.getString("sid");
			rtnPackID = json.getString("packID");
			rtnItemID = json.getString("itemID");
			rtnPrice = json.getString("price");
			rtnTime = json.getString("time");
			rtnHash = json.getString("hash");

			if ("1".equals(rtnCode)) {
				rtnOrderID = json.getString("orderID");
				rtnProductId = json.getString("productId");
				rtnPurchaseState = json.getString("purchaseState");
				rtnClientPayload = json.getString("clientPayload");
				rtnSignature = json.getString("signature");

				// set for after purchase
				_SDKProxy.setLastSDKPurchaseInfo(rtnOrderID, rtnProductId,
						Integer.valueOf(rtnPurchaseState), rtnClientPayload,
						rtnSignature);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// verification
		String verificationStr = rtnCode + rtnSID + rtnPackID + rtnItemID
				+ rtnPrice + rtnTime + rtnOrderID + rtnProductId
				+ rtnPurchaseState + rtnClientPayload + rtnSignature;

		String verificationHash = _sdkConfig.hashString(verificationStr);

		// show UI
		showAlarmMsg("");
		showProgressMsg("", false);
		btnBackToGame_form.setVisibility(View.VISIBLE);
		// The hash check comes before the code, so a reply that fails it shows the verification
		// error even when its code is "1".
		if (!rtnHash.equals(verificationHash)) {
			// verification failed
			showAlarmMsg(alertBuyFailed);
			showProgressMsg(alertVerificationFailed, false);
			btnRefill_form.setVisibility(View.INVISIBLE);
		} else if ("1".equals(rtnCode)) {
			// payment success
			labItemPrice_form.setText(rtnPrice + " NT$");
			// The purchase reply does not read creditPoints, so this shows the value kept from the
			// item-info reply.
			labAccValue_form.setText(rtnCreditPoints + " NT$");

			showAlarmMsg(alertBuySuccess);
			btnRefill_form.setVisibility(View.INVISIBLE);

			// notify the proxy that the purchase finished
			_SDKProxy.onSDKPurchaseItemFinished(rtnOrderID);
		} else if ("-99".equals(rtnCode)) {
			// credit insufficient
			showAlarmMsg(alertInsufficientPoint);
			showProgressMsg(rtnMsg, false);
			btnRefill_form.setVisibility(View.VISIBLE);
		} else {
			// sdk payment failed
			showAlarmMsg(alertBuyFailed);
			showProgressMsg(rtnMsg, false);
			btnRefill_form.setVisibility(View.INVISIBLE);
		}
	}

	private void backToGame() {
		finish();
	}

	private void gotoPaymentActivity() {
		// Opens the deposit flow with the proxy's context and the current server ID, then closes
		// this screen.
		_SDKProxy.SDKDeposit(_SDKProxy.getContext(), null, _serverID);
		finish();
	}

	/**
	 * The title is read on the calling thread. The dialog itself is built on the UI thread and
	 * skipped if the activity is already finishing.
	 */
	public void showAlertDialog(final String message) {

		titleGPMsg = getResources().getString(
				ResourceHelper.getResourceIdentifier(this, "string",
						"titleGPMsg"));
		runOnUiThread(new Runnable() {
			public void run() {
				if (isFinishing()) return;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						SDKPurchaseItemActivity.this);
				alertDialog.setTitle(titleGPMsg);
				alertDialog.setMessage(message);

				alertDialog.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								SDKPurchaseItemActivity.this.finish();
							}
						});

				// The dialog cannot be cancelled, so OK is the only way out, and it closes the
				// activity.
				alertDialog.setCancelable(false);
				alertDialog.create().show();
			}
		});
	}

	/**
	 * An empty message hides the label with GONE. showProgressMsg hides it with INVISIBLE, which
	 * keeps its space.
	 */
	private void setLoadingFlag(String loadingMsg, Boolean loadingFlag) {
		if ("".equals(loadingMsg)) {
			labMsg_form.setVisibility(View.GONE);
		} else {
			labMsg_form.setTextColor(Color.BLUE);
			labMsg_form.setText(loadingMsg);
			labMsg_form.setVisibility(View.VISIBLE);
		}

		// The progress bar is toggled only when the flag actually changes, and not while the
		// activity is finishing.
		if (isLoading != loadingFlag) {
			// state changed
			isLoading = loadingFlag;
			if (!isFinishing()) {
				if (isLoading)
					pbLoading.setVisibility(View.VISIBLE);
				else {
					pbLoading.setVisibility(View.GONE);
				}
			}// end: if it isn't finishing
		}// end: if state changed
	}

}
