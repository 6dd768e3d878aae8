/*
 * Keeps a repeating Wi-Fi socket report running for the SDK. The listener's onConnected callback
 * starts one Timer, and each tick builds a fresh SocketClient with the stored address and the JSON
 * payload from getRequestPayload. The Timer field is shared between ticks and guards against a
 * second schedule. The registry is read again on every tick, so address or id changes saved later
 * are picked up without restarting anything.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.core.network.SocketClient;
import io.selvedex.sdk.core.network.SocketListener;
import io.selvedex.sdk.core.property.PropertyKey;
import io.selvedex.sdk.repository.DataRegistry;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Wi-Fi socket connection to the SDK's server: once connected, the payload is sent again
 * every minute until Wi-Fi is lost.
 */
public class SocketManager {
    /**
     * The delay before the first tick and also the gap between ticks, in milliseconds (60000 ms =
     * 60 s).
     */
    static final long REPEAT_MILLIS = 60000;
    /** The address used while the app config gives none: 127.0.0.1:4200. */
    static final String DEFAULT_ADDRESS = "12700000000104200";
    public final DataRegistry registry;
    public final SocketListener listener;
    public Timer repeatTimer;

    public SocketManager(DataRegistry registry) {
        this.registry = registry;
        this.listener = new SocketListener(new SocketListener.Callback() {
            @Override
            public void onConnected() {
                AbxLog.d("SKB:: connected", true);
                // Only the first onConnected creates the Timer, so connecting several times still
                // leaves one 60-second schedule.
                if (repeatTimer == null) {
                    repeatTimer = new Timer();
                    repeatTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The address is looked up again on each tick, so a socket_address
                            // stored by Config.update is used from the next tick on.
                            new SocketClient(SocketManager.this.registry.getString(PropertyKey.STRING_S3_CONFIG_SK_IP_PORT, DEFAULT_ADDRESS),
                                    getRequestPayload()).connect();
                        }
                    }, REPEAT_MILLIS, REPEAT_MILLIS);
                }
            }

            @Override
            public void onFailed() {
                AbxLog.d("SKB:: connection failed", true);
            }
        });
    }

    /** Who is connecting: the app and this install's ids. */
    public String getRequestPayload() {
        try {
            // Ids missing from the registry come back as null, and org.json drops a key put with
            // null, so such ids are left out of the payload.
            return new JSONObject()
                    .put("appkey", registry.getString(PropertyKey.STRING_APPKEY, null))
                    .put("first_open_id", registry.getString(PropertyKey.STRING_LAST_FIRSTOPEN_ID, null))
                    .put("registration_id", registry.getString(PropertyKey.STRING_REGISTRATION_ID, null))
                    .toString();
        } catch (JSONException e) {
            // Gives an empty JSON object when building the payload fails.
            return "{}";
        }
    }
}
