/*
 * Holds the four fields of a request to forget the user and turns them into a JSON object under
 * fixed snake_case keys for sending.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to forget this app install's user.
 */
public class GdprRequest {
    private final String appKey;
    private final String firstOpenId;
    private final String userSnapshotId;
    private final String requestDatetime;

    public GdprRequest(String appKey, String firstOpenId, String userSnapshotId, String requestDatetime) {
        this.appKey = appKey;
        this.firstOpenId = firstOpenId;
        this.userSnapshotId = userSnapshotId;
        this.requestDatetime = requestDatetime;
    }

    /**
     * A null field leaves its key out, since org.json's put with a null value removes the key.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("appkey", appKey).put("first_open_id", firstOpenId)
                .put("user_snapshot_id", userSnapshotId).put("request_datetime", requestDatetime);
    }
}
