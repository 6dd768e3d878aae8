package io.selvedex.sdk.domain;

import io.selvedex.sdk.utils.CommonUtils;

/**
 * The SDK's server endpoints. They default to the SDK's own hosts; update points all of them at
 * another server.
 */
public class DevState {
    public static String EVENT_URL_FORMAT = "https://collect.selvedex.example/events/%s";
    public static String APP_CONFIG_URL_FORMAT = "https://config.selvedex.example/config/%s";
    public static String GDPR_URL_FORMAT = "https://gdpr.selvedex.example/gdpr/%s";

    /** serverUrl is a base such as "http://127.0.0.1:8080"; null or empty keeps the defaults. */
    public static void update(String serverUrl) {
        // Null or empty changes nothing; the old endpoints stay.
        if (CommonUtils.isNullOrEmpty(serverUrl)) {
            return;
        }
        // serverUrl should have no trailing slash, or the paths get a double slash.
        EVENT_URL_FORMAT = serverUrl + "/events/%s";
        APP_CONFIG_URL_FORMAT = serverUrl + "/config/%s";
        GDPR_URL_FORMAT = serverUrl + "/gdpr/%s";
    }
}
