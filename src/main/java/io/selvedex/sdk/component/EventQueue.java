/*
 * Holds the events waiting for upload in a thread-safe queue in memory. The queue is restored from
 * the local store under one key when constructed, and save writes it back as a JSON array. send
 * takes a snapshot of the queue and posts it as one body, {appkey, events}, to the app's event
 * URL. On success it removes only that snapshot and saves, so events added during the request stay
 * queued. A successful reply may carry a deferred deeplink, which is passed to its observers.
 * SendTask wraps send as a Runnable.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.core.SdkState;
import io.selvedex.sdk.core.network.ApiRequest;
import io.selvedex.sdk.core.network.RequestParams;
import io.selvedex.sdk.core.property.PropertyKey;
import io.selvedex.sdk.core.repository.local.LocalStore;
import io.selvedex.sdk.domain.DevState;
import io.selvedex.sdk.repository.DataRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The events waiting for upload, kept in the event store across starts.
 */
public class EventQueue {
    private static final String STORE_KEY = "abx_event_queue";
    /**
     * The concurrent queue lets enqueue and send run on different threads without locks.
     */
    public final Queue<JSONObject> queue = new ConcurrentLinkedQueue<>();
    private final LocalStore store;
    private final DataRegistry registry;

    public EventQueue(LocalStore store, DataRegistry registry) {
        this.store = store;
        this.registry = registry;
        String saved = store.get(STORE_KEY);
        if (saved != null) {
            try {
                JSONArray events = new JSONArray(saved);
                for (int i = 0; i < events.length(); i++) {
                    // A malformed entry stops the restore there: earlier entries stay queued and
                    // the rest are dropped.
                    queue.offer(events.getJSONObject(i));
                }
            } catch (JSONException e) {
                AbxLog.w("EventQueue : stored events are not valid : " + saved, true);
            }
        }
    }

    void save() {
        // Each save overwrites the stored value with the whole current queue.
        store.put(STORE_KEY, new JSONArray(queue).toString());
    }

    /**
     * Uploads every queued event in one request; they leave the queue once the server took them.
     * Nothing is sent after forget-me, or while all-stop is on.
     */
    void send() {
        SdkState state = SdkState.InstanceHolder.getInstance();
        if (state.gdprForgetMe.get() || state.allStop.get() || queue.isEmpty()) {
            return;
        }
        // The snapshot fixes which events this request carries, even if more are offered while it
        // is in flight.
        final List<JSONObject> batch = new ArrayList<>(queue);
        // The app key fills both the URL format and the body's appkey field.
        String appKey = registry.getString(PropertyKey.STRING_APPKEY, null);
        RequestParams params = new RequestParams(registry, null);
        params.url = String.format(DevState.EVENT_URL_FORMAT, appKey);
        params.method = RequestParams.Method.POST;
        try {
            params.body = new JSONObject().put("appkey", appKey).put("events", new JSONArray(batch));
        } catch (JSONException e) {
            AbxLog.e("EventQueue : " + e, true);
            return;
        }
        new ApiRequest(new ApiRequest.Callback() {
            @Override
            public void onSuccess(String response, int responseCode) {
                // On failure the batch stays queued and goes out with the next send; nothing here
                // retries.
                queue.removeAll(batch);
                save();
                // The server answers a first open with the deeplink that brought the install, if any.
                String deferred = null;
                try {
                    // optString with a null fallback leaves deferred null when the key is missing,
                    // and a reply that is not JSON also leaves it null.
                    deferred = new JSONObject(response).optString("deferred_deeplink", null);
                } catch (JSONException ignored) {
                }
                if (deferred != null) {
                    DeferredDeeplinkPostingObservable.Holder.getInstance().notifyObservers(deferred);
                }
            }

            @Override
            public void onFailure(int responseCode) {
                AbxLog.w("EventQueue : upload failed : " + responseCode, true);
            }
        }).execute(params);
    }

    /**
     * send runs on whichever thread runs this task; EventSender.sendQueuedEvents calls run
     * directly on its caller's thread.
     */
    public static class SendTask implements Runnable {
        private final EventQueue eventQueue;

        public SendTask(EventQueue eventQueue) {
            this.eventQueue = eventQueue;
        }

        @Override
        public void run() {
            eventQueue.send();
        }
    }
}
