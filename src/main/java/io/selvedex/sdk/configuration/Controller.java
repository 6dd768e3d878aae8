/*
 * Funnels SDK work onto the executor through four FIFO queues. Each submit pairs one offer with
 * one executor task that polls the queue's head, so work runs in arrival order as long as the
 * executor runs tasks one at a time. Actions go through run, events through track, and property
 * updates through the repository. Setting writes go through the synchronized updateUnit, which
 * track and run also call from executor tasks. Session timing is kept in two fields that ON_RESUME
 * and ON_PAUSE write, and each reads the value the other wrote.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.net.Uri;

import io.selvedex.sdk.component.ComponentHub;
import io.selvedex.sdk.component.DeeplinkPostingObservable;
import io.selvedex.sdk.component.OsPushEnableObservable;
import io.selvedex.sdk.component.PushEventHolder;
import io.selvedex.sdk.component.SdkLogger;
import io.selvedex.sdk.component.Storage;
import io.selvedex.sdk.core.SdkState;
import io.selvedex.sdk.core.property.PropertyEntry;
import io.selvedex.sdk.core.property.PropertyKey;
import io.selvedex.sdk.domain.Repository;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.UserPropertyModel;
import io.selvedex.sdk.domain.model.UserPropertyUpdate;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Runs the SDK's work: actions, events and user-property updates wait in their queues and run in
 * order on the single executor; setting writes are applied at once.
 */
public class Controller {
    public enum Action {
        INITIALIZE, REGISTER_NETWORK_CALLBACK, GDPR_FORGET_ME, ON_PAUSE, ON_RESUME, DEEPLINK,
        RUN_IN_BACKGROUND_IN_ORDER, RUN_IN_BACKGROUND_WITHOUT_ORDER
    }

    /** The events whose id is stored as the last one of their kind. */
    private static final Map<String, PropertyKey> LAST_ID_KEYS = new HashMap<>();
    static {
        LAST_ID_KEYS.put("first_open", PropertyKey.STRING_LAST_FIRSTOPEN_ID);
        LAST_ID_KEYS.put("deeplink_open", PropertyKey.STRING_LAST_DEEPLINK_ID);
        LAST_ID_KEYS.put("start_session", PropertyKey.STRING_LAST_CREATED_SESSION_ID);
        LAST_ID_KEYS.put("end_session", PropertyKey.STRING_LAST_END_SESSION_ID);
    }

    ComponentHub componentHub;
    Repository repository;
    ControllerListener listener;
    SdkLogger logger;
    ExecutorService executor;
    Queue<Runnable> actionQueue;
    Queue<Event> eventQueue;
    Queue<UserPropertyUpdate> userPropertyQueue;
    Queue<PropertyEntry> unitQueue;
    DataRegistry dataRegistry;
    boolean isFirstOpen;
    private long sessionStartMillis;
    private long sessionEndMillis;

    public static class ControllerFactory {
        public static Controller create() {
            return new Controller();
        }
    }

    /**
     * RUN_IN_BACKGROUND_WITHOUT_ORDER needs a Runnable in args[0] and runs it on its own new
     * thread, outside the queue and the executor. Every other action is queued and runs through
     * run.
     */
    public void execute(final Action action, final Object... args) {
        if (action == Action.RUN_IN_BACKGROUND_WITHOUT_ORDER) {
            new Thread((Runnable) args[0]).start();
            return;
        }
        actionQueue.offer(() -> run(action, args));
        // The task polls the head of the queue instead of capturing its own runnable, so the order
        // of items in the queue decides which task runs next.
        executor.execute(() -> actionQueue.poll().run());
    }

    public void postEvent(Event event) {
        eventQueue.offer(event);
        executor.execute(() -> track(eventQueue.poll()));
    }

    /** Applies the update, then posts an event that carries the new properties. */
    public void updateUserProperties(UserPropertyUpdate update) {
        // The property update is submitted before the event, so an in-order executor applies the
        // new properties before it tracks set_user_property.
        updateUserPropertiesSilently(update);
        postEvent(new Event("abx", "set_user_property", null, 0, 0));
    }

    public void updateUserPropertiesSilently(UserPropertyUpdate update) {
        userPropertyQueue.offer(update);
        executor.execute(() -> {
            // The registry is saved after each applied update.
            repository.setUserProperties(userPropertyQueue.poll());
            dataRegistry.save();
        });
    }

    public UserPropertyModel getUserPropertyModel() {
        try {
            return componentHub.getUserState().getUserProperties();
        } catch (Storage.StorageException e) {
            // Gives an empty property map while the user state cannot be had.
            return new UserPropertyModel(Collections.emptyMap());
        }
    }

