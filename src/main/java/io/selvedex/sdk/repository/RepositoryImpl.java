/*
 * Implements the SDK Repository on top of one DataRegistry, shared with the event, request and
 * socket components it creates. Tracked events become EventModels built from registry values and
 * user properties. They pass through EventDispatcher's filter and classifier into EventSender's
 * queue, and are uploaded on end_session, when the queue reaches a count threshold, or by a
 * periodic timer. User property updates are validated, applied to UserState and then recorded as a
 * new snapshot id in the registry. App config sync, the GDPR forget request and the Wi-Fi socket
 * monitor all read from and write back to the same registry and to flags in SdkState.
 */
package io.selvedex.sdk.repository;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.EventDispatcher;
import io.selvedex.sdk.component.EventQueue;
import io.selvedex.sdk.component.EventSender;
import io.selvedex.sdk.component.EventUploadInterval;
import io.selvedex.sdk.component.SdkLogger;
import io.selvedex.sdk.component.SocketManager;
import io.selvedex.sdk.component.Storage;
import io.selvedex.sdk.core.Config;
import io.selvedex.sdk.core.SdkState;
import io.selvedex.sdk.core.builder.EventBuilder;
import io.selvedex.sdk.core.builder.GdprRequestBuilder;
import io.selvedex.sdk.core.client.ClientInfo;
import io.selvedex.sdk.core.client.EventClassifier;
import io.selvedex.sdk.core.network.ApiRequest;
import io.selvedex.sdk.core.network.RequestParams;
import io.selvedex.sdk.core.network.SocketClient;
import io.selvedex.sdk.core.network.SocketListener;
import io.selvedex.sdk.core.property.PropertyEntry;
import io.selvedex.sdk.core.property.PropertyKey;
import io.selvedex.sdk.domain.DevState;
import io.selvedex.sdk.domain.Repository;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.GdprRequest;
import io.selvedex.sdk.domain.model.UserPropertyModel;
import io.selvedex.sdk.domain.model.UserPropertyUpdate;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.NetworkUtils;

import java.util.Queue;
import java.util.Timer;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;

public final class RepositoryImpl implements Repository {

    private SdkLogger logger;

    SocketManager socketManager;
    private Storage config;

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private ClientInfo clientInfo;
    private UserState state;
    private EventQueue eventQueue;
    private EventSender eventSender;
    private EventDispatcher eventDispatcher;
    private Context context;

    DataRegistry registry;

    /**
     * Builds the event chain in the order EventQueue, EventSender, EventDispatcher, each wrapping
     * the one before. If Storage or EventSender throws, the error is logged and the fields from
     * that point on stay null.
     */
    public RepositoryImpl(Storage config) {
        this.config = config;
        this.logger = config.getLogger();
        try {
            this.clientInfo = config.getClientInfo();
            this.state = config.getUserState();
            this.registry = config.getDataRegistry();
            this.context = config.getContext();

            this.eventQueue = new EventQueue(config.getEventStore(), registry);
            this.eventSender = new EventSender(eventQueue);
            this.eventDispatcher = new EventDispatcher(new EventClassifier(), eventSender);
        } catch (Storage.StorageException | EventSender.SenderException se) {
            this.logger.error("RepositoryImpl : 컴포넌트를 만들지 못했습니다.");
        }
    }

