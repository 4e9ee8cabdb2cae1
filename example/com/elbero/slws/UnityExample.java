package com.elbero.slws;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric starts the app as Android would, and this plays Unity's part, calling
 * UnityAPI as the game does (unitycall initSDK, then login), then prints what Unity received and
 * which screen opened.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so the SDK is set up before
        // Unity's first call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        UnityAPI.unitycall("{\"apiName\":\"initSDK\"}");
        // Idling the main looper runs anything the call queued there, so each step has finished
        // before the next one starts.
        shadowOf(Looper.getMainLooper()).idle();
        UnityAPI.login("");
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("=== Unity received:");
        for (String[] m : UnityPlayer.messages) {
            System.out.println("  " + m[0] + "." + m[1] + " " + m[2]);
        }
        // Only screens started from this activity show up here; null means login opened none.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("=== Screen opened: " + (next == null ? "none" : next.getComponent().getClassName()));
    }
}
