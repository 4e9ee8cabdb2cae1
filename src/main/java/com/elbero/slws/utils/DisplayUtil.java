/*
 * Joins the given strings in order, shows them as a short Android toast on the current Unity
 * activity, and returns the joined text.
 */
package com.elbero.slws.utils;

import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class DisplayUtil {

    public final static String TAG = "DisplayUtil";

    public static String showMsg(String ... strings) {
        // With no arguments the toast text is empty, and a null element is appended as the text
        // "null".
        String msg = "";
        for (String s : strings) {
            msg = msg + s;
        }

        Toast toast = Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();

        return msg;
    }
}
