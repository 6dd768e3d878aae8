/*
 * Logs info, warning and error messages under one fixed tag; unlike AbxLog it is an instance,
 * shared through ComponentHub.
 */
package io.selvedex.sdk.component;

import android.util.Log;

/**
 * The SDK's logger for its components.
 */
public class SdkLogger {
    private static final String TAG = "SelvedexSDK";

    public void info(String message) {
        Log.i(TAG, message);
    }

    public void warn(String message) {
        Log.w(TAG, message);
    }

    public void error(String message) {
        Log.e(TAG, message);
    }
}
