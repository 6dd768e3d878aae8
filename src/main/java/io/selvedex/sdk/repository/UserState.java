/*
 * Keeps the user's properties in a concurrent map, filled at construction from JSON saved under
 * LAST_USER_PROPERTY, and hands out copies as UserPropertyModel snapshots.
 */
package io.selvedex.sdk.repository;

import io.selvedex.sdk.component.SdkLogger;
import io.selvedex.sdk.core.repository.local.LocalStore;
import io.selvedex.sdk.domain.model.UserPropertyModel;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's properties; those saved under LAST_USER_PROPERTY come back at the next start.
 */
public class UserState {
    public final Map<String, Object> properties = new ConcurrentHashMap<>();
    public final LocalStore storage;
    public final DataRegistry registry;
    public final SdkLogger logger;

    public UserState(LocalStore storage, DataRegistry registry, SdkLogger logger) {
        this.storage = storage;
        this.registry = registry;
        this.logger = logger;
        // Nothing saved, as at a first start, leaves the map empty.
        String saved = storage.get("LAST_USER_PROPERTY");
        if (saved != null) {
            try {
                properties.putAll(CommonUtils.getMapFromJSONObject(new JSONObject(saved)));
            } catch (JSONException e) {
                // Unparseable saved text is logged and skipped, so the state starts empty instead
                // of construction failing.
                logger.error("UserState : saved properties are not valid : " + saved);
            }
        }
    }

    public UserPropertyModel getUserProperties() {
        // The model copies the map, so a snapshot doesn't change when properties are later set or
        // removed.
        return new UserPropertyModel(properties);
    }
}