    /**
     * Drains the update queue item by item, so the queue is empty when this returns.
     */
    @Override
    public final void setUserProperties(UserPropertyUpdate updateQueue) {
        boolean dataChanged = false;
        Queue<UserPropertyUpdate.Item> queue = updateQueue.queue;

        // 사용자 속성관련

        UserState userInfo = this.state;

        while (!queue.isEmpty()) {
            UserPropertyUpdate.Item item = queue.poll();

            // keyValid is true once the key has passed the checks so far. Only then is the
            // operation applied.
            boolean keyValid = false;

            if (CommonUtils.isNullOrEmpty(item.key)) {
                // Key cannot be null.
                String message = String.format("UserProperty Key 에는 빈값이나 null을 사용할 수 없습니다. 호출은 무시됩니다. Input key : %s", item.key);
                userInfo.logger.warn(message);
            } else {
                keyValid = true;
            }

            // keyValid ends true only if the key is non-empty, at most 50 characters after
            // replacement and matches the pattern; the operation switch below runs only in that
            // case.
            if (keyValid) {
                // Key with "-" (special character), allow using only "_" (underscore).
                if (item.key.contains("-")) {
                    // We will replace "-" with "_" with notifying to users.
                    String message = String.format("UserProperty Key 에는 \"-\"를 사용할 수 없습니다. \"_\"으로 대체하여 저장하겠습니다. Input key : %s", item.key);
                    userInfo.logger.warn(message);
                    // Replacement happens before the length and pattern checks, so "user-id" is
                    // stored as "user_id".
                    item.key = item.key.replace('-', '_');
                }

                // If key's length is bigger than 50, the call is ignored.
                boolean keyLengthValid = true;
                // Length is counted after the replacement, which keeps the same length; a
                // 51-character key is rejected.
                if (item.key.length() > 50) {
                    keyLengthValid = false;
                    String message = String.format("UserProperty Key 는 50자를 넘을 수 없습니다. 호출은 무시됩니다. Input key : %s", item.key);
                    userInfo.logger.warn(message);
                }

                if (keyLengthValid) {
                    // Only lowercase letters, digits, underscore and colon pass. For example,
                    // "User_Id" fails on its uppercase letters, while "level:2" passes.
                    if (!Pattern.matches("^[a-z0-9_:]*$", item.key)) {
                        keyValid = false;
                        // There is unauthorized key to send.
                        String message = String.format("UserProperty Key 는 소문자 알파벳과 숫자만 사용할 수 있습니다. 호출은 무시됩니다. Input key : %s", item.key);
                        userInfo.logger.warn(message);
                    }
                } else {
                    keyValid = false;
                }
            }

            if (keyValid) {
                switch (item.operation) {
                    case SET:
                        // SET on a key that already holds an equal value is skipped and does not
                        // count as a change.
                        if (userInfo.properties.containsKey(item.key)
                                && userInfo.properties.get(item.key).equals(item.value)) {
                            break;
                            // 키가 있다고 해서 꼭 같은 값일 필요는 없으므로 중복 없을 때만 하도록
                        }
                        userInfo.properties.put(item.key, item.value);
                        dataChanged = true;
                        break;
                    // REMOVE of an absent key does nothing and is not counted as a change.
                    case REMOVE:
                        if (userInfo.properties.containsKey(item.key)) {
                            userInfo.properties.remove(item.key);
                            dataChanged = true;
                        }
                        break;
                    default:
                        break;
                }
            }

            // The snapshot is written to storage after every item, including rejected and
            // unchanged ones, so the stored JSON follows the properties item by item.
            try {
                userInfo.storage
                        .put("LAST_USER_PROPERTY",
                                userInfo.getUserProperties().toJson().toString());
            } catch (JSONException jsonException) {
                userInfo.logger.error(jsonException.toString());
            }

        }

        // Any accepted change produces a new random snapshot id, stored once per call with
        // priority 5 and as persistent, so the next save writes it.
        if (dataChanged) {
            userInfo.registry.updateUnit(new PropertyEntry(PropertyKey.STRING_USER_SNAPSHOT_ID,
                    UUID.randomUUID().toString(),
                    5,
                    userInfo.getClass().getName(),
                    true)); }
    }

    @Override
    public final void initialize() {
        // Applies the current Config singleton's settings to the registry.
        Config.InstanceHolder.getInstance().apply(registry);
    }

    // 이벤트 관련

    @Override
    public final void trackSession(Event event) {
        // Registry and user-state values are read while the model is built, so an event carries
        // the first-open, deeplink, open and session ids current when it is tracked.
        EventBuilder eventBuilder = new EventBuilder(clientInfo, state, registry);
        eventBuilder.event = event;
        eventBuilder.clientInfo.refresh();
        EventModel.Location location = new EventModel.Location(
                eventBuilder.registry.getString(PropertyKey.STRING_LOCATION_LWID, null),
                eventBuilder.registry.getDouble(PropertyKey.DOUBLE_LOCATION_LAT),
                eventBuilder.registry.getDouble(PropertyKey.DOUBLE_LOCATION_LNG));
        UserPropertyModel userProperties = eventBuilder.userState.getUserProperties();
        // Fields the event supplies take precedence over registry values: prevId falls back to the
        // stored prev id, and a null datetime falls back to the current UTC time. The session id
        // is the last end-session id for an "end_session" event and the last created session id
        // for any other event.
        EventModel eventModel = new EventModel(
                eventBuilder.registry.getString(PropertyKey.STRING_LAST_FIRSTOPEN_ID, null),
                eventBuilder.registry.getString(PropertyKey.STRING_LAST_DEEPLINK_ID, null),
                eventBuilder.registry.getString(PropertyKey.STRING_LAST_OPEN_ID, null),
                eventBuilder.event.prevId != null
                        ? eventBuilder.event.prevId
                        : eventBuilder.registry.getString(PropertyKey.STRING_PREV_ID, null),
                eventBuilder.event.eventDatetime == null
                        ? CommonUtils.getCurrentUTCInDBFormat()
                        : eventBuilder.event.eventDatetime,
                eventBuilder.event.group,
                eventBuilder.event.eventName,
                eventBuilder.event.attributes,
                eventBuilder.event.sessionInterval,
                eventBuilder.event.sessionLength,
                eventBuilder.event.eventId,
                "end_session".equals(eventBuilder.event.eventName)
                        ? eventBuilder.registry.getString(PropertyKey.STRING_LAST_END_SESSION_ID, null)
                        : eventBuilder.registry.getString(PropertyKey.STRING_LAST_CREATED_SESSION_ID, null),
                location,
                userProperties.properties,
                EventBuilder.propertyKeys(userProperties),
                EventBuilder.propertyValues(userProperties));
        EventDispatcher eventDispatcher = this.eventDispatcher;

        // Filtered events are not enqueued, but prev_id below is still moved to this event's id.
        if (!EventDispatcher.isFiltered(eventModel.eventName, eventModel.group)) {
            eventDispatcher.sender.enqueue(eventModel, eventDispatcher.classifier.classify(eventModel.eventName));
        }

        // Update prev_id for next events.
        registry.updateUnit(
                new PropertyEntry(PropertyKey.STRING_PREV_ID,
                        event.eventId,
                        5,
                        this.getClass().getName(),
                        true));

        // Call send lazy-event when end session call.
        if (!NetworkUtils.isDisconnected(this.context)
                && !SdkState.InstanceHolder.getInstance().sendBlocked.get()
                && event.eventName.equals("end_session")) {
            // Queued events go out here only when the device is connected and sending is not
            // blocked in SdkState; other events wait for the scheduled upload.
            eventSender.sendQueuedEvents();
        }
    }

