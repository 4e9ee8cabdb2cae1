/*
 * Drives the login flows end to end, starting from Unity's login call. Each test opens the entry
 * screen, clicks one of its buttons and fills the next screen's fields, then checks either the
 * alert a click raises or the Login message Unity receives. assertUnityLogin ties that message to
 * the live session in GameSDKProxy's login helper, so a pass means the account and token sent are
 * the session's own. A stub call made before a click sets the server's next answer.
 */
package com.elbero.slws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;
import android.widget.CheckBox;

import com.elbero.slws.def.AccountType;
import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.ui.AccountSignInActivity;
import com.fenvenor.sdk.ui.AccountSignUpActivity;
import com.fenvenor.sdk.ui.FacebookSignInActivity;
import com.fenvenor.sdk.ui.LoginEntryActivity;
import com.fenvenor.sdk.util.LoginHelper;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Login from Unity through each way the entry screen offers. */
public class LoginTest extends AppTestBase {

    /**
     * Each flow starts here: the app starts, Unity asks to log in with an empty argument, and the
     * entry screen that login opens is returned so its buttons can be clicked.
     */
    private LoginEntryActivity openEntry() throws Exception {
        startApp();
        UnityAPI.login("");
        return nextScreen(LoginEntryActivity.class);
    }

    /** Unity's login message carries the session's token and SID and the account type. */
    private void assertUnityLogin(int accountType) throws Exception {
        LoginHelper session = GameSDKProxy.getInstance().getLoginHelper();
        // The message's data field is itself a JSON string, so it is parsed a second time to read
        // account, token and account_type_id.
        JSONObject data = new JSONObject(awaitUnity("Login").getString("data"));
        assertEquals(session.getSID(), data.getString("account"));
        assertEquals(session.getSDKToken(), data.getString("token"));
        assertEquals(accountType, data.getInt("account_type_id"));
        // Keeps the test from passing just because the session and the message are both empty.
        assertFalse(session.getSID().isEmpty());
    }

    @Test
    public void signUpChecksItsInputThenSignsInANewAccount() throws Exception {
        view(openEntry(), "btnEntrySignUp").performClick();
        AccountSignUpActivity signUp = nextScreen(AccountSignUpActivity.class);
        // The nanoTime suffix makes the address new to the server on every run. The sign-up can
        // then succeed, and the later duplicate check fails only on this run's own registration.
        String email = "new" + System.nanoTime() + "@example.com";

        // With every field empty the first check fires. Each later step fixes the previous fault
        // and breaks one more rule, so the alerts appear in the order the screen tests them.
        assertEquals(text("alertErrInfo"), alertAfterClick(signUp, "btnSignUp"));
        type(signUp, "txtSignUpAcc", "not-an-email");
        type(signUp, "txtSignUpPwd_1", "abc123");
        type(signUp, "txtSignUpPwd_2", "abc123");
        assertEquals(text("alertErrMailInfo"), alertAfterClick(signUp, "btnSignUp"));
        type(signUp, "txtSignUpAcc", email);
        // A five-character password and one holding '#' give the same password alert, while the
        // confirmation field still holds abc123.
        type(signUp, "txtSignUpPwd_1", "abc12");
        assertEquals(text("alertErrPWInfo"), alertAfterClick(signUp, "btnSignUp"));
        type(signUp, "txtSignUpPwd_1", "abc#123");
        assertEquals(text("alertErrPWInfo"), alertAfterClick(signUp, "btnSignUp"));
        // The password now differs from its confirmation, so the mismatch alert shows.
        type(signUp, "txtSignUpPwd_1", "abc124");
        assertEquals(text("alertErrPWInfoAgain"), alertAfterClick(signUp, "btnSignUp"));
        type(signUp, "txtSignUpPwd_1", "abc123");
        // All fields are valid but the privacy box is unchecked; once it is ticked, the next click
        // logs in.
        assertEquals(text("alertErrAboutPrivacy"), alertAfterClick(signUp, "btnSignUp"));

        ((CheckBox) view(signUp, "chkAgree")).setChecked(true);
        view(signUp, "btnSignUp").performClick();
        assertUnityLogin(AccountType.FingerMotion);

        // After logout the same address is signed up again, and the alert compared is a literal
        // sentence rather than one of the app's strings.
        UnityAPI.logout("");
        view(openEntry(), "btnEntrySignUp").performClick();
        AccountSignUpActivity again = nextScreen(AccountSignUpActivity.class);
        type(again, "txtSignUpAcc", email);
        type(again, "txtSignUpPwd_1", "abc123");
        type(again, "txtSignUpPwd_2", "abc123");
        ((CheckBox) view(again, "chkAgree")).setChecked(true);
        assertEquals("This email is already registered.", alertAfterClick(again, "btnSignUp"));
    }

