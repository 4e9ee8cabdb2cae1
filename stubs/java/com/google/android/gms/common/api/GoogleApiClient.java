package com.google.android.gms.common.api;

import android.os.Bundle;

/** Stand-in for Google Play services' API client: a connection flag and its callbacks. */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    private boolean connected = false;

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return false;
    }

    public void connect() {
        connected = true;
    }
}
