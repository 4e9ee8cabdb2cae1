/*
 * Translates between login or bind-type strings and integer account-type codes, and from codes
 * back to display names; the codes fall into groups 0–1, 101–104, 201 and 301–302.
 */
package com.elbero.slws.def;

public class AccountType {
    public static int Normal = 0;
    public static int Guest = 1;

    public static int Google = 101;
    public static int Facebook = 102;
    public static int AppleGameCenter = 103;
    public static int Line = 104;

    public static int FingerMotion = 201;

    public static int QQ = 301;
    public static int WeiXin = 302;

    /**
     * Checks run in order with case-insensitive matches, so a Facebook match wins: accountType
     * "FB" with bindType "Google" gives 102. Anything unmatched, including empty strings, falls
     * back to Guest (1), and a null accountType throws NullPointerException.
     */
    public static int GetFMAccountTypeId(String accountType, String bindType) {
        if (accountType.equalsIgnoreCase("FB") || bindType.equalsIgnoreCase("Facebook")) {
            return AccountType.Facebook;
        } else if (
                accountType.equalsIgnoreCase("Google") ||
                accountType.equalsIgnoreCase("Google+") ||
                accountType.equalsIgnoreCase("Go")||
                bindType.equalsIgnoreCase("Google") ||
                bindType.equalsIgnoreCase("Google+") ||
                bindType.equalsIgnoreCase("Go")) {
            return AccountType.Google;
        } else if (accountType.equalsIgnoreCase("ACC") || bindType.equalsIgnoreCase("ACC") || bindType.equalsIgnoreCase("Account")) {
            return AccountType.FingerMotion;
        }

        return AccountType.Guest;
    }

    /**
     * Unlisted codes return "Unknow" followed by the number, so 999 gives "Unknow999".
     * GetFMAccountTypeId itself returns only the Facebook, Google, FingerMotion or Guest values.
     */
    public static String GetFMAccountType(int accountType) {
        if (AccountType.Normal == accountType) {
            return "Normal";
        } else if (AccountType.Guest == accountType) {
            return "Guest";
        } else if (AccountType.Google == accountType) {
            return "Google";
        } else if(AccountType.Facebook == accountType) {
            return "Facebook";
        } else if(AccountType.AppleGameCenter == accountType) {
            return "AppleGameCenter";
        } else if(AccountType.Line == accountType) {
            return "Line";
        } else if(AccountType.FingerMotion == accountType) {
            return "FingerMotion";
        } else if(AccountType.QQ == accountType) {
            return "QQ";
        } else if(AccountType.WeiXin == accountType) {
            return "WeiXin";
        } else {
            return "Unknow" + accountType;
        }
    }
}
