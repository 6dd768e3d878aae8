package io.selvedex.sdk.core.client;

/**
 * Sorts events into the categories that are uploaded with them.
 */
public class EventClassifier {
    public static final String SESSION = "session";
    public static final String EVENT = "event";

    public String classify(String eventName) {
        // Only the two session event names give SESSION; any other name, null included, gives
        // EVENT.
        return "start_session".equals(eventName) || "end_session".equals(eventName) ? SESSION : EVENT;
    }
}
