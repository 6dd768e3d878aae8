/*
 * Builds an event's upload JSON once, in the constructor. toJson then hands out that same object,
 * so changes made through it show in later calls.
 */
package io.selvedex.sdk.domain.model;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event with everything that is uploaded with it.
 */
public class EventModel {
    public final String eventName;
    public final String group;
    /**
     * Filled only in the constructor.
     */
    private final JSONObject json = new JSONObject();

    /**
     * A location as uploaded: lwid, latitude and longitude.
     */
    public static class Location {
        final String lwid;
        final double lat;
        final double lng;

        public Location(String lwid, double lat, double lng) {
            this.lwid = lwid;
            this.lat = lat;
            this.lng = lng;
        }
    }

    /**
     * location must not be null, because its lwid is read below.
     */
    public EventModel(String firstOpenId, String deeplinkId, String openId, String prevId, String eventDatetime,
                      String group, String eventName, Map<String, Object> attributes, long sessionInterval,
                      long sessionLength, String eventId, String sessionId, Location location,
                      Map<String, Object> userProperties, List<String> propertyKeys, List<Object> propertyValues) {
        this.eventName = eventName;
        this.group = group;
        try {
            // org.json drops any key put with a null value, so null ids or a null datetime are
            // left out of the JSON rather than sent as null.
            json.put("first_open_id", firstOpenId).put("deeplink_id", deeplinkId).put("open_id", openId)
                    .put("prev_id", prevId).put("event_datetime", eventDatetime).put("group", group)
                    .put("event_name", eventName).put("session_interval", sessionInterval)
                    .put("session_length", sessionLength).put("event_id", eventId).put("session_id", sessionId)
                    .put("user_property_keys", new JSONArray(propertyKeys))
                    .put("user_property_values", new JSONArray(propertyValues));
            // Attributes and user properties are added only when their maps are non-null.
            if (attributes != null) {
                json.put("attributes", new JSONObject(attributes));
            }
            if (userProperties != null) {
                json.put("user_properties", new JSONObject(userProperties));
            }
            // The location is added only when it has an lwid, so lat and lng alone are never
            // uploaded.
            if (location.lwid != null) {
                json.put("location", new JSONObject().put("lwid", location.lwid)
                        .put("lat", location.lat).put("lng", location.lng));
            }
        } catch (JSONException e) {
            // A JSONException, such as one from a NaN or infinite lat or lng, is rethrown
            // unchecked, so no half-built model is returned.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the same JSONObject every time, not a copy.
     */
    public JSONObject toJson() {
        return json;
    }
}
