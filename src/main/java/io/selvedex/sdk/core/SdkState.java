/*
 * Holds the SDK's run-time flags as atomic booleans in one process-wide instance. Config.apply
 * sets them from stored settings, and the controller reads and writes them from its threads.
 */
package io.selvedex.sdk.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's run-time flags, in one shared instance.
 */
public class SdkState {
    public final AtomicBoolean foreground = new AtomicBoolean(false);
    public final AtomicBoolean started = new AtomicBoolean(false);
    public final AtomicBoolean pushEnable = new AtomicBoolean(false);
    /**
     * While true, Controller.track drops every event.
     */
    public final AtomicBoolean gdprForgetMe = new AtomicBoolean(false);
    public final AtomicBoolean gdprServerSynced = new AtomicBoolean(false);
    /** The same flag as gdprServerSynced. */
    public final AtomicBoolean gdprForgetMeSync = gdprServerSynced;
    public final AtomicBoolean paused = new AtomicBoolean(false);
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Config.apply always sets this to the same value as allStop.
     */
    public final AtomicBoolean sendBlocked = new AtomicBoolean(false);
    public final AtomicBoolean allStop = new AtomicBoolean(false);

    /**
     * The instance is created when this holder class first loads, on the first getInstance call.
     */
    public static class InstanceHolder {
        private static final SdkState INSTANCE = new SdkState();

        public static SdkState getInstance() {
            return INSTANCE;
        }
    }
}