    @Override
    public final void flushEvents() {
        eventDispatcher.sender.flush();
    }

    @Override
    public final void scheduleEventSending() {
        // Uses the queue held by the dispatcher's sender, which the constructor built as
        // this.eventQueue. In CUSTOM_TIME mode the send task runs directly on the calling thread.
        EventQueue eventQueue = this.eventDispatcher.sender.eventQueue;
        Runnable sendEventTask = new EventQueue.SendTask(eventQueue);
        EventUploadInterval interval = EventUploadInterval.InstanceHolder.getInstance();
        Queue eventQueueContainer = eventQueue.queue;
        // CUSTOM_TIME sends right away once the queue holds countThreshold events. For example,
        // with a threshold of 30 it sends at 30 queued events.
        switch (interval.mode) {
            case CUSTOM_TIME:
                AbxLog.d("countEventSendingJob: queue size : " + eventQueueContainer.size(), true);
                if (eventQueueContainer.peek() != null
                        && eventQueueContainer.size() >= interval.countThreshold) {
                    sendEventTask.run();
                }
                break;

            // The timer is created only once, so later calls while it exists do nothing.
            // Timer.schedule with a delay and a period runs the upload task first after
            // intervalMillis, then repeatedly with intervalMillis between runs.
            case TIME_PERIOD:
                AbxLog.d("scheduleEventSendingJob: queue size : " + eventQueueContainer.size(), true);
                if (interval.timer == null) {
                    interval.timer = new Timer();
                    interval.timer.schedule(new EventUploadInterval.UploadTask(interval),
                            interval.intervalMillis, interval.intervalMillis);
                }
                break;
            // Any other mode only logs and schedules nothing.
            default:
                AbxLog.d("EventUploadMode is not selected.", true);
        }
    }

    @Override
    public final void sendQueuedEvents() {
        // Sends whatever the queue holds, without the connectivity, block and end_session checks
        // that trackSession applies.
        eventSender.sendQueuedEvents();
    }

    @Override
    public final void syncAppConfig() {
        // After a forget-me request no config is fetched at all, and the all-stop flag below
        // blocks the fetch in the same way.
        if(SdkState.InstanceHolder.getInstance().gdprForgetMe.get()) {
            return;
        }

        if (SdkState.InstanceHolder.getInstance().allStop.get()) {
            // Check selvedex all stop flag.
            AbxLog.d("SELVEDEX ALL STOP :: don't synchronize with server", false);
            return;
        }
        AbxLog.d("Trying to get application settings..", false);

        AbxLog.d("requestAppConfig API called!", true);

        try {
            // On success the response is first passed to Config.update with the registry and then
            // applied with Config.apply. A failure is only logged.
            ApiRequest request = new ApiRequest(new ApiRequest.Callback() {
                @Override
                public final void onSuccess(String response, int responseCode) {
                    AbxLog.d("App-Config : connectSuccess ! : " + response, true);
                    Config.InstanceHolder.getInstance().update(response, registry);
                    Config.InstanceHolder.getInstance().apply(registry);
                }

                @Override
                public final void onFailure(int responseCode) {
                    AbxLog.w("AppSyncConfig Failed : Can not get S3 config.json file....  responseCode : " + responseCode, true);
                }
            });

            // With no stored app key, String.format writes "null" into the URL.
            final String appKey = registry.getString(PropertyKey.STRING_APPKEY, null);

            final String endpointUrl = String.format(DevState.APP_CONFIG_URL_FORMAT, appKey);

            RequestParams httpParams = new RequestParams(registry, context);
            httpParams.url = endpointUrl;
            httpParams.method = RequestParams.Method.GET;
            // Any exception while building or executing the request is caught below and logged.
            request.execute(httpParams);
        } catch (Exception e) {
            AbxLog.e("API Error: " + e.getMessage(), false);
        }
    }

