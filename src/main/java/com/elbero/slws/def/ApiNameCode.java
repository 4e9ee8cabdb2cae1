/*
 * Named string constants for API event names, so callers share one spelling instead of repeating
 * literals.
 */
package com.elbero.slws.def;

/**
 * Each value is exactly its field name, with the same case, so a receiver comparing names must
 * match that spelling, e.g. "findGM" rather than "findgm". The constants are final, unlike the int
 * codes in the other definition classes.
 */
public class ApiNameCode {
    public static final String initSDK = "initSDK";
    public static final String loginSuccess = "loginSuccess";
    public static final String bindAccount = "bindAccount";
    public static final String selectRole = "selectRole";
    public static final String createRoleEx = "createRoleEx";
    public static final String switchAccount = "switchAccount";
    public static final String finishLoaded = "finishLoaded";
    public static final String startGame = "startGame";
    public static final String upgradeRole = "upgradeRole";
    public static final String loginChargeSuccess = "loginChargeSuccess";
    public static final String getProductInfo = "getProductInfo";
    public static final String beginPlay = "beginPlay";
    public static final String custom = "custom"; //自定义回调

    public static final String firstEnterGame = "firstEnterGame";
    public static final String pingfen = "pingfen";
    public static final String forum = "forum";
    public static final String findGM = "findGM";
    public static final String yaoqing = "yaoqing";
    public static final String fenxiang = "fenxiang";
    public static final String guideOver = "guideOver";
    public static final String setEvent = "setEvent";
}
