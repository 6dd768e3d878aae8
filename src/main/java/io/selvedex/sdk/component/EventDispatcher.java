package io.selvedex.sdk.component;

import io.selvedex.sdk.core.client.EventClassifier;
import io.selvedex.sdk.utils.CommonUtils;

/**
 * Hands events to the sender with their category.
 */
public class EventDispatcher {
    public final EventClassifier classifier;
    public final EventSender sender;

    /**
     * Both are fixed at construction.
     */
    public EventDispatcher(EventClassifier classifier, EventSender sender) {
        this.classifier = classifier;
        this.sender = sender;
    }

    /** An event without a name or a group is not uploaded. */
    public static boolean isFiltered(String eventName, String group) {
        // A null or empty name or group both count as missing.
        return CommonUtils.isNullOrEmpty(eventName) || CommonUtils.isNullOrEmpty(group);
    }
}
