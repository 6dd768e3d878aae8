package io.selvedex.sdk.core.property;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One setting: its key, its value as text, the priority that decides which write wins, who wrote
 * it, and whether it is saved. The type is always the key's.
 */
public class PropertyEntry {
    public final PropertyKey key;
    public final String value;
    public final ValueType type;
    public final int priority;
    public final String provider;
    public final boolean persistent;

    public PropertyEntry(PropertyKey key, Object value, int priority, String provider, boolean persistent) {
        this.key = key;
        // Null stays null; other values are kept as text: 1L gives "1", true gives "true".
        this.value = value == null ? null : String.valueOf(value);
        // The type always comes from the key, never from the value.
        this.type = key.type;
        this.priority = priority;
        this.provider = provider;
        this.persistent = persistent;
    }

    /** The fields that DataRegistry reads back when it loads. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Saved under the key's number, not its name.
        json.put("key", key.key);
        json.put("src_value", value);
        json.put("priority", priority);
        json.put("provider", provider);
        json.put("is_persistence", persistent);
        return json;
    }

    /** A value was read as another type than its key's. */
    public static class TypeMismatchException extends Exception {
    }
}
