package com.elbero.slws.net;

import android.util.Log;

import com.fenvenor.sdk.util.http.HttpAsyncRunner;
import com.fenvenor.sdk.util.http.HttpRequestListener;

import java.io.IOException;

public class HTTPUtil {
    /**
     * Posts params, already form-encoded, to url on a background thread; the answer is only
     * logged.
     */
    public static void Post(final String url, final String params) {
        HttpAsyncRunner.request(url, params, "POST", new HttpRequestListener() {
            @Override
            public void onComplete(String str) {
                Log.d("HTTPUtil", "Post " + url + (str == null ? " failed" : " done"));
            }

            @Override
            public void onIOException(IOException io) {
                Log.e("HTTPUtil", "Post " + url, io);
            }
        });
    }
}
