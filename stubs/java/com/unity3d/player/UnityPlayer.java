package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer (the engine itself is not part of this project).
 * It keeps every message sent to Unity, as {object, method, text}, so a run can read what Unity
 * got, and prints each one.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static final List<String[]> messages = new ArrayList<String[]>();

    public static void UnitySendMessage(String object, String method, String text) {
        synchronized (messages) {
            messages.add(new String[] {object, method, text});
        }
        System.out.println("UnitySendMessage " + object + "." + method + ": " + text);
    }
}
