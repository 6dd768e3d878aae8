/*
 * Holds one event's identity, name, attributes and session numbers, immutable once built. The
 * public constructors cover new events and events that already carry ids; both go through the
 * private one.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

/**
 * An event as the SDK's callers post it. A new event gets its own id; prevId and eventDatetime
 * stay null unless given, so the stored ones apply.
 */
public class Event {
    public final String eventId;
    public final String prevId;
    public final String group;
    public final String eventName;
    public final Map<String, Object> attributes;
    public final long sessionInterval;
    public final long sessionLength;
    public final String eventDatetime;

    public Event(String group, String eventName, Map<String, Object> attributes, long sessionInterval, long sessionLength) {
        // For new events, the id is generated now. prevId and eventDatetime stay null, and the
        // session numbers are passed through.
        this(CommonUtils.randomUUIDWithCurrentTime(), null, group, eventName, attributes, null, sessionInterval, sessionLength);
    }

    public Event(String eventId, String prevId, String group, String eventName, Map<String, Object> attributes, String eventDatetime) {
        // For events whose id, previous id and time are already known. Both session numbers are 0.
        this(eventId, prevId, group, eventName, attributes, eventDatetime, 0, 0);
    }

    /**
     * Assigns every field as given. The attribute map is stored as passed.
     */
    private Event(String eventId, String prevId, String group, String eventName, Map<String, Object> attributes,
                  String eventDatetime, long sessionInterval, long sessionLength) {
        this.eventId = eventId;
        this.prevId = prevId;
        this.group = group;
        this.eventName = eventName;
        this.attributes = attributes;
        this.eventDatetime = eventDatetime;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
    }
}
