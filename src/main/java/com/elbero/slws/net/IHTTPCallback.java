/*
 * Single-method interface that hands its implementer one result string through callback.
 */
package com.elbero.slws.net;

public interface IHTTPCallback {
    void callback(String result);
}
