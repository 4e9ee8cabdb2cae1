/*
 * Bundles what starting a purchase needs: the launching Activity, the callback to notify, and the
 * session, game, server, item and payload strings. It has no constructor, and reset nulls both
 * references and empties the strings.
 */
package com.fenvenor.sdk.iap;

import android.app.Activity;

import com.fenvenor.sdk.IGameSDKProxyCallback;

// 啟動購買 Context 訊息
public class SDKPurchaseRequest {
    public void reset() {
        context = null;
        callback = null;
        sid = "";
        gameID = "";
        serverID = "";
        itemID = "";
        itemName = "";
        payload = "";
    }

    public Activity context = null;
    public IGameSDKProxyCallback callback = null;
    public String sid = "";
    public String gameID = "";
    public String serverID = "";
    public String itemID = "";
    public String itemName = "";
    public String payload = "";
}
