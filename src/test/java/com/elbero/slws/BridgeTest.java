/*
 * Exercises the calls Unity makes into the app, both the UnityAPI methods and the apiName routes
 * of unitycall. It checks what comes back: messages in UnityPlayer.messages, started screens,
 * toasts and events recorded by ShadowAppsFlyerLib. Most tests start the activity, log in as a
 * guest if the route needs a session, send a call and idle the main looper before reading results.
 * The helpers test also covers Base64Utils, WSHHandler.appendNameValue and the pay callback. It
 * also checks a POST through HTTPUtil by reading the stub server's logs.
 */
package com.elbero.slws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import com.elbero.slws.def.AccountType;
import com.elbero.slws.math.Base64Utils;
import com.fenvenor.sdk.GameSDKConfig;
import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.ui.CustomerReportActivity;
import com.fenvenor.sdk.ui.FacebookInviteActivity;
import com.fenvenor.sdk.ui.FacebookPostActivity;
import com.fenvenor.sdk.ui.LoginEntryActivity;
import com.sromku.simple.fb.SimpleFacebook;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The Unity bridge: UnityAPI's calls and unitycall's routes, and the helpers they rest on. */
@Config(shadows = ShadowAppsFlyerLib.class)
public class BridgeTest extends AppTestBase {

