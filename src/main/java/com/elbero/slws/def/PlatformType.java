/*
 * Integer codes for the two client platforms, Android as 1 and IOS as 2.
 */
package com.elbero.slws.def;

public class PlatformType {
    public static int Android = 1;
    public static int IOS = 2;
}
