/*
 * Keeps a map of typed property entries keyed by PropertyKey. The map is loaded from a JSON string
 * in LocalStore when the object is built and written back by save. updateUnit replaces an entry
 * only when its priority is not lower than the current one, and marks the registry dirty for
 * persistent entries; save writes only while dirty. The typed getters take the read lock and fall
 * back to a default on a missing key, a type mismatch or a parse error. Writes take the write
 * lock, so readers can run together but not alongside an update or a save.
 */
package io.selvedex.sdk.repository;

import io.selvedex.sdk.component.SdkLogger;
import io.selvedex.sdk.core.property.PropertyEntry;
import io.selvedex.sdk.core.property.PropertyKey;
import io.selvedex.sdk.core.property.ValueType;
import io.selvedex.sdk.core.repository.local.LocalStore;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataRegistry {


    /**
     * Storage key under which the whole registry is kept as one JSON string.
     */
    private final String registryKey = "abx_data_registry_v1";
    private final SdkLogger logger;
    private final LocalStore storage;
    private boolean notifyEnabled = false;
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private HashMap<PropertyKey, List<Object>> observers; // observers registered per property key
    /**
     * Set when a persistent entry changes and cleared by save, so save skips the store write when
     * nothing persistent has changed.
     */
    private boolean dirty = false;


    /**
     * Holds one entry per key; a later put for the same key overwrites the earlier one.
     */
    private HashMap<PropertyKey, PropertyEntry> units = new HashMap<>();

    public DataRegistry(LocalStore storage, SdkLogger logger) {
        this.storage = storage;
        this.logger = logger;
        this.observers = new HashMap<>();
        String rawJson = storage.get(registryKey);
        // A null stored value means nothing has been saved yet, so the registry starts empty.
        if (rawJson == null) {
            logger.info("DataRegistry 데이터가 없습니다. 앱을 최초 실행했거나, 사용자가 데이터를 삭제할경우 발생합니다.");
        } else {
            loadUnits(rawJson);
        }
    }

    /**
     * Parses {"dataUnits":[...]} into units. A failure on the outer structure, or on a required
     * field of one element (key, priority, is_persistence), stops the loop and is only logged.
     * Elements read before it stay loaded and later ones are not read.
     */
    private void loadUnits(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("dataUnits");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject propertyJson = jsonArray.getJSONObject(i);

                String provider = null;
                String srcValue = null;
                // If either src_value or provider is missing, both end up null: a missing provider
                // also resets the srcValue that was already read.
                try {
                    srcValue = propertyJson.getString("src_value");
                    provider = propertyJson.getString("provider");
                } catch(JSONException ex) {
                    srcValue = null;
                }

                units.put(PropertyKey.fromKey(propertyJson.getInt("key")), new PropertyEntry(
                        PropertyKey.fromKey(propertyJson.getInt("key")),
                        srcValue,
                        propertyJson.getInt("priority"),
                        provider,
                        propertyJson.getBoolean("is_persistence")));
            }
        } catch (Exception e) {
            logger.error("DataRegistry에서 전체 항목을 가져오는데 실패했습니다. 원본 JSON : " + json);
        }
    }

    public final void save() {
        lock.writeLock().lock();
        try {
            if (dirty) {
                try {
                    storage.put(registryKey, toJson());
                } catch (JSONException e) {
                    logger.info("DataRegistry 데이터를 저장하지 못했습니다. 이런 경우는 발생해서는 안됩니다.");
                }
                // dirty is cleared even when toJson throws, so nothing is written again until
                // another persistent update sets it.
                dirty = false;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Iterates the map in HashMap order, so entry order in the saved JSON is not stable between
     * saves. Only persistent entries are written.
     */
    private String toJson() throws JSONException {
        JSONObject registryJson = new JSONObject();
        JSONArray unitsJson = new JSONArray();

        for (PropertyEntry v : units.values()) {
            if (v.persistent) {
                unitsJson.put(v.toJson());
            }
        }
        registryJson.put("dataUnits", unitsJson);

        return registryJson.toString();
    }

    public final void updateUnit(PropertyEntry unit) {
        lock.writeLock().lock();
        try {
            PropertyEntry prev = units.get(unit.key);

            // An entry with lower priority than the stored one is dropped, and an equal or higher
            // one replaces it. For example, with stored priority 5, a new priority 3 keeps the old
            // value and a new priority 5 replaces it.
            if (prev != null) {
                if (unit.priority < prev.priority) {
                    return;
                }
            }
            units.put(unit.key, unit);
            notifyObservers(unit);

            // Only persistent entries make the registry dirty; a non-persistent update changes
            // memory but leaves save with nothing to write.
            dirty |= unit.persistent;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Each typed getter follows the same pattern. A missing key returns the default, and a type
     * mismatch or an unparsable value is caught, its stack trace printed, and the default
     * returned.
     */
    public final int getInt(PropertyKey key, int defaultValue) {
        lock.readLock().lock();

        try {
            PropertyEntry entry = units.get(key);
            if (entry == null)return defaultValue;
            if (entry.type != ValueType.INT) throw new PropertyEntry.TypeMismatchException();

            return Integer.parseInt(entry.value);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    public final String getString(PropertyKey key, String defaultValue) {
        lock.readLock().lock();

        try {
            PropertyEntry entry = units.get(key);
            if (entry == null)return defaultValue;
            if (entry.type != ValueType.STRING) throw new PropertyEntry.TypeMismatchException();

            return entry.value;
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns false on a missing key or on any error, since there is no default parameter.
     */
    public final boolean getBoolean(PropertyKey key) {
        lock.readLock().lock();

        try {
            PropertyEntry entry = units.get(key);
            if (entry == null)return false;
            if (entry.type != ValueType.BOOLEAN) throw new PropertyEntry.TypeMismatchException();

            return Boolean.parseBoolean(entry.value);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns 0 on a missing key, a type mismatch or a parse error.
     */
    public final double getDouble(PropertyKey key) {
        lock.readLock().lock();

        try {
            PropertyEntry entry = units.get(key);
            if (entry == null)return 0;
            if (entry.type != ValueType.DOUBLE) throw new PropertyEntry.TypeMismatchException();

            return Double.parseDouble(entry.value);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            lock.readLock().unlock();
        }
    }

    public final long getLong(PropertyKey key, long defaultValue) {
        lock.readLock().lock();

        try {
            PropertyEntry entry = units.get(key);
            if (entry == null)return defaultValue;
            if (entry.type != ValueType.LONG) throw new PropertyEntry.TypeMismatchException();

            return Long.parseLong(entry.value);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    private void notifyObservers(PropertyEntry entry) {
        if (!notifyEnabled) return;

        List<Object> observer = observers.get(entry.key);
        if (observer != null) {
            for (Object o : observer) {
                // observers are not notified yet
            }
        }
    }
}
