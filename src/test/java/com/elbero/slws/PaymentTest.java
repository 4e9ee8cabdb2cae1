/*
 * Exercises purchases started by UnityAPI.pay and product queries from UnityAPI.unitycall. Google
 * Play buys use GooglePlayBillingStandIn. The item screen leads to GPPurchaseHelperActivity, which
 * asks the billing object for a buy intent, and the test then hands the helper the result that
 * object builds, either cancelled or granted and signed. SDK point buys go through
 * SDKPurchaseItemActivity, with prices, balances and hash failures set beforehand by stub calls. A
 * buy counts as reported only when a Pay message reaches Unity, and GameSDKProxy keeps the last
 * one's details for the asserts.
 */
package com.elbero.slws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.GooglePlayBillingStandIn;
import com.elbero.slws.def.PayType;
import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.ui.GPGetSkuDetailsHelpActivity;
import com.fenvenor.sdk.ui.GPPurchaseHelperActivity;
import com.fenvenor.sdk.ui.GPPurchaseItemActivity;
import com.fenvenor.sdk.ui.LoginEntryActivity;
import com.fenvenor.sdk.ui.SDKDepositActivity;
import com.fenvenor.sdk.ui.SDKPurchaseItemActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Pay from Unity: Google Play and SDK points; product info. */
public class PaymentTest extends AppTestBase {
    /**
     * The request code used with every simulated result of Google Play's buy screen that is handed
     * to the helper activity.
     */
    private static final int RC_REQUEST = 10001;

    /**
     * Bound by guestLogin or by a test itself. It holds the catalogue and the granted purchases
     * that the asserts count.
     */
    private GooglePlayBillingStandIn billing;

    private String guestLogin() throws Exception {
        billing = bindBillingStandIn();
        // gem_100 must be in the catalogue before any buy, because getBuyIntent answers
        // item-unavailable for a SKU it lacks.
        billing.addProduct("gem_100", "NT$30", "100 gems");
        startApp();
        UnityAPI.login("");
        view(nextScreen(LoginEntryActivity.class), "btnEntryGuest").performClick();
        return new JSONObject(awaitUnity("Login").getString("data")).getString("account");
    }

