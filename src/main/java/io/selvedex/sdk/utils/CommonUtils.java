package io.selvedex.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
    /** The longest text value that is kept whole. */
    public static final int MAX_VALUE_LENGTH = 1024;

    public enum FIX_TYPE {
        /** Each value becomes text that starts with its data type, as in "long:3". */
        PREFIX
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** A null object gives an empty map. */
    public static Map<String, Object> getMapFromJSONObject(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt returns each value as stored, so nested objects and arrays stay JSONObject
                // and JSONArray.
                map.put(key, json.opt(key));
            }
        }
        return map;
    }

    public static String randomUUIDWithCurrentTime() {
        // The random UUID's 36 characters, then the epoch milliseconds as digits, with no
        // separator.
        return UUID.randomUUID().toString() + System.currentTimeMillis();
    }

    public static String getCurrentUTCInDBFormat() {
        // Built on every call, since SimpleDateFormat is not thread-safe. The US locale keeps
        // ASCII digits whatever the device's locale, and UTC keeps the device's time zone out.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date());
    }

    /** A copy in which text longer than MAX_VALUE_LENGTH is cut to that length. */
    public static JSONObject truncate(JSONObject json) {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, Object> entry : getMapFromJSONObject(json).entrySet()) {
            Object value = entry.getValue();
            // Only strings are cut; numbers, booleans and nested objects pass unchanged. A
            // 1500-character string keeps its first 1024.
            if (value instanceof String && ((String) value).length() > MAX_VALUE_LENGTH) {
                value = ((String) value).substring(0, MAX_VALUE_LENGTH);
            }
            put(result, entry.getKey(), value);
        }
        return result;
    }

    /**
     * A copy whose values are text prefixed with their data type ("string:", "long:", "double:",
     * "boolean:"), so that a number, a boolean and a string stay told apart.
     */
    public static JSONObject parseValueWithDataType(JSONObject json, FIX_TYPE fixType) {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, Object> entry : getMapFromJSONObject(json).entrySet()) {
            Object value = entry.getValue();
            String type;
            // Integer and Long both become "long", and any other Number becomes "double". For
            // example, 3 gives "long:3" and 2.5 gives "double:2.5".
            if (value instanceof Integer || value instanceof Long) {
                type = "long";
            } else if (value instanceof Number) {
                type = "double";
            } else if (value instanceof Boolean) {
                type = "boolean";
            } else {
                // Everything else, nested objects included, uses its text form. JSONObject.NULL
                // gives "string:null".
                type = "string";
            }
            put(result, entry.getKey(), type + ":" + value);
        }
        return result;
    }

    /**
     * Swallows the JSONException so the copy loops go on. A value that put rejects is left out of
     * the result.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
