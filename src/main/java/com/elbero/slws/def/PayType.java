/*
 * Integer codes for payment channels: one group from 0 to 4 and a second group starting at 100.
 */
package com.elbero.slws.def;

public class PayType {
    public static int Unknow = 0;
    public static int WSH = 1;
    public static int Apple = 2;
    public static int Google = 3;
    public static int Pulze = 4;

    public static int PH = 100;
    public static int YouDian = 101;
}
