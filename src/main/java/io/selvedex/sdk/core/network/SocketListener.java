package io.selvedex.sdk.core.network;

/**
 * Hears how a Wi-Fi socket connection ended.
 */
public class SocketListener {
    public interface Callback {
        void onConnected();

        void onFailed();
    }

    /**
     * Kept as given; no null check is made.
     */
    public final Callback callback;

    public SocketListener(Callback callback) {
        this.callback = callback;
    }
}
