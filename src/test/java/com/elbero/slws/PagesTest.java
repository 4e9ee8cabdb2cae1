/*
 * Checks the SDK's web page screens, the floating button added over the game, the quick panel it
 * opens, and QuickPanelActivity. Page tests log in as a guest, ask GameSDKProxy for a page and
 * read the WebView's last loaded URL. In that URL the action is Base64 JSON and the params must
 * carry the session's SID and the server ID. Panel tests drive the button with raw touch events
 * and look views up through the main activity, so the panel counts as closed once its view is no
 * longer found there. Started activities are read from Robolectric's queue of started intents.
 */
package com.elbero.slws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.ui.CustomerReportActivity;
import com.fenvenor.sdk.ui.EventPageActivity;
import com.fenvenor.sdk.ui.GameBonusPageActivity;
import com.fenvenor.sdk.ui.GameNewsPageActivity;
import com.fenvenor.sdk.ui.LoginEntryActivity;
import com.fenvenor.sdk.ui.MemberInfoPageActivity;
import com.fenvenor.sdk.ui.QuickPanelActivity;
import com.fenvenor.sdk.ui.SDKDepositActivity;
import com.fenvenor.sdk.ui.SDKQuickButton;
import com.fenvenor.sdk.ui.SetAliasAccountActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The SDK's web pages, the floating button with its quick panel, and QuickPanelActivity. */
public class PagesTest extends AppTestBase {

    /**
     * Returns the account Unity received in its Login message.
     */
    private String guestLogin() throws Exception {
        startApp();
        UnityAPI.login("");
        view(nextScreen(LoginEntryActivity.class), "btnEntryGuest").performClick();
        return new JSONObject(awaitUnity("Login").getString("data")).getString("account");
    }

