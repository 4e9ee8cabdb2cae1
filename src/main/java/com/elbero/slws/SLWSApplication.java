/*
 * When the process starts, hands the application context to UnityAPI, which collects device
 * identifiers.
 */
package com.elbero.slws;

import android.app.Application;

// SL WSH Application
public class SLWSApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        UnityAPI.initParams(this);
    }
}
