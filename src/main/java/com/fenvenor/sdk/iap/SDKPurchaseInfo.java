/*
 * Carries a purchase result in five public fields. Both the initializers and reset set the strings
 * to "" and PurchaseState to -1, so -1 marks a record that setInfo has not filled; setInfo resets
 * and then overwrites all five.
 */
package com.fenvenor.sdk.iap;

// 購買 server 訊息封裝資訊
public class SDKPurchaseInfo {
    public SDKPurchaseInfo() {
        reset();
    }

    public void reset() {
        OrderID = "";
        ProductId = "";
        PurchaseState = -1;
        DeveloperPayload = "";
        Signature = "";
    }

    public void setInfo(String orderid, String productId,  int purchasestate ,String devpayLoad, String signature) {
        reset();
        OrderID = orderid;
        ProductId = productId;
        PurchaseState = purchasestate;
        DeveloperPayload = devpayLoad;
        Signature = signature;
    }

    public String OrderID = "";
    public String ProductId = "";
    public int PurchaseState = -1;
    public String DeveloperPayload = "";
    public String Signature = "";
}
