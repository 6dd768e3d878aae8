package io.selvedex.sdk.core;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.property.PropertyEntry;
import io.selvedex.sdk.core.property.PropertyKey;
import io.selvedex.sdk.repository.DataRegistry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app config that the SDK's server serves per app key: update stores it, apply puts what is
 * stored in force.
 */
public class Config {
    public static final int MAX_PROPERTY_KEYS = 100;

    public static class InstanceHolder {
        private static final Config INSTANCE = new Config();

        public static Config getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Stores the all-stop flag ("all_stop") and the Wi-Fi socket address ("socket_address") that
     * the response gives; a response that is not JSON stores nothing.
     */
    public void update(String response, DataRegistry registry) {
        try {
            JSONObject config = new JSONObject(response);
            String provider = getClass().getName();
            // A key that the response lacks keeps its stored value.
            if (config.has("all_stop")) {
                // The key is a LONG, so the flag is stored as 1 or 0.
                registry.updateUnit(new PropertyEntry(PropertyKey.LONG_S3_CONFIG_ALL_STOP,
                        config.getBoolean("all_stop") ? 1L : 0L, 5, provider, true));
            }
            if (config.has("socket_address")) {
                registry.updateUnit(new PropertyEntry(PropertyKey.STRING_S3_CONFIG_SK_IP_PORT,
                        config.getString("socket_address"), 5, provider, true));
            }
            // One save covers both entries; the new values take effect only when apply runs.
            registry.save();
        } catch (JSONException e) {
            AbxLog.w("App-Config : invalid config : " + response, true);
        }
    }

    /** Sets the run-time flags from the stored config and forget-me entries. */
    public void apply(DataRegistry registry) {
        SdkState state = SdkState.InstanceHolder.getInstance();
        // Only a stored 1 counts; a missing entry reads as 0.
        boolean allStop = registry.getLong(PropertyKey.LONG_S3_CONFIG_ALL_STOP, 0) == 1;
        state.allStop.set(allStop);
        // All-stop also blocks sending.
        state.sendBlocked.set(allStop);
        state.gdprForgetMe.set(registry.getLong(PropertyKey.LONG_GDPR_FORGETME, 0) == 1);
        state.gdprForgetMeSync.set(registry.getLong(PropertyKey.LONG_GDPR_FORGETME_SERVER_SYNC, 0) == 1);
    }
}
