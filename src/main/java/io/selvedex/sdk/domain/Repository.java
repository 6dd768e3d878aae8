package io.selvedex.sdk.domain;

import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.UserPropertyUpdate;

/**
 * The SDK's event and property pipeline, as the controller drives it.
 */
public interface Repository {
    /**
     * One update per call, as the controller polls one per task.
     */
    void setUserProperties(UserPropertyUpdate updateQueue);

    void initialize();

    void trackSession(Event event);

    /**
     * The controller calls this on every pause, after end_session is tracked.
     */
    void flushEvents();

    void scheduleEventSending();

    void sendQueuedEvents();

    void syncAppConfig();

    void forgetUser();

    void startNetworkMonitor();
}
