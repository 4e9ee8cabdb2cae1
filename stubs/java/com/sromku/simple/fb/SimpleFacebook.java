package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Simple Facebook (Facebook sign-in is an outside service that can't be had here).
 * It keeps a logged-in flag, answers login, publish and invite through their listeners, and lets
 * a run say which friends the invite dialog picked ({@link #pickInviteFriends}); no friends picked
 * is a cancelled dialog.
 */
public class SimpleFacebook {
    private static SimpleFacebook instance;
    private static SimpleFacebookConfiguration configuration;
    private static List<String> invitePicks = new ArrayList<String>();

    private boolean loggedIn = false;
    private int requests = 0;

    public static synchronized SimpleFacebook getInstance(Activity activity) {
        if (instance == null) {
            instance = new SimpleFacebook();
        }
        return instance;
    }

    public static void setConfiguration(SimpleFacebookConfiguration config) {
        configuration = config;
    }

    /** What the next invite dialog answers: the ids of the friends picked. */
    public static void pickInviteFriends(String... friendIds) {
        invitePicks = new ArrayList<String>(Arrays.asList(friendIds));
    }

    public boolean isLogin() {
        return loggedIn;
    }

    public void login(OnLoginListener listener) {
        if (configuration == null || configuration.getAppId() == null || configuration.getAppId().isEmpty()) {
            listener.onFail("no app id configured");
            return;
        }
        loggedIn = true;
        listener.onLogin("token-" + configuration.getAppId(), Arrays.asList(Permission.values()),
                Collections.<Permission>emptyList());
    }

    public void logout(OnLogoutListener listener) {
        loggedIn = false;
        listener.onLogout();
    }

    public void publish(Feed feed, boolean withDialog, OnPublishListener listener) {
        if (!loggedIn) {
            listener.onFail("not logged in");
            return;
        }
        listener.onComplete("post-" + (++requests));
    }

    public void invite(String message, OnInviteListener listener, String data) {
        if (!loggedIn) {
            listener.onFail("not logged in");
            return;
        }
        List<String> picked = invitePicks;
        invitePicks = new ArrayList<String>();
        if (picked.isEmpty()) {
            listener.onCancel();
        } else {
            listener.onComplete(picked, "request-" + (++requests));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