    private static void pay(String cpOrder, int payType, String itemID) {
        // The order JSON is built by concatenation, so cpOrder and itemID must not contain quotes.
        // The payload is always pl- plus the cpOrder, and the asserts read it back.
        UnityAPI.pay("{\"cpOrder\":\"" + cpOrder + "\",\"payType\":" + payType + ",\"serverID\":\"S1\",\"itemID\":\""
                + itemID + "\",\"itemName\":\"Item " + itemID + "\",\"payload\":\"pl-" + cpOrder + "\"}");
        // Runs the work queued on the main looper, so the pay call's effects are done before the
        // caller looks for the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Item screen, buy, then the helper's setup, inventory and buy flow up to Google Play's screen. */
    private GPPurchaseHelperActivity buyOnGooglePlay(String cpOrder) throws Exception {
        pay(cpOrder, PayType.Google, "gem_100");
        GPPurchaseItemActivity item = nextScreen(GPPurchaseItemActivity.class);
        assertEquals("Item gem_100", ((TextView) view(item, "labItemName")).getText().toString());
        view(item, "btnPurchase").performClick();
        GPPurchaseHelperActivity helper = nextScreen(GPPurchaseHelperActivity.class);
        // getBuyIntent sets a pending SKU only after the catalogue and owned checks pass. This
        // therefore waits until the helper has asked for a buy intent.
        idleUntil(() -> billing.getPendingSku() != null);
        return helper;
    }

    @Test
    public void googlePlayPurchaseIsUnpaidUntilGrantedThenReachesUnity() throws Exception {
        guestLogin();
        GPPurchaseHelperActivity helper = buyOnGooglePlay("CP-1");
        // userCancelled clears the pending buy and answers with response code 1. The helper must
        // finish and send no Pay message.
        shadowOf(helper).callOnActivityResult(RC_REQUEST, Activity.RESULT_CANCELED, billing.userCancelled());
        assertTrue(helper.isFinishing());
        assertNull(unity("Pay"));

        helper = buyOnGooglePlay("CP-2");
        // grantPendingPurchase signs the purchase JSON and records it as owned, so the helper
        // receives a validly signed result carrying pl-CP-2.
        shadowOf(helper).callOnActivityResult(RC_REQUEST, Activity.RESULT_OK, billing.grantPendingPurchase());
        JSONObject pay = awaitUnity("Pay");
        assertEquals("CP-2", new JSONObject(pay.getString("data")).getString("cpOrder"));
        assertEquals("CP-2", UnityAPI.getCpOrder());
        String orderId = GameSDKProxy.getInstance().getLastGPPurchaseInfo().OrderID;
        // The billing object builds the order ID as GPA. followed by the first 18 characters of a
        // random UUID.
        assertTrue(orderId.startsWith("GPA."));
        assertEquals("gem_100", GameSDKProxy.getInstance().getLastGPPurchaseInfo().ProductId);
        assertEquals("pl-CP-2", GameSDKProxy.getInstance().getLastGPPurchaseInfo().DeveloperPayload);
        // Waits until the order ID appears in what the stub server has logged.
        idleUntil(() -> stub("logs").contains(orderId));

        // the item is still owned: it is consumed before the new buy
        assertEquals(1, billing.ownedCount());
        buyOnGooglePlay("CP-3");
        assertEquals(0, billing.ownedCount());
    }

    @Test
    public void aPurchaseWhoseSignatureFailsIsNotReported() throws Exception {
        guestLogin();
        GPPurchaseHelperActivity helper = buyOnGooglePlay("CP-4");
        android.content.Intent granted = billing.grantPendingPurchase();
        // The payload is changed after signing, so the signature no longer matches the purchase
        // data.
        granted.putExtra("INAPP_PURCHASE_DATA", granted.getStringExtra("INAPP_PURCHASE_DATA").replace("pl-CP-4", "pl-CP-5"));
        shadowOf(helper).callOnActivityResult(RC_REQUEST, Activity.RESULT_OK, granted);
        assertTrue(helper.isFinishing());
        assertNull(unity("Pay"));
    }

    private SDKPurchaseItemActivity openSdkItem(String cpOrder, String itemID) throws Exception {
        pay(cpOrder, PayType.WSH, itemID);
        SDKPurchaseItemActivity item = nextScreen(SDKPurchaseItemActivity.class);
        // Waits for the form's back-to-game button to become visible before the form's labels are
        // read.
        idleUntil(() -> view(item, "btnBackToGame_form").getVisibility() == View.VISIBLE);
        return item;
    }

    @Test
    public void sdkPointPurchaseWithTooFewPointsThenEnoughReachesUnity() throws Exception {
        String sid = guestLogin();
        String itemID = "pts" + System.nanoTime();
        // Sets the price of this fresh item ID to 50, which the form shows as 50 NT$.
        stub("item?itemID=" + itemID + "&price=50");

        SDKPurchaseItemActivity item = openSdkItem("CP-6", itemID);
        assertEquals("50 NT$", ((TextView) view(item, "labItemPrice_form")).getText().toString());
        // A new guest has no points, so the balance reads 0 and the form shows the
        // insufficient-amount alert.
        assertEquals("0 NT$", ((TextView) view(item, "labAccValue_form")).getText().toString());
        assertEquals(text("alertInsufficientAmount"), ((TextView) view(item, "labAlarmMsg_form")).getText().toString());
        view(item, "btnRefill_form").performClick();
        SDKDepositActivity deposit = nextScreen(SDKDepositActivity.class);
        view(deposit, "btnBack").performClick();
        assertTrue(deposit.isFinishing());

        // With 120 points against a price of 50, the reopened form offers the confirm button.
        stub("points?sid=" + sid + "&points=120");
        item = openSdkItem("CP-7", itemID);
        assertEquals(View.VISIBLE, view(item, "btnConfirm_form").getVisibility());
        view(item, "btnConfirm_form").performClick();
        assertEquals("CP-7", new JSONObject(awaitUnity("Pay").getString("data")).getString("cpOrder"));
        assertEquals(itemID, GameSDKProxy.getInstance().getLastSDKPurchaseInfo().ProductId);
        assertEquals("pl-CP-7", GameSDKProxy.getInstance().getLastSDKPurchaseInfo().DeveloperPayload);
        // SDK point orders get IDs beginning with SDK, unlike the GPA. IDs of Google Play
        // purchases.
        assertTrue(GameSDKProxy.getInstance().getLastSDKPurchaseInfo().OrderID.startsWith("SDK"));
    }

    @Test
    public void aWrongHashFromTheServerShowsTheVerificationFailure() throws Exception {
        String sid = guestLogin();
        String itemID = "pts" + System.nanoTime();
        stub("item?itemID=" + itemID + "&price=10");
        // Price and balance are both 10, so the buy is allowed and only the hash decides the
        // outcome.
        stub("points?sid=" + sid + "&points=10");
        final SDKPurchaseItemActivity item = openSdkItem("CP-8", itemID);
        // Set after the form has loaded, so it affects only what follows the confirm click.
        stub("break-hash");
        view(item, "btnConfirm_form").performClick();
        // The verification message goes to labMsg_form and the buy-failed alert to
        // labAlarmMsg_form, and no Pay message follows.
        idleUntil(() -> text("alertVerificationFailed").equals(((TextView) view(item, "labMsg_form")).getText().toString()));
        assertEquals(text("alertBuyFailed"), ((TextView) view(item, "labAlarmMsg_form")).getText().toString());
        assertNull(unity("Pay"));
    }

    @Test
    public void retryLastSdkPurchaseReplaysIt() throws Exception {
        guestLogin();
        pay("CP-9", PayType.WSH, "pts_retry");
        nextScreen(SDKPurchaseItemActivity.class);
        // Replays the last pay without a new call from Unity. The new screen's intent must carry
        // the same item, server and payload.
        GameSDKProxy.getInstance().retryLastSDKPurchase();
        SDKPurchaseItemActivity again = nextScreen(SDKPurchaseItemActivity.class);
        assertEquals("pts_retry", again.getIntent().getStringExtra("itemID"));
        assertEquals("S1", again.getIntent().getStringExtra("serverID"));
        assertEquals("pl-CP-9", again.getIntent().getStringExtra("payload"));
    }

    @Test
    public void aProductQueryAskedBeforeTheBillingConnectionIsAnsweredOnceItConnects() throws Exception {
        startApp();
        // Unlike in guestLogin, the billing object is bound only after startApp, and the query
        // below comes right after.
        billing = bindBillingStandIn();
        billing.addProduct("gem_100", "NT$30", "100 gems");
        UnityAPI.unitycall("{\"apiName\":\"getProductInfo\",\"skus\":[\"gem_100\"]}");
        assertEquals(1, new JSONArray(awaitUnity("GetProductInfo").getString("data")).length());
    }

    @Test
    public void productInfoFromUnityAndTheSkuDetailsHelper() throws Exception {
        guestLogin();
        billing.addProduct("gem_500", "NT$150", "500 gems");
        // unknown is not in the catalogue, and getSkuDetails skips SKUs it lacks, so one entry
        // comes back.
        UnityAPI.unitycall("{\"apiName\":\"getProductInfo\",\"skus\":[\"gem_500\",\"unknown\"]}");
        JSONArray list = new JSONArray(awaitUnity("GetProductInfo").getString("data"));
        assertEquals(1, list.length());
        // Each entry is a catalogue JSON object stored as a string, so it is parsed again to read
        // the price.
        assertEquals("NT$150", new JSONObject(list.getString(0)).getString("price"));

        GPPurchaseHelperActivity helper = buyOnGooglePlay("CP-10");
        shadowOf(helper).callOnActivityResult(RC_REQUEST, Activity.RESULT_OK, billing.grantPendingPurchase());
        awaitUnity("Pay");
        // Started with a sku extra after gem_100 has been bought. It must finish on its own
        // without finishing the game.
        final GPGetSkuDetailsHelpActivity details = org.robolectric.Robolectric.buildActivity(GPGetSkuDetailsHelpActivity.class,
                new android.content.Intent(main, GPGetSkuDetailsHelpActivity.class).putExtra("sku", "gem_100")).setup().get();
        idleUntil(details::isFinishing);
        assertFalse(main.isFinishing());
    }
}
