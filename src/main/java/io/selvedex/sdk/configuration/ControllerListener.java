package io.selvedex.sdk.configuration;

import io.selvedex.sdk.domain.Repository;

/**
 * How the SDK's components call back into the controller.
 */
public class ControllerListener {
    private final Controller controller;
    private final Repository repository;

    public ControllerListener(Controller controller, Repository repository) {
        this.controller = controller;
        this.repository = repository;
    }

    /** The upload timer's tick: the queue is sent in order with the controller's other work. */
    public void onUploadTime() {
        // The cast gives the method reference its target type, since the varargs are plain
        // Objects.
        controller.execute(Controller.Action.RUN_IN_BACKGROUND_IN_ORDER, (Runnable) repository::sendQueuedEvents);
    }
}
