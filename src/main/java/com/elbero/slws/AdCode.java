/*
 * Holds two advertiser ID numbers as public static ints, which any code can reassign at runtime.
 */
package com.elbero.slws;

/**
 * 广告商代码
 */
public class AdCode {

	public static int YYB_AD1 = 10;
	public static int YYB_AD2 = 11;

}
