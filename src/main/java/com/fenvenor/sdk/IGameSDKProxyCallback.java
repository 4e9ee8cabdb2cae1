/*
 * Single-method callback that receives a finished operation's response as a string.
 */
package com.fenvenor.sdk;

public interface IGameSDKProxyCallback {
	public void onFinished(String response);
}
