/*
 * Lists the SDK's settings with the fixed numbers they are saved under. Each constant derives its
 * value type from its name when the enum loads, and fromKey maps a saved number back to its
 * constant.
 */
package io.selvedex.sdk.core.property;

/**
 * The SDK's settings. Entries are saved by their fixed number, so a number is never reused; the
 * value type is the name's prefix.
 */
public enum PropertyKey {
    STRING_APPKEY(1),
    STRING_REGISTRATION_ID(2),
    STRING_PREV_ID(3),
    STRING_LAST_FIRSTOPEN_ID(4),
    STRING_LAST_OPEN_ID(5),
    STRING_LAST_DEEPLINK_ID(6),
    STRING_LAST_CREATED_SESSION_ID(7),
    STRING_LAST_END_SESSION_ID(8),
    STRING_USER_SNAPSHOT_ID(9),
    STRING_LOCATION_LWID(10),
    DOUBLE_LOCATION_LAT(11),
    DOUBLE_LOCATION_LNG(12),
    BOOLEAN_LOCATION_PERMISSION_GRANTED(13),
    BOOLEAN_IS_PUSH_ENABLE(14),
    BOOLEAN_IS_PUSH_ENABLE_OS(15),
    LONG_GDPR_FORGETME(16),
    LONG_GDPR_FORGETME_SERVER_SYNC(17),
    LONG_POP_UP_STOP_FLAG(18),
    STRING_ABX_NOTIFICATION_ID(19),
    STRING_S3_CONFIG_SK_IP_PORT(20),
    STRING_PUSH_DB_SMALL_ICON_NAME(21),
    STRING_PUSH_DB_LARGE_ICON_NAME(22),
    LONG_PUSH_DB_ARGB(23),
    LONG_PUSH_DB_PRIORITY(24),
    LONG_PUSH_DB_VISIBILITY(25),
    LONG_PUSH_DB_IMPORTANCE(26),
    LONG_PUSH_DB_USE_STACKING(27),
    LONG_PUSH_DB_USE_TITLE_FOR_STACKING(28),
    STRING_PUSH_DB_STACKING_CONTENT_TITLE(29),
    STRING_PUSH_DB_STACKING_CONTENT_TEXT(30),
    STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE(31),
    STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT(32),
    STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME(33),
    STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION(34),
    LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT(35),
    LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE(36),
    LONG_S3_CONFIG_ALL_STOP(37);

    /**
     * The saved number, which PropertyEntry.toJson writes as "key".
     */
    public final int key;
    public final ValueType type;

    PropertyKey(int key) {
        this.key = key;
        // The type comes from the part of the name before the first underscore: "STRING_APPKEY"
        // becomes "STRING", which is ValueType.STRING. A prefix that ValueType lacks would make
        // valueOf throw while the enum loads.
        this.type = ValueType.valueOf(name().substring(0, name().indexOf('_')));
    }

    /** The key saved under this number, or null for an unknown number. */
    public static PropertyKey fromKey(int key) {
        // A linear scan over all 37 constants, returning the first one whose number matches.
        for (PropertyKey k : values()) {
            if (k.key == key) {
                return k;
            }
        }
        return null;
    }
}
