/*
 * Describes one request to the SDK's server: URL, method and optional JSON body. ApiRequest reads
 * these fields directly.
 */
package io.selvedex.sdk.core.network;

import android.content.Context;

import io.selvedex.sdk.core.property.PropertyKey;
import io.selvedex.sdk.domain.DevState;
import io.selvedex.sdk.domain.model.GdprRequest;
import io.selvedex.sdk.repository.DataRegistry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the SDK's server.
 */
public class RequestParams {
    public enum Method { GET, POST }

    public String url;
    public Method method = Method.GET;
    public JSONObject body;
    private final DataRegistry registry;

    /**
     * The context is taken but not stored.
     */
    public RequestParams(DataRegistry registry, Context context) {
        this.registry = registry;
    }

    /** A forget-me request: posted to the app key's forget-me endpoint. */
    public RequestParams setBody(GdprRequest request) throws JSONException {
        // The format is read at call time, so DevState.update must run before this to target
        // another server. A missing app key is formatted as "null".
        url = String.format(DevState.GDPR_URL_FORMAT, registry.getString(PropertyKey.STRING_APPKEY, null));
        method = Method.POST;
        body = request.toJson();
        return this;
    }
}
