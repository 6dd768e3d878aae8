/*
 * Wraps a copy of the user's properties, taken at construction so later changes to the source map
 * don't show, and turns it into JSON.
 */
package io.selvedex.sdk.domain.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A snapshot of the user's properties.
 */
public class UserPropertyModel {
    public final Map<String, Object> properties;

    public UserPropertyModel(Map<String, Object> properties) {
        this.properties = new HashMap<>(properties);
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject(properties);
    }
}
