/*
 * Drives each way of binding a logged-in guest to another account, from Unity's bindAccount call
 * through the screen it opens, against the local stub server. Most tests log in through the entry
 * screen with loginWith and then post bindAccount. They create whatever screen the app started
 * with nextScreen. assertBound then waits for Unity's Custom message and checks the session id and
 * alias on the login helper. Addresses and Facebook ids include System.nanoTime, and each test
 * gets a fresh device id, so runs do not reuse an account already on the server.
 */
package com.elbero.slws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.elbero.slws.def.AccountType;
import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.ui.AccountRepeatActivity;
import com.fenvenor.sdk.ui.FacebookSignInActivity;
import com.fenvenor.sdk.ui.LoginEntryActivity;
import com.fenvenor.sdk.ui.SetAliasAccountActivity;
import com.fenvenor.sdk.ui.SetFacebookAliasActivity;
import com.fenvenor.sdk.ui.SetGoogleAliasActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Binding the session to an email, Google or Facebook account, and the repeat-account choice. */
public class BindTest extends AppTestBase {

    /**
     * Returns the session id that Unity's Login message carries in data.account; the button id
     * picks the entry path, e.g. btnEntryGuest for a guest.
     */
    private String loginWith(String button) throws Exception {
        startApp();
        UnityAPI.login("");
        view(nextScreen(LoginEntryActivity.class), button).performClick();
        return new JSONObject(awaitUnity("Login").getString("data")).getString("account");
    }

