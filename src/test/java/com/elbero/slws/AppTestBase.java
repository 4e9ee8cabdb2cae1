package com.elbero.slws;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.fenvenor.sdk.GameSDKConfig;
import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sqlitehelper.FMDBHelper;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android does, with the SDK server stand-in (stubs/server) running as its own
 * process on the port of the app's settings, and plays Unity's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static Process server;
    protected static String domain;

    /** A plain-text error page, as a proxy may answer: not Base64. */
    protected static final String ERROR_PAGE = "Forbidden";

    protected MainActivity main;

    @Before
    public void startServerAndResetSingletons() throws Exception {
        String settings = RuntimeEnvironment.getApplication().getString(com.ph.sl.R.string.com_gamesdk_settings);
        // The server's host and port are under "D" in the Base64 JSON that follows the first 33
        // characters of the settings resource.
        domain = new JSONObject(new String(Base64.decode(settings.substring(33), Base64.DEFAULT))).getString("D");
        // The server is started once per test JVM and shared by every test, so any data a test
        // creates on it outlives that test.
        startServer(settings);
        // The singletons are reset so each test builds a new proxy and database helper. Otherwise
        // the login state of the previous test would carry over.
        setStatic(GameSDKProxy.class, "_instance", null);
        setStatic(FMDBHelper.class, "sInstance", null);
        UnityPlayer.messages.clear();
        // a device of its own for each test, so each guest login is a new guest on the stand-in
        newDevice();
    }

    /** Lets the requests a test started end within it, so that no late answer reaches the next test. */
    @After
    public void finishRequestsInFlight() throws Exception {
        // This waits until no other thread has a com.fenvenor frame on its stack. It runs twice
        // because idling in the first pass can post work that starts a new request.
        for (int i = 0; i < 2; i++) idleUntil(() -> Thread.getAllStackTraces().entrySet().stream()
                .noneMatch(t -> t.getKey() != Thread.currentThread() && java.util.Arrays.stream(t.getValue())
                        .anyMatch(frame -> frame.getClassName().startsWith("com.fenvenor."))));
    }

    /** Another device: its ANDROID_ID, the guest id where Wi-Fi gives only the placeholder address. */
    protected static void newDevice() {
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "device" + System.nanoTime());
    }

    private static synchronized void startServer(String settings) throws Exception {
        int port = Integer.parseInt(domain.substring(domain.indexOf(':') + 1));
        // A server already listening on the port, even one this JVM did not start, is reused.
        if (server != null || answers(port)) return;
        File log = new File("target/stub-server.log");
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", System.getProperty("stub.server"),
                settings, System.getProperty("stub.keystore"), System.getProperty("stub.storepass"))
                .redirectErrorStream(true).redirectOutput(log).start();
        // The child process outlives each test and ends only when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls every 100 ms for up to 60 s. It fails as soon as the process dies.
        long end = System.currentTimeMillis() + 60000;
        while (!answers(port)) {
            assertTrue("stub server did not start: see " + log, server.isAlive() && System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /**
     * Any failure to connect counts as not answering.
     */
    private static boolean answers(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Binds the billing stand-in where the app binds Google Play's billing service. */
    protected static com.android.vending.billing.GooglePlayBillingStandIn bindBillingStandIn() throws Exception {
        // This is the keystore also handed to the server, so billing answers are signed with the
        // key of its first alias.
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("stub.storepass").toCharArray();
        try (InputStream in = new java.io.FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, pass);
        }
        com.android.vending.billing.GooglePlayBillingStandIn billing = new com.android.vending.billing.GooglePlayBillingStandIn(
                RuntimeEnvironment.getApplication(), (java.security.PrivateKey) ks.getKey(ks.aliases().nextElement(), pass));
        // A bind with this action and package now reaches the billing object and not a real
        // service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new android.content.ComponentName("com.android.vending", "InAppBillingService"), billing);
        return billing;
    }

    protected MainActivity startApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    /** Runs the main looper until the condition holds (HTTP answers come on other threads). */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 s. The looper is idled before each check so that
        // callbacks posted by HTTP threads have run.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The newest message Unity got of this callback type, or null. */
    protected static JSONObject unity(String callbackType) throws Exception {
        // Holds the list's lock while scanning newest first, so the latest message of the type
        // wins.
        synchronized (UnityPlayer.messages) {
            for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
                JSONObject m = new JSONObject(UnityPlayer.messages.get(i)[2]);
                if (callbackType.equals(m.getString("callbackType"))) return m;
            }
        }
        return null;
    }

    protected static JSONObject awaitUnity(final String callbackType) throws Exception {
        // The list is read again after the wait. A newer message of the same type may be the one
        // returned.
        idleUntil(() -> unity(callbackType) != null);
        return unity(callbackType);
    }

    /** Creates the screen started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T nextScreen(Class<T> expected) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        // On failure, the message is the class that was started.
        assertTrue(intent.getComponent().getClassName(), expected.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    protected static <V extends View> V view(Activity a, String id) {
        return (V) a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    protected static void type(Activity a, String id, String text) {
        ((TextView) view(a, id)).setText(text);
    }

    /** Clicks and answers the message of the alert that the click brings up. */
    protected static String alertAfterClick(Activity a, String id) throws Exception {
        final android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        view(a, id).performClick();
        // Waits for a dialog other than the one shown before the click. A click that brings up no
        // new alert fails after 20 s.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static String text(String name) {
        Activity any = GameSDKProxy.getInstance().getContext();
        // Needs a proxy with a context, so the app must be started first.
        return any.getString(any.getResources().getIdentifier(name, "string", any.getPackageName()));
    }

    /** Registers an account on the stand-in as the sign-up screen does, without the screen. */
    protected static void registerOnServer(String email, String pwd) throws Exception {
        GameSDKConfig config = GameSDKProxy.getInstance().getSDKConfig();
        String pack = config.getValue(GameSDKConfig.ConfigKey.PACK_ID);
        HttpURLConnection c = get(config.getURL(GameSDKConfig.SDKUrl.ACC_SIGNUP));
        c.setDoOutput(true);
        // The hash covers pack, email and password joined in that order.
        c.getOutputStream().write(("pack=" + pack + "&acc=" + email + "&pwd=" + pwd + "&hash="
                + config.hashString(pack + email + pwd)).getBytes("UTF-8"));
        // Only the status is checked. The body is not read.
        assertTrue(c.getResponseCode() == 200);
    }

    /** Plays the web view's part of the Facebook flow: Facebook's answer, then the SDK server's. */
    protected static void facebookWebFlow(Activity a, String fbuid) throws Exception {
        android.webkit.WebView web = view(a, "webPage");
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // Facebook's answer comes first, with the token made from the fbuid, e.g. "fbtoken42" for
        // fbuid "42". The server's page is then loaded, and the Location of its 302 is reported as
        // the next finished page.
        client.onPageFinished(web, "https://" + domain + "/fbauth-token?fbuid=" + fbuid + "&token=fbtoken" + fbuid);
        HttpURLConnection c = get(shadowOf(web).getLastLoadedUrl());
        assertTrue(c.getResponseCode() == 302);
        client.onPageFinished(web, c.getHeaderField("Location"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GET to the stand-in: its calls for tests, or a page the web view would load. */
    protected static HttpURLConnection get(String url) throws Exception {
        // Paths starting with '/' go to the server at domain. Full https addresses are used as
        // given.
        HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("https:") ? url : "https://" + domain + url)
                .openConnection();
        // Redirects are not followed, so that a 302 and its Location can be read.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    protected static String stub(String call) throws Exception {
        HttpURLConnection c = get("/stub/" + call);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