    /** Checks the page's address and params, then closes it with its back button. */
    private void assertPage(Class<? extends Activity> screen, String action, String sid) throws Exception {
        Activity page = nextScreen(screen);
        String url = shadowOf((WebView) view(page, "webPage")).getLastLoadedUrl();
        // indexOf finds the '?' of ?action=, so adding 8, the length of ?action=, starts the cut
        // at the Base64 text, which runs up to &params=.
        String actionJson = url.substring(url.indexOf("?action=") + 8, url.indexOf("&params="));
        // The decoded action is JSON whose action field names the page, such as EVENT.
        assertEquals(action, new JSONObject(new String(Base64.decode(actionJson, Base64.DEFAULT))).getString("action"));
        JSONObject params = BridgeTest.pageParams(url);
        assertEquals(sid, params.getString("sid"));
        assertEquals("S2", params.getString("serverID"));
        // The page's own back button must finish that same activity.
        view(page, "btnBack").performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void eachWebPageLoadsItsAddressWithTheSessionAndClosesOnBack() throws Exception {
        String sid = guestLogin();
        GameSDKProxy proxy = GameSDKProxy.getInstance();
        // S2 is the server ID passed by every call here, and assertPage expects it in each page's
        // params.
        proxy.showEventPage(main, "S2");
        assertPage(EventPageActivity.class, "EVENT", sid);
        proxy.showGameNewsPage(main, "S2");
        assertPage(GameNewsPageActivity.class, "GAME_NEWS", sid);
        proxy.showGameBonusPage(main, "S2");
        assertPage(GameBonusPageActivity.class, "GAME_BONUS", sid);
        proxy.showMemberInfoPage(main, "S2");
        assertPage(MemberInfoPageActivity.class, "MEMBER_INFO", sid);
        proxy.customerReport(main, "S2", "Hero");
        assertPage(CustomerReportActivity.class, "REPORT", sid);

        // A one-element array lets the lambda set a flag the test can read, because a captured
        // local must be effectively final.
        final boolean[] depositFinished = {false};
        proxy.SDKDeposit(main, response -> depositFinished[0] = true, "S2");
        assertPage(SDKDepositActivity.class, "DEPOSIT", sid);
        // The deposit callback must have run by the time the page closes on back.
        assertTrue(depositFinished[0]);
    }

    /**
     * Looks only at the direct children of the main activity's content view. Null means no
     * floating button is attached, as after the game stops.
     */
    private SDKQuickButton floatingButton() {
        ViewGroup content = main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof SDKQuickButton) return (SDKQuickButton) content.getChildAt(i);
        }
        return null;
    }

    /**
     * Builds one touch event at x,y with equal down and event times and no meta state, then
     * dispatches it as a real touch would be.
     */
    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Resolves the id by name at runtime. Null means the panel view is not in the main activity's
     * hierarchy, so the panel is closed.
     */
    private View panel() {
        return main.findViewById(main.getResources().getIdentifier("quickPanel", "id", main.getPackageName()));
    }

    @Test
    public void theFloatingButtonShowsWhileTheGameRunsAndOpensTheQuickPanel() throws Exception {
        // The game is built directly, without a login, so the panel later shows its not-logged-in
        // state.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        main = game.get();
        SDKQuickButton button = floatingButton();
        int width = main.getResources().getDisplayMetrics().widthPixels;

        // a drag snaps to the nearer edge and opens nothing
        touch(button, MotionEvent.ACTION_DOWN, 10, 100);
        // Moving from x 10 to width minus 20 makes the right edge the nearer one. On a
        // 1080-pixel-wide screen, for example, the button's x must end at 1000.
        touch(button, MotionEvent.ACTION_MOVE, width - 20, 300);
        touch(button, MotionEvent.ACTION_UP, width - 20, 300);
        assertEquals(width - 80, button.getX(), 0.1);
        assertNull(panel());

        // a tap opens the panel; not logged in, a button shows its toast and the panel stays
        touch(button, MotionEvent.ACTION_DOWN, 10, 100);
        // A down and an up at one point with no move between them count as a tap.
        touch(button, MotionEvent.ACTION_UP, 10, 100);
        // Not logged in, the guest group shows and the alias group is hidden.
        assertEquals(View.VISIBLE, view(main, "grpGuest").getVisibility());
        assertEquals(View.GONE, view(main, "grpAlias").getVisibility());
        view(main, "btnIcon_gameNews").performClick();
        assertEquals(text("alertSDKQuickNoMSG"), ShadowToast.getTextOfLatestToast());
        // A click on the panel's own view, outside its buttons, closes it.
        panel().performClick();
        assertNull(panel());

        // Stopping the game takes the button out of the content view, and starting it again puts
        // one back.
        game.pause().stop();
        assertNull(floatingButton());
        game.start().resume();
        assertTrue(floatingButton() != null);
    }

    @Test
    public void eachPanelButtonOpensItsPageWhenLoggedIn() throws Exception {
        guestLogin();
        // Pairs each panel button's view name with the class of the activity that button must
        // start.
        String[][] buttons = {{"btnIcon_service", CustomerReportActivity.class.getName()},
                {"btnIcon_gameNews", GameNewsPageActivity.class.getName()},
                {"btnIcon_gameBonus", GameBonusPageActivity.class.getName()},
                {"btnIcon_setAlias", SetAliasAccountActivity.class.getName()},
                {"btnIcon_memberInfo", MemberInfoPageActivity.class.getName()}};
        for (String[] b : buttons) {
            // The panel is reopened each round because every button click closes it, as the
            // assertNull just after checks.
            GameSDKProxy.getInstance().showQuickPanel();
            view(main, b[0]).performClick();
            // The button name is the assertion message, so a failure tells which button left the
            // panel open.
            assertNull(b[0], panel());
            // getNextStartedActivity removes the intent from the queue, so each round reads only
            // the one its own click started.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(b[1], next.getComponent().getClassName());
        }
    }

    @Test
    public void quickPanelActivityButtons() throws Exception {
        guestLogin();
        // Indexed by button number minus one. The null entry marks button 2, which opens the
        // customer report screen instead of a web address.
        String[] expected = {"http://www.yahoo.com.tw", null, "http://www.gameportal.example", "http://www.google.com"};
        for (int i = 0; i < 4; i++) {
            // A fresh activity is built for each button, because each click finishes the one it is
            // on.
            QuickPanelActivity panel = Robolectric.buildActivity(QuickPanelActivity.class).setup().get();
            view(panel, "btnIcon_" + (i + 1)).performClick();
            assertTrue(panel.isFinishing());
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (expected[i] == null) {
                assertEquals(CustomerReportActivity.class.getName(), next.getComponent().getClassName());
            } else {
                assertEquals(Intent.ACTION_VIEW, next.getAction());
                assertEquals(expected[i], next.getDataString());
            }
        }
        // A click on the panel's background finishes only this activity and leaves the game
        // running.
        QuickPanelActivity panel = Robolectric.buildActivity(QuickPanelActivity.class).setup().get();
        view(panel, "quickPanel").performClick();
        assertTrue(panel.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aTapOnAButtonsWordOpensWhatTheButtonOpens() throws Exception {
        guestLogin();
        QuickPanelActivity panel = Robolectric.buildActivity(QuickPanelActivity.class).setup().get();
        View button = view(panel, "btnIcon_3");
        // The label is the second child of the button's parent, next to the button.
        View word = ((ViewGroup) button.getParent()).getChildAt(1);
        assertEquals(text("txtQuickPortal"), ((android.widget.TextView) word).getText().toString());
        int[] at = new int[2];
        word.getLocationInWindow(at);
        View window = panel.getWindow().getDecorView();
        // The touches go to the window's decor view at the label's centre, so hit-testing must
        // route them to the label; no direct performClick is used.
        touch(window, MotionEvent.ACTION_DOWN, at[0] + word.getWidth() / 2f, at[1] + word.getHeight() / 2f);
        touch(window, MotionEvent.ACTION_UP, at[0] + word.getWidth() / 2f, at[1] + word.getHeight() / 2f);
        // A view posts its click to the main looper on ACTION_UP, so the looper is run before the
        // result is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(panel.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://www.gameportal.example", next.getDataString());
    }
}
