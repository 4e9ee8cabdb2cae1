/*
 * Returns the current wall-clock time as milliseconds since the Unix epoch, either as a long or as
 * its decimal string.
 */
package com.elbero.slws.utils;

import java.util.Date;

public class DateUtil {
    public static final String TAG = "DateUtil";

    public static long getTime() {
        Date date = new Date();
        return date.getTime();
    }

    public static String getTimeString() {
        return String.valueOf(getTime());
    }
}
