package io.selvedex.sdk.component;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A push opened before the SDK started, held until it starts.
 */
public class PushEventHolder {
    /**
     * Atomic so two threads can't both claim the held push.
     */
    public final AtomicBoolean received = new AtomicBoolean(false);
    /**
     * Volatile so a push stored on one thread is seen on another.
     */
    public volatile Map<String, Object> data;

    public static class PushEventHolderSingleton {
        private static final PushEventHolder INSTANCE = new PushEventHolder();

        public static PushEventHolder getInstance() {
            return INSTANCE;
        }
    }
}