    private void bind(int accountType) {
        // Idling the main looper afterwards runs the work the call posted, so the screen it starts
        // can be read by nextScreen right away.
        UnityAPI.unitycall("{\"apiName\":\"bindAccount\",\"accountType\":" + accountType + "}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Unity hears the binding, and the session now has an alias. */
    private void assertBound(int accountType, String sid) throws Exception {
        // awaitUnity returns the newest Custom message, so it is read only after the bind screen
        // has done its part.
        JSONObject bound = new JSONObject(awaitUnity("Custom").getString("data"));
        assertEquals("true", bound.getString("BindAccountSuccess"));
        assertEquals(accountType, bound.getInt("AccountType"));
        // For a plain bind this is the guest's own sid; in the repeat-account test it is the
        // Facebook account's sid, because the player chose that account.
        assertEquals(sid, GameSDKProxy.getInstance().getLoginHelper().getSID());
        assertEquals(true, GameSDKProxy.getInstance().getLoginHelper().hasAlias());
    }

    @Test
    public void bindToAnEmailAccount() throws Exception {
        String sid = loginWith("btnEntryGuest");
        bind(AccountType.FingerMotion);
        SetAliasAccountActivity alias = nextScreen(SetAliasAccountActivity.class);
        // A new address on each run, so the server does not find it taken.
        type(alias, "txtAliasAcc", "bound" + System.nanoTime() + "@example.com");
        type(alias, "txtAliasPwd_1", "abc123");
        // The mismatched second password must bring up the alertErrPWInfoAgain alert; the field is
        // then corrected and the form sent again.
        type(alias, "txtAliasPwd_2", "abc124");
        assertEquals(text("alertErrPWInfoAgain"), alertAfterClick(alias, "btnSetAlias"));
        type(alias, "txtAliasPwd_2", "abc123");
        ((CheckBox) view(alias, "chkAgree")).setChecked(true);
        view(alias, "btnSetAlias").performClick();
        assertBound(AccountType.FingerMotion, sid);
        // After an email binding the login type is reported as Account.
        assertEquals("Account", GameSDKProxy.getInstance().GetLgoinType(main));
    }

    @Test
    public void bindToTheOnlyGoogleAccountOnTheDevice() throws Exception {
        String sid = loginWith("btnEntryGuest");
        // With exactly one Google account on the device, the binding completes without the test
        // answering any picker.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("one" + System.nanoTime() + "@gmail.com", "com.google"));
        bind(AccountType.Google);
        nextScreen(SetGoogleAliasActivity.class);
        assertBound(AccountType.Google, sid);
    }

    @Test
    public void bindToTheGoogleAccountThePickerAnswers() throws Exception {
        String sid = loginWith("btnEntryGuest");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(new Account("a@gmail.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("b@gmail.com", "com.google"));
        bind(AccountType.Google);
        SetGoogleAliasActivity google = nextScreen(SetGoogleAliasActivity.class);
        // With two accounts the screen starts a picker for a result; the test answers it with a
        // fresh account name.
        Intent picker = shadowOf(google).getNextStartedActivityForResult().intent;
        shadowOf(google).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "picked" + System.nanoTime() + "@gmail.com"));
        assertBound(AccountType.Google, sid);
    }

    @Test
    public void bindToAFacebookAccount() throws Exception {
        String sid = loginWith("btnEntryGuest");
        bind(AccountType.Facebook);
        SetFacebookAliasActivity facebook = nextScreen(SetFacebookAliasActivity.class);
        // facebookWebFlow plays Facebook's token page, then follows the server's 302 redirect back
        // into the web view.
        facebookWebFlow(facebook, String.valueOf(System.nanoTime()));
        assertBound(AccountType.Facebook, sid);
        // the web view may report a page as finished once more
        android.webkit.WebView web = view(facebook, "webPage");
        // Replays a finished token page after the binding is done; the test passes only if this
        // extra callback throws nothing.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://" + domain + "/fbauth-token?fbuid=1&token=t");
    }

    @Test
    public void leavingTheFacebookBindingTellsNoOtherCaller() throws Exception {
        loginWith("btnEntryGuest");
        // A one-element array so the lambda can count deposit callbacks.
        final int[] deposits = {0};
        // The deposit callback is registered first, so that backing out of the Facebook binding
        // can be shown not to answer it.
        GameSDKProxy.getInstance().SDKDeposit(main, result -> deposits[0]++, "S1");
        // Drops screens started so far, so that nextScreen sees the bind screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        bind(AccountType.Facebook);
        SetFacebookAliasActivity facebook = nextScreen(SetFacebookAliasActivity.class);
        view(facebook, "btnBack").performClick();
        assertTrue(facebook.isFinishing());
        assertEquals(0, deposits[0]);
    }

    @Test
    public void aGoogleAnswerThatIsNotBase64ShowsAnErrorAndAScreenLeftEarlyShowsNothing() throws Exception {
        loginWith("btnEntryGuest");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("one" + System.nanoTime() + "@gmail.com", "com.google"));
        // Asks the stub to answer with status 200 and ERROR_PAGE as body, text that is not Base64.
        stub("next?status=200&body=" + ERROR_PAGE);
        bind(AccountType.Google);
        nextScreen(SetGoogleAliasActivity.class);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The failed decode surfaces as the parseError alert.
        assertEquals(text("parseError"), shadowOf(error).getMessage().toString());

        // left with back while its request is under way
        bind(AccountType.Google);
        // The screen is only created, never resumed, and is backed out while its request is still
        // under way.
        org.robolectric.Robolectric.buildActivity(SetGoogleAliasActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().get().onBackPressed();
        // Waits for Unity's Custom message, then lets every com.fenvenor thread end, so any late
        // answer would already have shown its alert.
        awaitUnity("Custom");
        finishRequestsInFlight();
        // assertSame proves the screen that was left raised no new alert.
        assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aFacebookIdBoundElsewhereLetsThePlayerChooseThatAccount() throws Exception {
        // The Facebook id first logs in on its own, so binding the guest to it later finds it
        // already bound.
        String fbuid = String.valueOf(System.nanoTime());
        startApp();
        UnityAPI.login("");
        view(nextScreen(LoginEntryActivity.class), "btnEntryFacebook").performClick();
        facebookWebFlow(nextScreen(FacebookSignInActivity.class), fbuid);
        String facebookSid = new JSONObject(awaitUnity("Login").getString("data")).getString("account");
        UnityAPI.logout("");
        // Logout then clearing, so awaitUnity("Login") below waits for the guest login and not the
        // Facebook one.
        com.unity3d.player.UnityPlayer.messages.clear();

        UnityAPI.login("");
        view(nextScreen(LoginEntryActivity.class), "btnEntryGuest").performClick();
        awaitUnity("Login");
        bind(AccountType.Facebook);
        facebookWebFlow(nextScreen(SetFacebookAliasActivity.class), fbuid);
        // Binding to a Facebook id that already has an account opens the repeat-account choice.
        AccountRepeatActivity repeat = nextScreen(AccountRepeatActivity.class);
        ((RadioButton) view(repeat, "rbtn_acc2")).setChecked(true);
        view(repeat, "btnConfirm").performClick();
        assertBound(AccountType.Facebook, facebookSid);
        // a second tap after the choice went through
        assertEquals("nothing to choose", alertAfterClick(repeat, "btnConfirm"));
    }
}