    /**
     * Idles after unitycall so screens, toasts and messages the route posted exist before the test
     * reads them.
     */
    private void call(String json) {
        UnityAPI.unitycall(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns only after Unity's Login message, so the session exists for routes that need one.
     */
    private void guestLogin() throws Exception {
        startApp();
        UnityAPI.login("");
        view(nextScreen(LoginEntryActivity.class), "btnEntryGuest").performClick();
        awaitUnity("Login");
    }

    /** The params of an SDK page address, decoded. */
    static JSONObject pageParams(String url) throws Exception {
        // 8 is the length of "&params=", so everything after it is decoded; the params must
        // therefore be the last part of the address.
        return new JSONObject(new String(Base64.decode(url.substring(url.indexOf("&params=") + 8), Base64.DEFAULT)));
    }

    @Test
    public void aUuidFromUnityReplacesTheDeviceOneAndAnEmptyOneKeepsIt() throws Exception {
        startApp();
        // The uuid the device gives before any login.
        String deviceUuid = new JSONObject(WSHHandler.getInstance().getDeviceInfo()).getString("uuid");
        UnityAPI.login("");
        // An empty uuid from login leaves the device's uuid in place.
        assertEquals(deviceUuid, new JSONObject(WSHHandler.getInstance().getDeviceInfo()).getString("uuid"));
        UnityAPI.login("game-uuid-7");
        assertEquals("game-uuid-7", new JSONObject(WSHHandler.getInstance().getDeviceInfo()).getString("uuid"));
    }

    @Test
    public void theRoleReachesTheCustomerReportPage() throws Exception {
        guestLogin();
        UnityAPI.loginGameRole("{\"serverID\":\"S9\",\"roleName\":\"Hero\"}");
        call("{\"apiName\":\"findGM\"}");
        CustomerReportActivity report = nextScreen(CustomerReportActivity.class);
        // The report page's address must carry the role from loginGameRole: serverID, roleName as
        // avatar, and the current session id.
        JSONObject params = pageParams(shadowOf((android.webkit.WebView) view(report, "webPage")).getLastLoadedUrl());
        assertEquals("S9", params.getString("serverID"));
        assertEquals("Hero", params.getString("avatar"));
        assertEquals(GameSDKProxy.getInstance().getLoginHelper().getSID(), params.getString("sid"));
    }

    @Test
    public void findGmWithoutASessionOpensTheEntryScreenAndWithoutNetworkShowsItsToast() throws Exception {
        startApp();
        // Without a session, findGM opens the login entry screen instead of the report.
        call("{\"apiName\":\"findGM\"}");
        nextScreen(LoginEntryActivity.class);

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are marked disconnected so the network check fails.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(network).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        call("{\"apiName\":\"findGM\"}");
        assertEquals(text("networkFail"), ShadowToast.getTextOfLatestToast());
        // Offline, findGM starts no screen and only shows the networkFail toast.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void quitWithAnyOtherValueTellsUnityAndFinishes() throws Exception {
        startApp();
        // "game" stands for any value other than "role": Unity gets SDK_EXIT and the activity
        // finishes.
        UnityAPI.quit("game");
        assertEquals(StatusCode.SDK_EXIT, unity("ExitSDK").getInt("code"));
        assertTrue(main.isFinishing());
    }

    @Test
    @SuppressWarnings("removal")
    public void quitRoleLogsOutBeforeTheProcessEnds() throws Exception {
        guestLogin();
        SecurityManager none = System.getSecurityManager();
        // This manager turns System.exit into a SecurityException so the test JVM keeps running;
        // checkPermission allows everything else, including restoring the old manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            UnityAPI.quit("role");
        } catch (SecurityException expected) {
            // The exit must be with status 0.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(none);
        }
        // Checked after the exit attempt: session data already gone and Logout sent with code 0
        // show that logout ran before the exit.
        assertFalse(GameSDKProxy.getInstance().getLoginHelper().hasData());
        assertEquals(0, unity("Logout").getInt("code"));
    }

    @Test
    public void switchAccountLogsOutThenOpensTheEntryScreen() throws Exception {
        guestLogin();
        // Drops the entry screen from guestLogin, so nextScreen must find the one switchAccount
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        call("{\"apiName\":\"switchAccount\"}");
        assertEquals(0, unity("Logout").getInt("code"));
        nextScreen(LoginEntryActivity.class);
    }

    @Test
    public void facebookInviteSendsThePickedFriendsAndANoPickIsACancel() throws Exception {
        startApp();
        final String[] invited = {null};
        // Preloads the friend ids the invite dialog will report; two ids reach the callback joined
        // as "11,22".
        SimpleFacebook.pickInviteFriends("11", "22");
        GameSDKProxy.getInstance().facebookInvite(main, response -> invited[0] = response, "come play");
        nextScreen(FacebookInviteActivity.class);
        assertEquals("11,22", invited[0]);

        call("{\"apiName\":\"yaoqing\",\"message\":\"come play\"}");
        assertEquals("come play", nextScreen(FacebookInviteActivity.class).getIntent().getStringExtra("inviteMsg"));
        // With no pick left, the yaoqing route sends Unity no Custom message.
        assertNull(unity("Custom"));

        // With one friend picked, yaoqing reports success with Facebook as the account type.
        SimpleFacebook.pickInviteFriends("33");
        call("{\"apiName\":\"yaoqing\",\"message\":\"come play\"}");
        nextScreen(FacebookInviteActivity.class);
        JSONObject result = new JSONObject(unity("Custom").getString("data"));
        assertEquals("true", result.getString("yaoqingResult"));
        assertEquals(AccountType.Facebook, result.getInt("accountType"));
    }

    @Test
    public void shareOnFacebookAndOnLine() throws Exception {
        startApp();
        // accountType 102 opens the Facebook post screen, passing message and link as the pMsg and
        // pLink extras.
        call("{\"apiName\":\"fenxiang\",\"accountType\":102,\"message\":\"m\",\"name\":\"n\",\"caption\":\"c\","
                + "\"description\":\"d\",\"picture\":\"https://example.com/p.png\",\"link\":\"https://example.com\"}");
        FacebookPostActivity post = nextScreen(FacebookPostActivity.class);
        assertEquals("m", post.getIntent().getStringExtra("pMsg"));
        assertEquals("https://example.com", post.getIntent().getStringExtra("pLink"));
        assertEquals(AccountType.Facebook, new JSONObject(unity("Custom").getString("data")).getInt("accountType"));
        // Facebook's dialog hands its result back after the post went out
        shadowOf(post).callOnActivityResult(64207, android.app.Activity.RESULT_OK, new Intent());
        // The dialog's result adds nothing: the one Custom message from sharing is all Unity gets.
        assertEquals(1, UnityPlayer.messages.size());
        UnityPlayer.messages.clear();

        // accountType 104 starts a chooser instead, whose inner intent sends the text to the LINE
        // app's package.
        call("{\"apiName\":\"fenxiang\",\"accountType\":104,\"message\":\"line text\"}");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("line text", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("jp.naver.line.android", share.getComponent().getPackageName());
        assertEquals(AccountType.Line, new JSONObject(unity("Custom").getString("data")).getInt("accountType"));
    }

    @Test
    public void callsFromUnityBeforeTheMainThreadRunsEachKeepTheirOwnMessage() throws Exception {
        startApp();
        ShadowAppsFlyerLib.events.clear();
        // Four calls go in before the main looper runs; each event keeps its own name and value,
        // so each posted task holds its own message rather than a shared one.
        UnityAPI.unitycall("{\"apiName\":\"setEvent\",\"eventName\":\"First\",\"eventValue\":\"1\"}");
        UnityAPI.unitycall("{\"apiName\":\"setEvent\",\"eventName\":\"Second\",\"eventValue\":\"2\"}");
        UnityAPI.pay("{\"cpOrder\":\"CP-A\",\"payType\":1,\"itemID\":\"item_a\"}");
        UnityAPI.pay("{\"cpOrder\":\"CP-B\",\"payType\":1,\"itemID\":\"item_b\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[First {af_param_1=1}, Second {af_param_1=2}]", ShadowAppsFlyerLib.events.toString());
        // Started screens are read newest first, so item_b comes before item_a.
        assertEquals("item_b", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("itemID"));
        assertEquals("item_a", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("itemID"));
    }

    @Test
    public void trackingRoutesReachAppsFlyerAndAnUnknownNameDoesNothing() throws Exception {
        guestLogin();
        ShadowAppsFlyerLib.events.clear();
        UnityPlayer.messages.clear();
        call("{\"apiName\":\"createRoleEx\"}");
        call("{\"apiName\":\"setEvent\",\"eventName\":\"LevelUp\",\"eventValue\":\"7\"}");
        call("{\"apiName\":\"loginChargeSuccess\",\"amount\":\"150\"}");
        call("{\"apiName\":\"pingfen\"}");
        // Of the four routes, three record an event; pingfen records none, sends Unity nothing and
        // starts no screen.
        assertEquals(3, ShadowAppsFlyerLib.events.size());
        assertEquals("RoleCreate {af_param_1=}", ShadowAppsFlyerLib.events.get(0));
        assertEquals("LevelUp {af_param_1=7}", ShadowAppsFlyerLib.events.get(1));
        // The Pay event's two entries may print in either order, so both orders are accepted.
        assertTrue(ShadowAppsFlyerLib.events.get(2).matches("Pay \\{(af_revenue=150, af_currency=TWD|af_currency=TWD, af_revenue=150)\\}"));
        assertTrue(UnityPlayer.messages.isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void debugTurnsThePrintToastOnAndOff() throws Exception {
        startApp();
        UnityAPI.debug("true");
        // print joins its arguments, "hello " and "world", into one toast while debug is on.
        UnityAPI.print("hello ", "world");
        assertEquals("hello world", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        UnityAPI.debug("false");
        UnityAPI.print("quiet");
        // After debug("false"), print shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpers() throws Exception {
        startApp();
        // Accented and CJK characters must survive the encode and decode round trip.
        String encoded = Base64Utils.getBASE64("héllo, 世界");
        assertEquals("héllo, 世界", Base64Utils.getFromBASE64(encoded));

        assertEquals("{\"a\":1,\"b\":\"2\"}", WSHHandler.getInstance().appendNameValue("{\"a\":1}", "b", "2"));
        // Input that is not JSON gives an empty string rather than an exception.
        assertEquals("", WSHHandler.getInstance().appendNameValue("not json", "b", "2"));

        // Quotes inside cpOrder must come back intact, so the callback's data is built as JSON,
        // not pasted in as text.
        Unity3DCallback.doPayCallback(StatusCode.SUCCESS, "CP-\"1\"");
        JSONObject pay = unity("Pay");
        assertEquals("CP-\"1\"", new JSONObject(pay.getString("data")).getString("cpOrder"));

        // The action value is Base64 without line breaks (NO_WRAP), so it stays one query value.
        String log = "/sdk/x/log?action=" + Base64.encodeToString(
                "{\"action\":\"LOG_TRACK\"}".getBytes("UTF-8"), Base64.NO_WRAP);
        com.elbero.slws.net.HTTPUtil.Post("https://" + domain + log, "logType=HTTPUtil&orderID=posted-by-httputil");
        // The POST answers on another thread; idleUntil polls the stub's logs until the posted
        // orderID appears.
        idleUntil(() -> stub("logs").contains("posted-by-httputil"));
        // URLs the config builds use the domain taken from the app's settings.
        assertTrue(GameSDKProxy.getInstance().getSDKConfig().getURL(GameSDKConfig.SDKUrl.LOG_TRACK).startsWith("https://" + domain));
        assertTrue(GameSDKProxy.getInstance().getSDKConfig().getURL(GameSDKConfig.SDKUrl.GP_PURCHASE).contains("/gp/purchase?action="));
    }
}
