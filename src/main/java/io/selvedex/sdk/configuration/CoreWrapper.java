/*
 * Wraps one static Controller in a static API for the rest of the SDK. startController must run
 * first, because nearly every other method dereferences controller. Requests take one of four
 * paths: actions queued with controller.execute, events built here and handed to
 * controller.postEvent, settings written one PropertyEntry at a time through
 * controller.updateUnit, and reads served straight from controller.dataRegistry. Some state lives
 * outside the controller in singletons (SdkState flags, EventUploadInterval, PushEventHolder and
 * the observables), and those methods work without it. stopController shuts down the executor but
 * leaves controller in place.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentHub;
import io.selvedex.sdk.component.DeeplinkPostingObservable;
import io.selvedex.sdk.component.DeferredDeeplinkPostingObservable;
import io.selvedex.sdk.component.EventUploadInterval;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.OsPushEnableObservable;
import io.selvedex.sdk.component.PushEventHolder;
import io.selvedex.sdk.component.Storage;
import io.selvedex.sdk.core.Config;
import io.selvedex.sdk.core.SdkState;
import io.selvedex.sdk.core.property.PropertyEntry;
import io.selvedex.sdk.core.property.PropertyKey;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.repository.RepositoryImpl;
import io.selvedex.sdk.domain.DevState;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.UserPropertyModel;
import io.selvedex.sdk.domain.model.UserPropertyUpdate;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.DeviceUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "unused"})
public class CoreWrapper {

    // Null until startController runs. Each later call to startController replaces it with a newly
    // built controller.
    private static Controller controller;

    private CoreWrapper() {
        //static class
    }

    // Build order matters: the hub must be instantiated before the repository and listener are
    // created over it, and the listener needs both the controller and the repository. The
    // single-thread executor runs queued actions one at a time, in the order they were submitted.
    public static void startController(Context context) {
        controller = Controller.ControllerFactory.create();
        controller.componentHub = new ComponentHub();
        controller.componentHub.instantiate(context);
        controller.repository = new RepositoryImpl(controller.componentHub);
        controller.listener = new ControllerListener(controller, controller.repository);
        controller.componentHub.registerListener(controller.listener);
        controller.logger = controller.componentHub.getLogger();
        controller.executor = Executors.newSingleThreadExecutor();
        // The queues are concurrent because callers on any thread can fill them while the executor
        // thread drains them.
        controller.actionQueue = new ConcurrentLinkedQueue<>();
        controller.eventQueue = new ConcurrentLinkedQueue<>();
        controller.userPropertyQueue = new ConcurrentLinkedQueue<>();
        controller.unitQueue = new ConcurrentLinkedQueue<>();
        // A storage failure here is only logged, and startController carries on to the next step.
        try {
            controller.dataRegistry = controller.componentHub.getDataRegistry();
        } catch (Storage.StorageException e) {
            controller.logger.error(e.toString());
        }
        // Evaluated once at startup: true when no first-open id has been stored yet.
        // isFirstOpenTriggered reads storage again on every call instead.
        controller.isFirstOpen = controller.dataRegistry.getString(PropertyKey.STRING_LAST_FIRSTOPEN_ID, null) == null;
    }

    public static void stopController() {
        // Tasks already submitted still run to completion, and the executor accepts no new ones;
        // the controller reference itself is not cleared.
        controller.executor.shutdown();
    }

    public static void initialize(final Context context, final String publicKey, final String privateKey) {
        // The context and both keys are passed as arguments of the INITIALIZE action and used when
        // the controller handles that action.
        controller.execute(Controller.Action.INITIALIZE, context, publicKey, privateKey);
    }

    public static void registerNetworkCallback() {
        controller.execute(Controller.Action.REGISTER_NETWORK_CALLBACK);
    }

    public static void gdprForgetMe() {
        controller.execute(Controller.Action.GDPR_FORGET_ME);
    }

    public static void postAbxEvent(final String eventName) {
        // Events built with the "abx" category are kept apart from the "custom" ones posted by
        // event(); this one carries no attributes.
        Event abxEvent = new Event("abx", eventName, null, 0, 0);
        controller.postEvent(abxEvent);
    }

    public static void postAbxEvent(final String eventName, JSONObject jsonObject) {
        Event abxEvent = new Event("abx", eventName, CommonUtils.getMapFromJSONObject(jsonObject), 0, 0);
        controller.postEvent(abxEvent);
    }

    // Posts one event per element of eventArray. All of them share a single random id, the stored
    // previous id and one UTC timestamp, each read once before the loop. An empty list posts
    // nothing.
    public static void postSameAbxEvent(final String eventName, List<JSONObject> eventArray) {
        String randomID = CommonUtils.randomUUIDWithCurrentTime();
        String prevID = controller.dataRegistry.getString(PropertyKey.STRING_PREV_ID, null);
        String currentUTC = CommonUtils.getCurrentUTCInDBFormat();
        JSONObject pageParam;
        int page = 1;

        // Each attribute object in the caller's list is changed in place by adding "abx:page". For
        // three objects the pages are 1, 2 and 3.
        for (JSONObject attribute : eventArray) {
             try {
                 pageParam = new JSONObject();
                 pageParam.put("abx:page", page);
                 // The page number goes through the same PREFIX typing as other attributes, and
                 // the typed string form is what is stored.
                 attribute.put("abx:page", CommonUtils.parseValueWithDataType(pageParam, CommonUtils.FIX_TYPE.PREFIX).getString("abx:page"));
             } catch (JSONException e) {
                 e.printStackTrace();
             }
             Event abxEvent = new Event(randomID, prevID, "abx", eventName, CommonUtils.getMapFromJSONObject(attribute), currentUTC);
             controller.postEvent(abxEvent);
             page++;
        }
    }

    // saveUserProperty and saveUserPropertyWithoutEvent build the update the same way. They differ
    // only in the controller method that receives it.
    public static void saveUserProperty(JSONObject userPropertyJsonObject) {
        controller.updateUserProperties(buildUserProperties(userPropertyJsonObject));
    }

    public static void saveUserPropertyWithoutEvent(JSONObject userPropertyJsonObject) {
        controller.updateUserPropertiesSilently(buildUserProperties(userPropertyJsonObject));
    }

    // Every key in the current model is queued for REMOVE, and no event is posted. An empty model
    // produces an empty update.
    public static void clearUserProperties() {
        UserPropertyModel userPropertyModel = getCurrentUserPropertyModel();
        UserPropertyUpdate userPropertyUpdate = new UserPropertyUpdate();

        // remove all properties
        Set<Map.Entry<String, Object>> entrySet = userPropertyModel.properties.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            final String key = entry.getKey();
            // A removal needs only the key, so the value is null.
            userPropertyUpdate.queue.offer(new UserPropertyUpdate.Item(UserPropertyUpdate.Operation.REMOVE, key, null));
        }
        controller.updateUserPropertiesSilently(userPropertyUpdate);
    }

    public static void saveCi(JSONObject ciObject) {
        controller.updateUserProperties(buildCiProperties(ciObject));
    }

    // Truncates the input, applies PREFIX typing, then adds keys while the running count stays
    // under Config.MAX_PROPERTY_KEYS.
    private static UserPropertyUpdate buildUserProperties(final JSONObject input) {
        UserPropertyUpdate userPropertyUpdate = new UserPropertyUpdate();

        UserPropertyModel userPropertyModel = getCurrentUserPropertyModel();
        JSONObject truncatedInput = CommonUtils.truncate(input);
        JSONObject updateObject = CommonUtils.parseValueWithDataType(truncatedInput, CommonUtils.FIX_TYPE.PREFIX);
        Iterator<String> keys = updateObject.keys();

        // The count starts at the size of the current model, so the cap covers stored keys plus
        // new ones. A key that already exists is still counted as new. Example: with
        // MAX_PROPERTY_KEYS minus one keys stored and three incoming keys, only the first key in
        // iteration order is added.
        int numberOfProperties = userPropertyModel.properties.size();
        while (keys.hasNext()) {
            final String key = keys.next();
            try {
                if (numberOfProperties < Config.MAX_PROPERTY_KEYS) {
                    userPropertyUpdate.add(key, updateObject.get(key));
                    ++numberOfProperties;
                } else {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + Config.MAX_PROPERTY_KEYS, true);
                    // The first key over the cap ends the loop, so every remaining key is dropped
                    // and the log line is written once.
                    break;
                }
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
            }
        }
        return userPropertyUpdate;
    }

    // Same counting and cap as buildUserProperties. The difference is that each key is stored
    // under the "abxwalterci_" prefix, so "age" becomes "abxwalterci_age".
    private static UserPropertyUpdate buildCiProperties(final JSONObject input) {
        UserPropertyUpdate userPropertyUpdate = new UserPropertyUpdate();

        UserPropertyModel userPropertyModel = getCurrentUserPropertyModel();
        JSONObject truncatedInput = CommonUtils.truncate(input);
        JSONObject updateObject = CommonUtils.parseValueWithDataType(truncatedInput, CommonUtils.FIX_TYPE.PREFIX);
        Iterator<String> keys = updateObject.keys();

        int numberOfProperties = userPropertyModel.properties.size();
        while (keys.hasNext()) {
            final String key = keys.next();
            try {
                if (numberOfProperties < Config.MAX_PROPERTY_KEYS) {
                    userPropertyUpdate.add("abxwalterci_".concat(String.valueOf(key)), updateObject.get(key));
                    ++numberOfProperties;
                } else {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + Config.MAX_PROPERTY_KEYS, true);
                    break;
                }
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
            }
        }
        return userPropertyUpdate;
    }

    public static UserPropertyModel getCurrentUserPropertyModel() {
        return controller.getUserPropertyModel();
    }

    public static void onPause() {
        // The foreground flag is set at once, before ON_PAUSE runs on the executor. inForeground
        // reflects the change immediately.
        SdkState.InstanceHolder.getInstance().foreground.getAndSet(false);
        controller.execute(Controller.Action.ON_PAUSE);
    }

    public static void onResume(Activity activity) {
        // As in onPause, the flag changes before the queued ON_RESUME action runs.
        SdkState.InstanceHolder.getInstance().foreground.getAndSet(true);
        controller.execute(Controller.Action.ON_RESUME, activity);
    }

    // A deeplink is processed only once a first-open id is stored.
    public static void deeplink(Activity activity) {
        if(isFirstOpenTriggered())
            controller.execute(Controller.Action.DEEPLINK, activity);
    }

    // True once a first-open id has been stored.
    public static boolean isFirstOpenTriggered() {
        return controller.dataRegistry.getString(PropertyKey.STRING_LAST_FIRSTOPEN_ID, null) != null;
    }

    public static void setEnableLocationListening(final Boolean permissionGranted) {
        // Each setting in this class is written as its own PropertyEntry through
        // controller.updateUnit.
        PropertyEntry propertyEntry = new PropertyEntry(PropertyKey.BOOLEAN_LOCATION_PERMISSION_GRANTED, permissionGranted, 5, "com.igaworks.v2.core.SelveDexRm", true);
        controller.updateUnit(propertyEntry);
    }


    public static void setLocation(double lat, double lng) {
        // A new random id is written on every call, before the two coordinates, each of which is a
        // separate unit.
        PropertyEntry lwid = new PropertyEntry(PropertyKey.STRING_LOCATION_LWID, UUID.randomUUID().toString(), 5, "com.igaworks.v2.core.SelveDexRm", true);
        controller.updateUnit(lwid);
        PropertyEntry latUnit = new PropertyEntry(PropertyKey.DOUBLE_LOCATION_LAT, lat, 5, "com.igaworks.v2.core.SelveDexRm", true);
        controller.updateUnit(latUnit);
        PropertyEntry lngUnit = new PropertyEntry(PropertyKey.DOUBLE_LOCATION_LNG, lng, 5, "com.igaworks.v2.core.SelveDexRm", true);
        controller.updateUnit(lngUnit);
    }

    public static void event(String eventName) {
        // Uses the "custom" category, unlike the "abx" events posted elsewhere in this class.
        Event event = new Event("custom", eventName, null, 0, 0);
        controller.postEvent(event);
    }

    public static void event(String eventName, JSONObject property) {
        Event event = new Event("custom", eventName, CommonUtils.getMapFromJSONObject(property), 0, 0);
        controller.postEvent(event);
    }

    // Switches the upload mode to the count check. The last call to either interval setter decides
    // the mode.
    public static void setCountInterval(int countInterval) {
        EventUploadInterval eventUploadInterval = EventUploadInterval.InstanceHolder.getInstance();
        eventUploadInterval.countThreshold = countInterval;
        // countThreshold is written before the mode changes. Any intervalMillis value set earlier
        // stays stored.
        eventUploadInterval.mode = EventUploadInterval.Mode.CUSTOM_TIME;
        AbxLog.v("set EventUploadCountInterval : ".concat(String.valueOf(countInterval)), true);
    }

    // Switches the upload mode to the timer, every timeInterval seconds, and the count value is
    // kept.
    public static void setTimeInterval(int timeInterval) {
        EventUploadInterval eventUploadInterval = EventUploadInterval.InstanceHolder.getInstance();
        // Seconds are converted to milliseconds in long arithmetic (1000L), so large inputs do not
        // overflow int. Example: 30 becomes 30000.
        eventUploadInterval.intervalMillis = timeInterval * 1000L;
        eventUploadInterval.mode = EventUploadInterval.Mode.TIME_PERIOD;
        AbxLog.v("set EventUploadTimeInterval : ".concat(String.valueOf(timeInterval)), true);
    }

    // The argument is ignored; the method only logs.
    public static void setAppScanEnable(final boolean appScan) {
        //blocked appScan : deprecated
        AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
    }

    // The three values are written in order. If a later write throws, the earlier ones stay stored
    // and the error is only logged.
    public static void setPushIconStyle(String smallIconres, String largeIconres, int color) {
        try {
            PropertyEntry iconResId = new PropertyEntry(PropertyKey.STRING_PUSH_DB_SMALL_ICON_NAME, smallIconres, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
            controller.updateUnit(iconResId);
            PropertyEntry largeIconResId = new PropertyEntry(PropertyKey.STRING_PUSH_DB_LARGE_ICON_NAME, largeIconres, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
            controller.updateUnit(largeIconResId);
            // -1 means "no color": nothing is written, and getARGB falls back to -1 when no color
            // was ever stored.
            if(color != -1) {
                // The int is widened to long with its sign kept, so a negative ARGB such as
                // 0xFFFF0000 comes back unchanged through the int cast in getARGB.
                PropertyEntry iconColor = new PropertyEntry(PropertyKey.LONG_PUSH_DB_ARGB, Long.valueOf(color), 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
                controller.updateUnit(iconColor);
            }
        }catch (Exception e){
            AbxLog.d("ERROR :: can't set push properties", true);
        }
    }

    // Both ints are stored as longs and cast back in getPriority and getVisibility.
    public static void setNotificationOption(int priority, int visibility) {
        try {
            PropertyEntry priorityEntry = new PropertyEntry(PropertyKey.LONG_PUSH_DB_PRIORITY, Long.valueOf(priority), 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
            controller.updateUnit(priorityEntry);
            PropertyEntry visibilityEntry = new PropertyEntry(PropertyKey.LONG_PUSH_DB_VISIBILITY, Long.valueOf(visibility), 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
            controller.updateUnit(visibilityEntry);
        }catch (Exception e){
            AbxLog.d("ERROR :: can't set push properties", true);
        }
    }

    public static void setNotificationChannelOption(int importance, int visibility) {
        try {
            PropertyEntry importanceEntry = new PropertyEntry(PropertyKey.LONG_PUSH_DB_IMPORTANCE, Long.valueOf(importance), 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
            controller.updateUnit(importanceEntry);
            // setNotificationOption writes the same visibility key, so whichever of the two
            // methods runs last sets the value.
            PropertyEntry visibilityEntry = new PropertyEntry(PropertyKey.LONG_PUSH_DB_VISIBILITY, Long.valueOf(visibility), 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
            controller.updateUnit(visibilityEntry);
        }catch (Exception e){
            AbxLog.d("ERROR :: can't set push properties", true);
        }
    }

    // Returns an empty string when the value is unset, while getLargeiconName returns null.
    // Callers must handle the two cases differently.
    public static String getSmallIconName() {
        String smallIconresult = controller.dataRegistry.getString(PropertyKey.STRING_PUSH_DB_SMALL_ICON_NAME, null);
        if(smallIconresult != null) return smallIconresult;
        AbxLog.d("ERROR :: can't get small_icon_value", true);
        return "";
    }

    public static String getLargeiconName() {
        String largeIconresult = controller.dataRegistry.getString(PropertyKey.STRING_PUSH_DB_LARGE_ICON_NAME, null);
        if(largeIconresult != null) return largeIconresult;
        AbxLog.d("ERROR :: can't get large_icon_value", true);
        return null;
    }

    public static int getARGB(){
        // The -1 default matches the no-color sentinel skipped by setPushIconStyle.
        return (int) controller.dataRegistry.getLong(PropertyKey.LONG_PUSH_DB_ARGB, -1);
    }

    public static int getPriority(){
        // Unset values read as 0 here and in the next two getters.
        return (int) controller.dataRegistry.getLong(PropertyKey.LONG_PUSH_DB_PRIORITY, 0);
    }

    public static int getVisibility(){
        return (int) controller.dataRegistry.getLong(PropertyKey.LONG_PUSH_DB_VISIBILITY, 0);
    }

    public static int getImportance(){
        return (int) controller.dataRegistry.getLong(PropertyKey.LONG_PUSH_DB_IMPORTANCE, 0);
    }

    // The two flags are stored as 1 or 0, and the four texts as they are.
    public static void setStackingNotificationOption(boolean useStacking, boolean useTitleForStacking, String contentTitle, String contentText, String bigContentTitle, String bigContentSummaryText) {
        try {
            // Flags are stored as 1 or 0, and the getters below treat only exactly 1 as true.
            controller.updateUnit(new PropertyEntry(PropertyKey.LONG_PUSH_DB_USE_STACKING, useStacking ? 1L : 0L, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.updateUnit(new PropertyEntry(PropertyKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING, useTitleForStacking ? 1L : 0L, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.updateUnit(new PropertyEntry(PropertyKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE, contentTitle, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.updateUnit(new PropertyEntry(PropertyKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT, contentText, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.updateUnit(new PropertyEntry(PropertyKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, bigContentTitle, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.updateUnit(new PropertyEntry(PropertyKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT, bigContentSummaryText, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        }catch (Exception e){
            AbxLog.d("ERROR :: can't set stacking option properties", true);
        }
    }

    public static boolean getUseStacking(){
        // An unset flag defaults to 0, which reads as false.
        return controller.dataRegistry.getLong(PropertyKey.LONG_PUSH_DB_USE_STACKING, 0) == 1;
    }

    public static boolean getUseTitleforStacking(){
        return controller.dataRegistry.getLong(PropertyKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING, 0) == 1;
    }

    public static String getStackingContentTitle(){
        return controller.dataRegistry.getString(PropertyKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE, null);
    }

    public static String getStackingContentText(){
        return controller.dataRegistry.getString(PropertyKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT, null);
    }

    public static String getStackingBigContentTitle(){
        return controller.dataRegistry.getString(PropertyKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, null);
    }

    public static String getStackingBigContentSummaryText(){
        return controller.dataRegistry.getString(PropertyKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT, null);
    }

    // Unlike the other push setters, these writes are not wrapped in a try block, so an exception
    // reaches the caller.
    public static void setNotificationChannel(final String channelName, final String channelDescription, final boolean enableLights, final boolean enableVibration) {
        controller.updateUnit(new PropertyEntry(PropertyKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME, channelName, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        controller.updateUnit(new PropertyEntry(PropertyKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION, channelDescription, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        controller.updateUnit(new PropertyEntry(PropertyKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT, enableLights ? 1L : 0L, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        controller.updateUnit(new PropertyEntry(PropertyKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE, enableVibration ? 1L : 0L, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
    }

    public static String getNotificationChannelName(){
        return controller.dataRegistry.getString(PropertyKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME, null);
    }

    public static String getNotificationChannelDescription(){
        return controller.dataRegistry.getString(PropertyKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION, null);
    }

    public static int getNotificationChannelLight(){
        // An unset value defaults to 1, so lights and vibration read as on until set otherwise.
        return (int) controller.dataRegistry.getLong(PropertyKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT, 1);
    }

    public static int getNotificationChannelVibrate(){
        return (int) controller.dataRegistry.getLong(PropertyKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE, 1);
    }

    // Once the SDK has started, an open_push event with PREFIX-typed attributes is posted at once.
    // Before that, the raw map is parked in PushEventHolder with its received flag set. A second
    // push before start replaces the parked data, so only the latest is kept.
    public static void pushEventTracking(JSONObject jsonObject) {

        if(SdkState.InstanceHolder.getInstance().started.get()) {
            Event abxEvent = new Event("abx", "open_push", CommonUtils.getMapFromJSONObject(CommonUtils.parseValueWithDataType(jsonObject, CommonUtils.FIX_TYPE.PREFIX)), 0, 0);
            controller.postEvent(abxEvent);
        } else {
            PushEventHolder.PushEventHolderSingleton.getInstance().received.getAndSet(true);
            PushEventHolder.PushEventHolderSingleton.getInstance().data = CommonUtils.getMapFromJSONObject(jsonObject);
        }
    }

    public static void runInBackGroundInOrder(Runnable runnable) {
        // The runnable is passed as the action argument, and the controller decides how each of
        // these two actions runs it.
        controller.execute(Controller.Action.RUN_IN_BACKGROUND_IN_ORDER, runnable);
    }

    public static void runInBackGroundWithoutOrder(Runnable runnable) {
        controller.execute(Controller.Action.RUN_IN_BACKGROUND_WITHOUT_ORDER, runnable);
    }

    public static void setStopPopUpFlag(boolean stop) {
        // Stored as 1 or 0. getStopPopUpFlag reads an unset flag as -1, which also counts as
        // false.
        if(stop){
            PropertyEntry propertyEntry = new PropertyEntry(PropertyKey.LONG_POP_UP_STOP_FLAG,  1L, 5, "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO", true);
            controller.updateUnit(propertyEntry);
        }else{
            PropertyEntry propertyEntry = new PropertyEntry(PropertyKey.LONG_POP_UP_STOP_FLAG,  0L, 5, "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO", true);
            controller.updateUnit(propertyEntry);
        }
    }

    public static boolean getStopPopUpFlag(){
        return controller.dataRegistry.getLong(PropertyKey.LONG_POP_UP_STOP_FLAG, -1) == 1;
    }

    public static boolean getPushEnable(){
        return controller.dataRegistry.getBoolean(PropertyKey.BOOLEAN_IS_PUSH_ENABLE);
    }

    public static boolean getOsPushEnable(){
        return controller.dataRegistry.getBoolean(PropertyKey.BOOLEAN_IS_PUSH_ENABLE_OS);
    }

    public static void updatePushEnable(boolean isEnable) {
        // The in-memory flag is updated immediately, then stored, and a set_push event is posted.
        // updateOsPushEnable does not change SdkState.
        SdkState.InstanceHolder.getInstance().pushEnable.getAndSet(isEnable);
        PropertyEntry propertyEntry = new PropertyEntry(PropertyKey.BOOLEAN_IS_PUSH_ENABLE,  isEnable, 5, "com.igaworks.v2.core.push.PushController", true);
        controller.updateUnit(propertyEntry);
        Event abxEvent = new Event("abx", "set_push", null, 0, 0);
        controller.postEvent(abxEvent);
    }

    // Like the other setters, this goes through controller.updateUnit, which also tells the OS push
    // observers.
    public static void updateOsPushEnable(boolean isEnable) {
        PropertyEntry propertyEntry = new PropertyEntry(PropertyKey.BOOLEAN_IS_PUSH_ENABLE_OS, isEnable, 5, "com.igaworks.v2.core.push.PushController", true);
        controller.updateUnit(propertyEntry);
        Event abxEvent = new Event("abx", "set_push", null, 0, 0);
        controller.postEvent(abxEvent);
        AbxLog.d("CoreWrapper.updateOsPushEnable is called", true);
    }

    public static void setRegistrationID(String registrationID) {
        PropertyEntry propertyEntry = new PropertyEntry(PropertyKey.STRING_REGISTRATION_ID, registrationID, 5, "com.igaworks.v2.core.push.PushController", true);
        controller.updateUnit(propertyEntry);
        Event abxEvent = new Event("abx", "set_push", null, 0, 0);
        // Changing the registration id also posts the same set_push event as the two enable
        // setters.
        controller.postEvent(abxEvent);
    }

    public static String getRegistrationID() {
        return controller.dataRegistry.getString(PropertyKey.STRING_REGISTRATION_ID, null);
    }

    // The seen ids are kept as one JSON array string. Returns true when notificationId is already
    // in it. Otherwise the id is appended and the array stored again, and false is returned.
    // Example: stored "[5,7]" with id 7 gives true and no write; with id 9 it stores "[5,7,9]" and
    // gives false.
    public static boolean checkDuplicatedNotification(int notificationId) {
        JSONArray abx_notification_ids = new JSONArray();
        String abx_notification_id = controller.dataRegistry.getString(PropertyKey.STRING_ABX_NOTIFICATION_ID, null);
        if(!CommonUtils.isNullOrEmpty(abx_notification_id)) {
            try {
                abx_notification_ids = new JSONArray(abx_notification_id);
                for (int i = 0; i < abx_notification_ids.length(); i++) {
                    int val = abx_notification_ids.getInt(i);
                    // Stored zeros are skipped, so an id of 0 is never reported as a duplicate and
                    // is appended again on every call.
                    if(val != 0) {
                        if (val == notificationId) {
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
                AbxLog.d("Invalid json array", true);
                e.printStackTrace();
                return false;
            }
        }
        abx_notification_ids.put(notificationId);
        PropertyEntry propertyEntry = new PropertyEntry(PropertyKey.STRING_ABX_NOTIFICATION_ID, abx_notification_ids.toString(), 5, "com.igaworks.v2.core.push.PushController", true);
        controller.updateUnit(propertyEntry);
        return false;
    }

    public static void setDevState(Context context){
        DevState.update(DeviceUtils.getDevState(context));
    }

    public static int getPropertyMaxSize(){
        // This is the same cap that buildUserProperties and buildCiProperties enforce.
        return Config.MAX_PROPERTY_KEYS;
    }

    // Removes abx_tid and abx_tracker_id from the decoded string form of uri and returns the rest.
    // decodedUri is used only to look up parameter values. Turning '#' into %23 keeps any fragment
    // text inside the query for those lookups.
    public static Uri getDeeplinkUriExceptSelvedexParameter(Uri uri) {
        DataRegistry dataRegistry = controller.dataRegistry;

        //replace escaped characters (ex.%20)
        Uri decodedUri = Uri.parse(Uri.decode(uri.toString()));

        //replace fragment character(#)
        if (decodedUri.toString().indexOf('#') != -1)
            decodedUri = Uri.parse(decodedUri.toString().replaceAll("\\#", "%23"));

        //result URI, built from the original uri
        String result_uri = Uri.decode(uri.toString());
        String concat_string = "";
        String tmp = "";

        // For a URI that is not hierarchical, both removals are skipped and the decoded string is
        // returned as it is.
        if(decodedUri != null && decodedUri.isHierarchical()){
            if(decodedUri.getQueryParameter("abx_tid") != null){
                tmp = "abx_tid=" + decodedUri.getQueryParameter("abx_tid");
                concat_string = decodedUri.getQuery().length() == tmp.length() ? "?".concat(tmp) : (result_uri != null && (result_uri.length() - tmp.length() == result_uri.indexOf(tmp))) ? "&".concat(tmp) : tmp + "&";
                // Pattern.quote makes any regex characters in the value match literally, and only
                // the first occurrence is removed.
                result_uri = CommonUtils.isNullOrEmpty(result_uri) ? result_uri : result_uri.replaceFirst(Pattern.quote(concat_string), "");
            }else{
                AbxLog.d("abx_tid doesn't exist", true);
            }

            if(decodedUri.getQueryParameter("abx_tracker_id") != null){
                tmp = "abx_tracker_id=" + decodedUri.getQueryParameter("abx_tracker_id");
                // Same three-way choice as for abx_tid, applied to the string already stripped of
                // abx_tid, so the parameter may now be the whole query.
                concat_string = result_uri.endsWith("?".concat(tmp)) ? "?".concat(tmp) : (result_uri != null && (result_uri.length() - tmp.length() == result_uri.indexOf(tmp))) ? "&".concat(tmp) : tmp + "&";
                result_uri = CommonUtils.isNullOrEmpty(result_uri) ? result_uri : result_uri.replaceFirst(Pattern.quote(concat_string), "");
            }else{
                AbxLog.d("abx_tracker_id doesn't exist", true);
            }

            String appKey = dataRegistry.getString(PropertyKey.STRING_APPKEY, null);
            // This check only logs. It never changes the returned URI.
            if(decodedUri.getQueryParameter("abx_tid") == null && decodedUri.getQueryParameter("abx_tracker_id") == null &&
                    !decodedUri.toString().toLowerCase().startsWith("https://" + appKey.toLowerCase() + ".live.deeplink.example") &&
                    !decodedUri.toString().toLowerCase().startsWith("https://" + appKey.toLowerCase() + ".qa.deeplink.example")) {
                AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
            }

        }
        return Uri.parse(result_uri);
    }

    public static void addObserverToDeferredDeeplinkPostingObservable(IObserver<String> observer) {
        DeferredDeeplinkPostingObservable deferredDeeplinkPostingObservable = DeferredDeeplinkPostingObservable.Holder.getInstance();
        // Observers are added to shared singleton lists, so they must be registered before the
        // corresponding posting happens in order to be notified.
        deferredDeeplinkPostingObservable.observers.add(observer);
    }

    public static void addObserverToDeeplinkPostingObservable(IObserver<String> observer) {
        DeeplinkPostingObservable deeplinkPostingObservable = DeeplinkPostingObservable.Holder.getInstance();
        deeplinkPostingObservable.observers.add(observer);
    }

    public static void addObserverToOsPushEnableObservable(IObserver<Boolean> observer) {
        OsPushEnableObservable osPushEnableObservable = OsPushEnableObservable.OsPushEnableHolder.getInstance();
        osPushEnableObservable.observers.add(observer);
    }

    public static boolean isGdprForgetMe() {
        // This method and the four below read SdkState only. They do not touch controller, so they
        // also work before startController.
        return SdkState.InstanceHolder.getInstance().gdprForgetMe.get();
    }

    public static boolean isGdprForgetMeSync() {
        return SdkState.InstanceHolder.getInstance().gdprForgetMeSync.get();
    }

    public static boolean isSelvedexPause() {
        return SdkState.InstanceHolder.getInstance().paused.get();
    }

    public static boolean isSdkInitialized() {
        return SdkState.InstanceHolder.getInstance().initialized.get();
    }

    public static boolean inForeground() {
        return SdkState.InstanceHolder.getInstance().foreground.get();
    }

}