    @Override
    public final void forgetUser() {
        // Both outcomes store LONG_GDPR_FORGETME as 1. LONG_GDPR_FORGETME_SERVER_SYNC is 1 only on
        // success and 0 on failure, and only success sets gdprServerSynced.
        try {
            ApiRequest.Callback callback = new ApiRequest.Callback() {
                @Override
                public void onSuccess(String response, int responseCode) {
                    AbxLog.d("GDPR connect success!!", true);

                    // Inside the anonymous callback, this.getClass().getName() is the callback
                    // class's name, not RepositoryImpl's.
                    registry.updateUnit(new PropertyEntry(PropertyKey.LONG_GDPR_FORGETME, 1L, 5, this.getClass().getName(), true));
                    registry.updateUnit(new PropertyEntry(PropertyKey.LONG_GDPR_FORGETME_SERVER_SYNC, 1L, 5, this.getClass().getName(), true));
                    SdkState.InstanceHolder.getInstance().gdprServerSynced.getAndSet(true);
                }

                @Override
                public void onFailure(int responseCode) {
                    AbxLog.d("GDPR connect failed!! responseCode : " + responseCode, true);

                    registry.updateUnit(new PropertyEntry(PropertyKey.LONG_GDPR_FORGETME, 1L, 5, this.getClass().getName(), true));
                    registry.updateUnit(new PropertyEntry(PropertyKey.LONG_GDPR_FORGETME_SERVER_SYNC, 0L, 5, this.getClass().getName(), true));
                }
            };
            ApiRequest request = new ApiRequest(callback);
            GdprRequest gdprBody = new GdprRequestBuilder(registry).build();
            RequestParams httpParam = new RequestParams(registry, context);
            request.execute(httpParam.setBody(gdprBody));
        } catch (Exception e) {
            AbxLog.e("API Error: " + e.getMessage() , false);

            AbxLog.e("GDPR Request Error: " + e.getMessage(), true);
        }

        // The forget-me flag is set whether or not the request threw, which also makes
        // syncAppConfig return early from then on.
        SdkState.InstanceHolder.getInstance().gdprForgetMe.getAndSet(true);
        // Saves right away so the forget-me entries persist. The request runs on this thread, so
        // the callback's writes are saved here too.
        registry.save();
    }

    @Override
    public final void startNetworkMonitor() {
        // Network monitoring needs API 21 or higher; on older devices no callback is registered
        // and no SocketManager is created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The callbacks read the manager through RepositoryImpl.this, so they use whichever
            // manager is set when the callback fires.
            this.socketManager = new SocketManager(registry);
            connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);

                    SocketManager socketManager = RepositoryImpl.this.socketManager;

                    AbxLog.d("SKB:: Wifi is connected!", true);
                    // The fallback string is used when the registry holds no socket address.
                    String addressAndPort = socketManager.registry.getString(PropertyKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");
                    SocketClient client = new SocketClient(addressAndPort, socketManager.getRequestPayload());
                    SocketListener listener = socketManager.listener;
                    // The pause check runs before connect, so a paused SDK makes no connection
                    // attempt, though the client object has already been built.
                    if (SdkState.InstanceHolder.getInstance().paused.get()) {
                        /** Pause state : NOT CONNECTED */
                        AbxLog.d("SocketClientManager :: Skip request due to pause state",true);
                        return;
                    }

                    client.connect();
                    // Only 200 and 201 count as connected; any other response code reports
                    // onFailed.
                    if (client.responseCode == 200 || client.responseCode == 201) {
                        listener.callback.onConnected();
                    }
                    else {
                        listener.callback.onFailed();

                        return;
                    }
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    SocketManager socketManager = RepositoryImpl.this.socketManager;

                    // Cancels and clears the repeat timer on Wi-Fi loss; if no timer is set,
                    // nothing happens.
                    if (socketManager.repeatTimer != null) {
                        socketManager.repeatTimer.cancel();
                        socketManager.repeatTimer = null;
                        AbxLog.d("SKB:: Wifi is disconnected! Cancel repeat.", true);
                    }
                }
            };

            // Only Wi-Fi networks trigger these callbacks, so changes on other transports are not
            // observed.
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest networkRequest = builder.build();
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);

        }
    }
}
