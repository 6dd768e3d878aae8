package io.selvedex.sdk.core.client;

import android.os.Build;

import java.util.Locale;

/**
 * The device that events come from; refresh reads what may change while the app runs.
 */
public class ClientInfo {
    public final String osVersion = Build.VERSION.RELEASE;
    public final String model = Build.MODEL;
    public String language;

    public void refresh() {
        language = Locale.getDefault().toLanguageTag();
    }
}