    /** Stores the entry and saves the registry; the OS push setting's observers are told. */
    public synchronized void updateUnit(PropertyEntry entry) {
        unitQueue.offer(entry);
        // Drains the whole queue, including entries other calls may have added, before saving
        // once.
        for (PropertyEntry unit; (unit = unitQueue.poll()) != null; ) {
            dataRegistry.updateUnit(unit);
            if (unit.key == PropertyKey.BOOLEAN_IS_PUSH_ENABLE_OS) {
                // Boolean.parseBoolean gives false for a null or non-"true" value, so the
                // observers get false in those cases.
                OsPushEnableObservable.OsPushEnableHolder.getInstance().notifyObservers(Boolean.parseBoolean(unit.value));
            }
        }
        dataRegistry.save();
    }

    /** Events are dropped while forget-me is set. */
    private void track(Event event) {
        // While forget-me is on, nothing is stored: the last-id keys, the session and the send
        // schedule all stay unchanged.
        if (SdkState.InstanceHolder.getInstance().gdprForgetMe.get()) {
            return;
        }
        PropertyKey lastIdKey = LAST_ID_KEYS.get(event.eventName);
        if (lastIdKey != null) {
            updateUnit(new PropertyEntry(lastIdKey, event.eventId, 5, getClass().getName(), true));
        }
        repository.trackSession(event);
        dataRegistry.save();
        repository.scheduleEventSending();
    }

    private void run(Action action, Object[] args) {
        SdkState state = SdkState.InstanceHolder.getInstance();
        long now = System.currentTimeMillis();
        switch (action) {
            case INITIALIZE:
                // args[1] is the app key; this case does not read args[0].
                updateUnit(new PropertyEntry(PropertyKey.STRING_APPKEY, args[1], 5, getClass().getName(), true));
                updateUnit(new PropertyEntry(PropertyKey.STRING_LAST_OPEN_ID, CommonUtils.randomUUIDWithCurrentTime(), 5, getClass().getName(), true));
                repository.initialize();
                state.initialized.set(true);
                state.started.set(true);
                if (isFirstOpen) {
                    // The flag is cleared before tracking, so a later INITIALIZE does not post
                    // first_open again.
                    isFirstOpen = false;
                    track(new Event("abx", "first_open", null, 0, 0));
                }
                PushEventHolder held = PushEventHolder.PushEventHolderSingleton.getInstance();
                // getAndSet(false) takes the held push once, so a later INITIALIZE does not post
                // open_push again.
                if (held.received.getAndSet(false)) {
                    track(new Event("abx", "open_push", CommonUtils.getMapFromJSONObject(CommonUtils.parseValueWithDataType(
                            new JSONObject(held.data), CommonUtils.FIX_TYPE.PREFIX)), 0, 0));
                }
                repository.syncAppConfig();
                break;
            case REGISTER_NETWORK_CALLBACK:
                repository.startNetworkMonitor();
                break;
            case GDPR_FORGET_ME:
                repository.forgetUser();
                break;
            case ON_RESUME:
                state.paused.set(false);
                // The session interval is the time paused, in whole seconds. For example, pausing
                // at 1,000,000 ms and resuming at 1,045,500 ms gives 45500/1000 = 45. Before any
                // pause the field is 0, so the interval is 0.
                track(new Event("abx", "start_session", null, sessionEndMillis == 0 ? 0 : (now - sessionEndMillis) / 1000, 0));
                sessionStartMillis = now;
                break;
            case ON_PAUSE:
                state.paused.set(true);
                // The session length is counted the same way from the last resume, and it is 0
                // when no resume has happened yet.
                track(new Event("abx", "end_session", null, 0, sessionStartMillis == 0 ? 0 : (now - sessionStartMillis) / 1000));
                sessionEndMillis = now;
                // Runs after the end_session event is tracked, so the flush includes it.
                repository.flushEvents();
                break;
            case DEEPLINK:
                // args[0] must be an Activity. When its intent carries no data URI, nothing is
                // tracked or posted.
                Uri uri = ((Activity) args[0]).getIntent().getData();
                if (uri != null) {
                    Map<String, Object> attributes = new HashMap<>();
                    attributes.put("abx:deeplink_url", uri.toString());
                    track(new Event("abx", "deeplink_open", attributes, 0, 0));
                    DeeplinkPostingObservable.Holder.getInstance().notifyObservers(
                            CoreWrapper.getDeeplinkUriExceptSelvedexParameter(uri).toString());
                }
                break;
            case RUN_IN_BACKGROUND_IN_ORDER:
                ((Runnable) args[0]).run();
                break;
            default:
                break;
        }
    }
}
