/*
 * Under Robolectric, every trackEvent call on AppsFlyerLib runs the method here, so tests read the
 * tracked events from a list.
 */
package com.elbero.slws;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records the AppsFlyer events the app tracks, instead of sending them. */
@Implements(AppsFlyerLib.class)
public class ShadowAppsFlyerLib {
    /**
     * Static, so one list is shared by every shadow instance and keeps entries across tests unless
     * cleared. Entries look like name {key=value}.
     */
    static final List<String> events = new ArrayList<>();

    @Implementation
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(eventName + " " + eventValues);
    }
}
