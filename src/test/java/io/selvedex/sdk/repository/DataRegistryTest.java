/*
 * Tests DataRegistry over a LocalStore backed by the Robolectric application. It covers updateUnit
 * writes that carry a priority and a persistent flag, typed getters with defaults, and save
 * followed by loading a new registry from the same store.
 */
package io.selvedex.sdk.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import io.selvedex.sdk.component.SdkLogger;
import io.selvedex.sdk.core.property.PropertyEntry;
import io.selvedex.sdk.core.property.PropertyKey;
import io.selvedex.sdk.core.repository.local.LocalStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataRegistryTest {
    private final LocalStore store = new LocalStore(RuntimeEnvironment.getApplication());
    private final DataRegistry registry = new DataRegistry(store, new SdkLogger());

    private static PropertyEntry entry(PropertyKey key, Object value, int priority, boolean persistent) {
        // Every entry uses the source name "test".
        return new PropertyEntry(key, value, priority, "test", persistent);
    }

    @Test
    public void priorityDecidesWhichWriteWins() {
        // Priority 5 goes in, 3 is refused, and an equal 5 replaces it, so a write wins only when
        // its priority is at least the stored one.
        registry.updateUnit(entry(PropertyKey.STRING_APPKEY, "first", 5, true));
        registry.updateUnit(entry(PropertyKey.STRING_APPKEY, "lower", 3, true));
        assertEquals("first", registry.getString(PropertyKey.STRING_APPKEY, null));
        registry.updateUnit(entry(PropertyKey.STRING_APPKEY, "equal", 5, true));
        assertEquals("equal", registry.getString(PropertyKey.STRING_APPKEY, null));
    }

    @Test
    public void onlyPersistentEntriesAreSaved() {
        registry.updateUnit(entry(PropertyKey.LONG_PUSH_DB_ARGB, 0xFF00FF00L, 5, true));
        registry.updateUnit(entry(PropertyKey.DOUBLE_LOCATION_LAT, 37.5, 5, true));
        registry.updateUnit(entry(PropertyKey.BOOLEAN_IS_PUSH_ENABLE, true, 5, true));
        registry.updateUnit(entry(PropertyKey.STRING_PREV_ID, "gone", 5, false));
        // After save, a new registry over the same store sees the three persistent values but not
        // the non-persistent STRING_PREV_ID.
        registry.save();

        DataRegistry reloaded = new DataRegistry(store, new SdkLogger());
        assertEquals(0xFF00FF00L, reloaded.getLong(PropertyKey.LONG_PUSH_DB_ARGB, -1));
        assertEquals(37.5, reloaded.getDouble(PropertyKey.DOUBLE_LOCATION_LAT), 0);
        assertTrue(reloaded.getBoolean(PropertyKey.BOOLEAN_IS_PUSH_ENABLE));
        assertNull(reloaded.getString(PropertyKey.STRING_PREV_ID, null));
    }

    @Test
    public void gettersAnswerDefaultsForMissingAndMistyped() {
        // On an empty registry each getter answers its default; getBoolean gives false and
        // getDouble gives 0.
        assertEquals(7, registry.getInt(PropertyKey.STRING_APPKEY, 7));
        assertEquals("d", registry.getString(PropertyKey.STRING_APPKEY, "d"));
        assertEquals(-1, registry.getLong(PropertyKey.LONG_PUSH_DB_ARGB, -1));
        assertFalse(registry.getBoolean(PropertyKey.BOOLEAN_IS_PUSH_ENABLE));
        assertEquals(0, registry.getDouble(PropertyKey.DOUBLE_LOCATION_LAT), 0);

        registry.updateUnit(entry(PropertyKey.STRING_APPKEY, "key", 5, true));
        // A stored string read through the long, boolean, double or int getters gives their
        // defaults, and a stored long read as a string gives "d", so no getter converts between
        // types.
        assertEquals(-1, registry.getLong(PropertyKey.STRING_APPKEY, -1));
        assertFalse(registry.getBoolean(PropertyKey.STRING_APPKEY));
        assertEquals(0, registry.getDouble(PropertyKey.STRING_APPKEY), 0);
        assertEquals(3, registry.getInt(PropertyKey.STRING_APPKEY, 3));
        registry.updateUnit(entry(PropertyKey.LONG_PUSH_DB_ARGB, 5L, 5, true));
        assertEquals("d", registry.getString(PropertyKey.LONG_PUSH_DB_ARGB, "d"));
    }

    @Test
    public void invalidStoredJsonLoadsNothing() {
        // Unparsable stored content leaves the registry empty rather than failing the constructor.
        store.put("abx_data_registry_v1", "{not json");
        assertNull(new DataRegistry(store, new SdkLogger()).getString(PropertyKey.STRING_APPKEY, null));
    }
}
