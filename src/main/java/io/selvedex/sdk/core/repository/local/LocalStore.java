package io.selvedex.sdk.core.repository.local;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's text store on the device, backed by SharedPreferences.
 */
public class LocalStore {
    private final SharedPreferences preferences;

    public LocalStore(Context context) {
        // Private mode; every instance shares this one file.
        preferences = context.getSharedPreferences("selvedex_local_store", Context.MODE_PRIVATE);
    }

    /** The stored text, or null. */
    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        // apply writes to disk later, but a get right after it sees the new value.
        preferences.edit().putString(key, value).apply();
    }
}