    @Test
    public void signInChecksItsInputAndThePassword() throws Exception {
        view(openEntry(), "btnEntrySignIn").performClick();
        AccountSignInActivity signIn = nextScreen(AccountSignInActivity.class);
        String email = "player" + System.nanoTime() + "@example.com";
        // The account exists before the screen is used, so only the screen's checks and the
        // password decide the outcome.
        registerOnServer(email, "secret1");

        assertEquals(text("alertErrEmailNull"), alertAfterClick(signIn, "btnSignIn"));
        type(signIn, "txtSignInAcc", "player");
        type(signIn, "txtSignInPwd", "secret1");
        // An account that is not an email address gets the email-or-password alert, even with the
        // right password.
        assertEquals(text("alertErrEmailPW"), alertAfterClick(signIn, "btnSignIn"));
        type(signIn, "txtSignInAcc", email);
        type(signIn, "txtSignInPwd", "secret2");
        assertEquals("Wrong password.", alertAfterClick(signIn, "btnSignIn"));

        type(signIn, "txtSignInPwd", "secret1");
        view(signIn, "btnSignIn").performClick();
        assertUnityLogin(AccountType.FingerMotion);
    }

    @Test
    public void signInAndSignUpShowAnAnswerThatIsNotBase64AsAnError() throws Exception {
        view(openEntry(), "btnEntrySignIn").performClick();
        AccountSignInActivity signIn = nextScreen(AccountSignInActivity.class);
        type(signIn, "txtSignInAcc", "player@example.com");
        type(signIn, "txtSignInPwd", "secret1");
        // The next answer is a 200 whose body is the error page, which is not Base64, so the parse
        // error alert shows instead of a login.
        stub("next?status=200&body=" + ERROR_PAGE);
        assertEquals(text("parseError"), alertAfterClick(signIn, "btnSignIn"));

        // This time the sign-up screen is reached from the sign-in screen, and its request gets
        // the same unparseable answer.
        view(signIn, "btnSwitchToSignUp").performClick();
        AccountSignUpActivity signUp = nextScreen(AccountSignUpActivity.class);
        type(signUp, "txtSignUpAcc", "new" + System.nanoTime() + "@example.com");
        type(signUp, "txtSignUpPwd_1", "abc123");
        type(signUp, "txtSignUpPwd_2", "abc123");
        ((CheckBox) view(signUp, "chkAgree")).setChecked(true);
        stub("next?status=200&body=" + ERROR_PAGE);
        assertEquals(text("parseError"), alertAfterClick(signUp, "btnSignUp"));
    }

    @Test
    public void guestLogin() throws Exception {
        view(openEntry(), "btnEntryGuest").performClick();
        assertUnityLogin(AccountType.Guest);
        // Besides the Login message, the session itself records Guest as its SID type.
        assertEquals("Guest", GameSDKProxy.getInstance().getLoginHelper().getSIDType());
    }

    @Test
    public void eachDeviceIsAGuestOfItsOwnAndARefusalIsToasted() throws Exception {
        view(openEntry(), "btnEntryGuest").performClick();
        String first = new JSONObject(awaitUnity("Login").getString("data")).getString("account");
        UnityAPI.logout("");
        // Drops the Login message already received, so the next awaitUnity returns the second
        // device's login and not the first.
        com.unity3d.player.UnityPlayer.messages.clear();

        // the same serial number and the placeholder Wi-Fi address that every device gives
        newDevice();
        view(openEntry(), "btnEntryGuest").performClick();
        // The second device must get an account of its own rather than the first guest's.
        assertNotEquals(first, new JSONObject(awaitUnity("Login").getString("data")).getString("account"));
        UnityAPI.logout("");

        // The refusal is Base64 without line breaks, and it is URL-encoded because Base64 can
        // contain '+', '/' and '=', which would corrupt the stub's query.
        String refusal = Base64.encodeToString("{\"code\":\"-5\",\"msg\":\"Guests are closed.\",\"loginType\":\"\"}".getBytes("UTF-8"), Base64.NO_WRAP);
        stub("next?status=200&body=" + URLEncoder.encode(refusal, "UTF-8"));
        view(openEntry(), "btnEntryGuest").performClick();
        // The refusal's msg must appear as a toast. The test idles until it does, since the answer
        // arrives after the click returns.
        idleUntil(() -> "Guests are closed.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void facebookSignInThroughTheWebFlow() throws Exception {
        view(openEntry(), "btnEntryFacebook").performClick();
        FacebookSignInActivity facebook = nextScreen(FacebookSignInActivity.class);
        // The nanoTime string makes the value passed to the web flow differ on each run.
        facebookWebFlow(facebook, String.valueOf(System.nanoTime()));
        assertUnityLogin(AccountType.Facebook);
    }
}
