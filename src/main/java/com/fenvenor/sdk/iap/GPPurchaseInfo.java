/*
 * Holds the fields of one completed Google Play purchase as public values that callers read and
 * write directly. Every string starts as "" and both numbers as 0, so a field never set reads as
 * empty or zero rather than null. setInfo first clears everything through reset, then copies all
 * eleven arguments in, so a null argument is stored as null.
 */
package com.fenvenor.sdk.iap;

// 付款完成 Google server 給的資訊
public class GPPurchaseInfo {

    public GPPurchaseInfo() {
        reset();
    }

    public void reset() {
        OrderID = "";
        PackageName = "";
        ProductId = "";
        PurchaseTime = 0;
        PurchaseState = 0;
        DeveloperPayload = "";
        PurchaseToken = "";
        Signature = "";
        SkuDetails = "";
        OriginalJson = "";
        OriginalSignature = "";
    }

    /**
     * Arguments are matched by position: skudetails is the last parameter even though it is stored
     * before the two original fields, so callers must pass it in the final slot.
     */
    public void setInfo(String orderid, String packagename, String productid, long purchasetime, int purchasestate
        , String devpayload, String purchaseToken, String signature, String originjson, String originsign, String skudetails) {
        reset();
        OrderID = orderid;
        PackageName = packagename;
        ProductId = productid;
        PurchaseTime = purchasetime;
        PurchaseState = purchasestate;
        DeveloperPayload = devpayload;
        PurchaseToken = purchaseToken;
        Signature = signature;
        SkuDetails = skudetails;
        OriginalJson = originjson;
        OriginalSignature = originsign;
    }

    public String OrderID = "";
    public String PackageName = "";
    public String ProductId = "";
    public long PurchaseTime = 0;
    public int PurchaseState = 0;
    public String DeveloperPayload = "";
    public String PurchaseToken = "";
    public String Signature = "";
    public String SkuDetails = "";
    public String OriginalJson = "";
    public String OriginalSignature = "";
}
