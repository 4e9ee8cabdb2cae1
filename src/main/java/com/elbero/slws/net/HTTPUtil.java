package com.elbero.slws.net;

public class HTTPUtil {
    /**
     * The body is empty, so calling this sends nothing.
     */
    public static void Post(final String url, final String params) {
    }
}
