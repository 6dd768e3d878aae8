/*
 * Collects this install's app key, first-open id and user snapshot id from the registry into a
 * GdprRequest.
 */
package io.selvedex.sdk.core.builder;

import io.selvedex.sdk.core.property.PropertyKey;
import io.selvedex.sdk.domain.model.GdprRequest;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

/**
 * Builds the forget-me request for this install from the stored ids.
 */
public class GdprRequestBuilder {
    private final DataRegistry registry;

    public GdprRequestBuilder(DataRegistry registry) {
        this.registry = registry;
    }

    /**
     * A missing stored id becomes null in the request. The time is taken when build is called, not
     * when the ids were stored.
     */
    public GdprRequest build() {
        return new GdprRequest(registry.getString(PropertyKey.STRING_APPKEY, null),
                registry.getString(PropertyKey.STRING_LAST_FIRSTOPEN_ID, null),
                registry.getString(PropertyKey.STRING_USER_SNAPSHOT_ID, null),
                CommonUtils.getCurrentUTCInDBFormat());
    }
}
