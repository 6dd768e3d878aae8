/*
 * Wraps android.util.Log with fixed tags, one for each kind of reader.
 */
package io.selvedex.sdk.component;

import android.util.Log;

/**
 * The SDK's static log; the flag marks messages meant for the SDK's own developers.
 */
public class AbxLog {
    private static final String TAG = "abxrm";
    private static final String DEV_TAG = "abxrm_dev";

    /**
     * Passing true picks the developer tag, so those messages can be filtered apart from the
     * others in logcat.
     */
    private static String tag(boolean forDeveloper) {
        return forDeveloper ? DEV_TAG : TAG;
    }

    public static void d(String message, boolean forDeveloper) {
        Log.d(tag(forDeveloper), message);
    }

    public static void v(String message, boolean forDeveloper) {
        Log.v(tag(forDeveloper), message);
    }

    public static void w(String message, boolean forDeveloper) {
        Log.w(tag(forDeveloper), message);
    }

    public static void e(String message, boolean forDeveloper) {
        Log.e(tag(forDeveloper), message);
    }
}
