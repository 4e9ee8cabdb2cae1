/*
 * Two game ID numbers, kept as public static ints that any code can reassign.
 */
package com.elbero.slws;

/**
 * 游戏代码
 */
public class GameCode {

	public static int SL_GAME = 1;
	public static int SG_GAME = 10000;
	
}
