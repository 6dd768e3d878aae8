package io.selvedex.sdk.core.client;

import java.util.Locale;

/**
 * The device that events come from; refresh reads what may change while the app runs.
 */
public class ClientInfo {
    public String language;

    public void refresh() {
        // A BCP 47 tag such as "en-US".
        language = Locale.getDefault().toLanguageTag();
    }
}
