/*
 * Callbacks for an HTTP request: a response string, which LoginHelper treats as a failure when
 * null, or an IOException.
 */
package com.fenvenor.sdk.util.http;

import java.io.IOException;

public interface HttpRequestListener {
	public void onComplete(String str);
	public void onIOException(IOException io);
}
