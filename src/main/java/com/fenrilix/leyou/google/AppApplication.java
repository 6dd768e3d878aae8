package com.fenrilix.leyou.google;

import android.app.Application;

import io.selvedex.sdk.configuration.CoreWrapper;

/**
 * Starts the SDK's controller once per process, before any activity or service of the app runs,
 * so that a push token refreshed while the game is closed is stored.
 */
public class AppApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any component's onCreate, so the controller is up
        // whichever component starts the process.
        CoreWrapper.startController(this);
    }
}
