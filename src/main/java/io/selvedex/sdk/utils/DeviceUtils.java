package io.selvedex.sdk.utils;

import android.content.Context;

public class DeviceUtils {
    /**
     * The server that the SDK talks to, from the app's "selvedex_settings" preferences
     * ("server_url"); null when it is not set.
     */
    public static String getDevState(Context context) {
        // Read on every call, so a value written to these preferences applies from the next call
        // on.
        return context.getSharedPreferences("selvedex_settings", Context.MODE_PRIVATE).getString("server_url", null);
    }
}
