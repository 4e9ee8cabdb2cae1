/*
 * Covers the stored sign-in session, kept as SignInCache in the com_ph_sl_cache preferences. The
 * session is checked with the server when Unity logs in, and cleared on logout or a failed check,
 * after which the entry screen opens. The login type lookup answers from the LOGINTYPE value in
 * the SQLite store, and that value later becomes the server's, as the idleUntil waits show.
 */
package com.elbero.slws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.ui.LoginEntryActivity;
import com.fenvenor.sdk.util.LoginHelper;
import com.fenvenor.sqlitehelper.SQLiteModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The saved session, logout and the login type lookup. */
public class SessionTest extends AppTestBase {

    private LoginHelper guestSession() throws Exception {
        startApp();
        UnityAPI.login("");
        view(nextScreen(LoginEntryActivity.class), "btnEntryGuest").performClick();
        awaitUnity("Login");
        return GameSDKProxy.getInstance().getLoginHelper();
    }

    /**
     * The raw saved session string, or null when none is stored.
     */
    private String cache() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com_ph_sl_cache", Context.MODE_PRIVATE)
                .getString("SignInCache", null);
    }

    @Test
    public void aRestartWithALiveTokenReachesUnityWithoutAScreen() throws Exception {
        String sid = guestSession().getSID();
        main.finish();
        // Dropping GameSDKProxy's singleton makes the next startApp build a new one, which has
        // only the saved session to go on.
        setStatic(GameSDKProxy.class, "_instance", null);
        // Empties the started-activity queue so the null check below sees only what the second
        // login starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        com.unity3d.player.UnityPlayer.messages.clear();

        startApp();
        UnityAPI.login("");
        assertEquals(sid, new org.json.JSONObject(awaitUnity("Login").getString("data")).getString("account"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * A guest session whose token, gone, the server does not know. It is used both as saved
     * preferences and as session data.
     */
    private static final String SAVED_SESSION = "{\"code\":\"1\",\"msg\":\"\",\"SDKToken\":\"gone\",\"SID\":\"42\","
            + "\"SIDType\":\"Guest\",\"hasAlias\":\"F\",\"isNewSID\":\"F\",\"pk\":\"\"}";

    @Test
    public void anUnknownTokenIsClearedAndTheEntryScreenOpens() throws Exception {
        // Saved before startApp, so the session is already there when the app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("com_ph_sl_cache", Context.MODE_PRIVATE).edit()
                .putString("SignInCache", SAVED_SESSION).commit();
        startApp();

        UnityAPI.login("");
        // Waits for the session to be cleared and for an activity to start, because the token
        // check finishes after the login call returns.
        idleUntil(() -> !GameSDKProxy.getInstance().getLoginHelper().hasData()
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        nextScreen(LoginEntryActivity.class);
        assertNull(cache());
        assertNull(unity("Login"));
    }

    @Test
    public void aTokenCheckTheServerFailsClearsTheSessionAndOpensTheEntryScreen() throws Exception {
        startApp();
        LoginHelper session = GameSDKProxy.getInstance().getLoginHelper();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        session.setSignInData(SAVED_SESSION);
        // The token check is answered with status 503, a server failure rather than an unknown
        // token.
        stub("next?status=503");
        UnityAPI.login("");
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        nextScreen(LoginEntryActivity.class);
        assertFalse(session.hasData());

        session.setSignInData(SAVED_SESSION);
        stub("next?status=503");
        // A guest login with a session in place goes through the same failure path: cleared
        // session and entry screen.
        GameSDKProxy.getInstance().loginByGuest(main, sid -> { });
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        nextScreen(LoginEntryActivity.class);
        assertFalse(session.hasData());
    }

    @Test
    public void logoutClearsTheSessionAndTellsUnity() throws Exception {
        LoginHelper session = guestSession();
        UnityAPI.logout("");
        assertEquals(0, awaitUnity("Logout").getInt("code"));
        assertFalse(session.hasData());
        assertNull(cache());
        // Logout also resets the stored login type to -.
        assertEquals("-", SQLiteModel.dbEventGetValue(main, "LOGINTYPE"));
    }

    @Test
    public void loginTypeIsTheStoredOneOrTheServers() throws Exception {
        startApp();
        GameSDKProxy proxy = GameSDKProxy.getInstance();
        // Before any login the type is - and the not-logged-in toast shows.
        assertEquals("-", proxy.GetLgoinType(main));
        assertEquals(text("notLogined"), ShadowToast.getTextOfLatestToast());

        guestSession();
        assertEquals("Guest", proxy.GetLgoinType(main));

        // The stored value is forced back to -. The call still answers - at once, and Guest is
        // stored afterwards.
        SQLiteModel.dbEventAdd(main, "LOGINTYPE", 0, "-");
        assertEquals("-", proxy.GetLgoinType(main));
        idleUntil(() -> "Guest".equals(SQLiteModel.dbEventGetValue(main, "LOGINTYPE")));
        assertEquals("Guest", proxy.GetLgoinType(main));

        // none stored at all
        com.fenvenor.sqlitehelper.FMDBHelper.getInstance(main).getWritableDatabase().delete("AppInfoStatusData", null, null);
        proxy.GetLgoinType(main);
        idleUntil(() -> "Guest".equals(SQLiteModel.dbEventGetValue(main, "LOGINTYPE")));
    }

}
