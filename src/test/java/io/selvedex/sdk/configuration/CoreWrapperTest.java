/*
 * Tests CoreWrapper, the SDK's static entry point, against the local server set up by SdkTestBase.
 * Most tests initialize, make SDK calls, then call onPause and await, which is why their expected
 * upload lists end with end_session. They check event order and the IDs linking events, attribute
 * typing, the rules for user property keys and their size limit, stored push options, deeplink
 * handling, and the ordered and unordered background runners.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.SdkTestBase;
import io.selvedex.sdk.component.SdkLogger;
import io.selvedex.sdk.core.SdkState;
import io.selvedex.sdk.core.property.PropertyKey;
import io.selvedex.sdk.core.repository.local.LocalStore;
import io.selvedex.sdk.repository.DataRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CoreWrapperTest extends SdkTestBase {

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    private Map<String, Object> properties() {
        // Values in this map are type-prefixed strings, for example long:3.
        return CoreWrapper.getCurrentUserPropertyModel().properties;
    }

    @Test
    public void startSendsFirstOpenAtEndOfSession() throws Exception {
        assertFalse(CoreWrapper.isFirstOpenTriggered());
        initialize();
        assertTrue(CoreWrapper.isSdkInitialized());
        assertTrue(CoreWrapper.isFirstOpenTriggered());
        // After initialize, first open is marked as triggered but nothing has been uploaded yet;
        // the upload follows the pause.
        assertTrue(server.events.isEmpty());

        CoreWrapper.onResume(Robolectric.buildActivity(Activity.class).get());
        assertTrue(CoreWrapper.inForeground());
        CoreWrapper.onPause();
        assertFalse(CoreWrapper.inForeground());
        await();
        assertTrue(CoreWrapper.isSelvedexPause());
        assertEquals(Arrays.asList("first_open", "start_session", "end_session"), uploaded());
        JSONObject firstOpen = uploaded("first_open");
        // first_open repeats its own event_id as first_open_id. start_session's event_id doubles
        // as its session_id, and end_session points back to it through prev_id.
        assertEquals(firstOpen.getString("event_id"), firstOpen.getString("first_open_id"));
        assertEquals(uploaded("start_session").getString("session_id"), uploaded("start_session").getString("event_id"));
        assertEquals(uploaded("end_session").getString("prev_id"), uploaded("start_session").getString("event_id"));
    }

    @Test
    public void eventsReachServerWithTypedAttributes() throws Exception {
        initialize();
        CoreWrapper.event("stage_clear", json("{\"stage\":3,\"boss\":true}"));
        CoreWrapper.postAbxEvent("purchase", json("{\"price\":1.99,\"item\":\"gem\"}"));
        CoreWrapper.postSameAbxEvent("inventory", Arrays.asList(json("{\"a\":1}"), json("{\"b\":2}")));
        // Waiting here queues the earlier events before the location is set. That is why
        // stage_clear has no location while "moved" carries lng 127.0.
        await();
        CoreWrapper.setLocation(37.5, 127.0);
        CoreWrapper.event("moved");
        CoreWrapper.onPause();
        await();

        JSONObject custom = uploaded("stage_clear");
        assertEquals("custom", custom.getString("group"));
        // Uploaded attributes keep JSON numbers and booleans as 3 and true, unlike stored user
        // properties.
        assertEquals(3, custom.getJSONObject("attributes").get("stage"));
        assertEquals(Boolean.TRUE, custom.getJSONObject("attributes").get("boss"));
        assertEquals("gem", uploaded("purchase").getJSONObject("attributes").get("item"));
        assertEquals("abx", uploaded("purchase").getString("group"));
        assertFalse(custom.has("location"));
        assertEquals(127.0, uploaded("moved").getJSONObject("location").getDouble("lng"), 0);

        // postSameAbxEvent with two objects yields two events that share one event_id and are
        // numbered long:1 and long:2 under abx:page.
        List<JSONObject> pages = new ArrayList<>();
        for (JSONObject e : server.events) {
            if ("inventory".equals(e.getString("event_name"))) {
                pages.add(e);
            }
        }
        assertEquals(2, pages.size());
        assertEquals(pages.get(0).getString("event_id"), pages.get(1).getString("event_id"));
        assertEquals("long:1", pages.get(0).getJSONObject("attributes").get("abx:page"));
        assertEquals("long:2", pages.get(1).getJSONObject("attributes").get("abx:page"));
    }

    @Test
    public void userPropertiesFollowTheRules() throws Exception {
        initialize();
        // Of four keys, level is kept and nick-name is stored as nick_name. The key with an
        // upper-case letter and the 53-character key are dropped, leaving two.
        CoreWrapper.saveUserPropertyWithoutEvent(json("{\"level\":3,\"nick-name\":\"kim\",\"Upper\":1,\"x"
                + "0123456789012345678901234567890123456789012345678901\":1}"));
        await();
        assertEquals("long:3", properties().get("level"));
        assertEquals("string:kim", properties().get("nick_name"));
        assertEquals(2, properties().size());
        String snapshot = snapshotId();
        // Saving an unchanged value leaves the snapshot id as it was, while the new saveCi value
        // changes it.
        CoreWrapper.saveUserPropertyWithoutEvent(json("{\"level\":3}"));
        await();
        assertEquals(snapshot, snapshotId());
        CoreWrapper.saveCi(json("{\"vip\":true}"));
        await();
        // A saveCi key is stored with abxwalterci_ in front of it.
        assertEquals("boolean:true", properties().get("abxwalterci_vip"));
        assertNotEquals(snapshot, snapshotId());

        JSONObject many = new JSONObject();
        // The 120 properties exceed the limit, so the map is capped at getPropertyMaxSize entries.
        for (int i = 0; i < 120; i++) {
            many.put("p" + i, i);
        }
        CoreWrapper.saveUserProperty(many);
        await();
        assertEquals(CoreWrapper.getPropertyMaxSize(), properties().size());
        CoreWrapper.clearUserProperties();
        CoreWrapper.onPause();
        await();
        assertTrue(properties().isEmpty());
        assertEquals(Arrays.asList("first_open", "set_user_property", "set_user_property", "end_session"), uploaded());
    }

    private String snapshotId() {
        // Reads from a fresh registry over the local store, so only what has been persisted
        // counts.
        return new DataRegistry(new LocalStore(app), new SdkLogger()).getString(PropertyKey.STRING_USER_SNAPSHOT_ID, null);
    }

    @Test
    public void pushSettingsAreStored() {
        // Defaults before any setter: an empty small icon name, a null large icon, ARGB -1,
        // channel light 1, and the popup flag off.
        assertEquals("", CoreWrapper.getSmallIconName());
        assertNull(CoreWrapper.getLargeiconName());
        assertEquals(-1, CoreWrapper.getARGB());
        assertEquals(1, CoreWrapper.getNotificationChannelLight());
        assertFalse(CoreWrapper.getStopPopUpFlag());

        CoreWrapper.setPushIconStyle("ic_small", "ic_large", 0xFF112233);
        CoreWrapper.setNotificationOption(1, 0);
        // Read back below, this call gives importance 4 and visibility -1, while
        // setNotificationOption gives priority 1.
        CoreWrapper.setNotificationChannelOption(4, -1);
        CoreWrapper.setStackingNotificationOption(true, false, "title", "text", "big title", "summary");
        // The false and true flags here read back as channel light 0 and vibrate 1.
        CoreWrapper.setNotificationChannel("News", "Game news", false, true);
        CoreWrapper.setStopPopUpFlag(true);
        assertEquals("ic_small", CoreWrapper.getSmallIconName());
        assertEquals("ic_large", CoreWrapper.getLargeiconName());
        assertEquals(0xFF112233, CoreWrapper.getARGB());
        assertEquals(1, CoreWrapper.getPriority());
        assertEquals(-1, CoreWrapper.getVisibility());
        assertEquals(4, CoreWrapper.getImportance());
        assertTrue(CoreWrapper.getUseStacking());
        assertFalse(CoreWrapper.getUseTitleforStacking());
        assertEquals(Arrays.asList("title", "text", "big title", "summary"), Arrays.asList(CoreWrapper.getStackingContentTitle(),
                CoreWrapper.getStackingContentText(), CoreWrapper.getStackingBigContentTitle(), CoreWrapper.getStackingBigContentSummaryText()));
        assertEquals("News", CoreWrapper.getNotificationChannelName());
        assertEquals("Game news", CoreWrapper.getNotificationChannelDescription());
        assertEquals(0, CoreWrapper.getNotificationChannelLight());
        assertEquals(1, CoreWrapper.getNotificationChannelVibrate());
        assertTrue(CoreWrapper.getStopPopUpFlag());
        assertFalse(CoreWrapper.checkDuplicatedNotification(42));
        // The first check for id 42 is false and the second true, so the id is remembered after
        // one check.
        assertTrue(CoreWrapper.checkDuplicatedNotification(42));
    }

    @Test
    public void pushOpenedBeforeStartIsPostedAtStart() throws Exception {
        // With started false, the spring push is posted only once initialize runs, landing after
        // first_open and before the summer push.
        SdkState.InstanceHolder.getInstance().started.set(false);
        CoreWrapper.pushEventTracking(json("{\"campaign\":\"spring\"}"));
        initialize();
        CoreWrapper.pushEventTracking(json("{\"campaign\":\"summer\"}"));
        CoreWrapper.onPause();
        await();
        assertEquals(Arrays.asList("first_open", "open_push", "open_push", "end_session"), uploaded());
        assertEquals("string:spring", server.events.get(1).getJSONObject("attributes").get("campaign"));
        assertEquals("string:summer", server.events.get(2).getJSONObject("attributes").get("campaign"));
    }

    @Test
    public void deeplinkTellsObserversAfterFirstOpen() throws Exception {
        List<String> links = new ArrayList<>();
        CoreWrapper.addObserverToDeeplinkPostingObservable(links::add);
        Activity activity = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("game://open/shop?item=7&abx_tid=abc&abx_tracker_id=t1"))).get();
        // Before initialize, a deeplink reaches no observer.
        CoreWrapper.deeplink(activity);
        await();
        assertTrue(links.isEmpty());

        initialize();
        CoreWrapper.deeplink(activity);
        CoreWrapper.onPause();
        await();
        // Observers get the link without the abx_tid and abx_tracker_id parameters. end_session's
        // deeplink_id carries the deeplink_open event's id.
        assertEquals(Arrays.asList("game://open/shop?item=7"), links);
        JSONObject opened = uploaded("deeplink_open");
        assertEquals(opened.getString("event_id"), uploaded("end_session").getString("deeplink_id"));
    }

    @Test
    public void deeplinkParametersAreRemoved() throws Exception {
        initialize();
        assertEquals("https://a.example/p?x=1", CoreWrapper.getDeeplinkUriExceptSelvedexParameter(
                Uri.parse("https://a.example/p?x=1&abx_tid=9")).toString());
        // The fragment is dropped along with the parameter.
        assertEquals("https://a.example/p?x=1", CoreWrapper.getDeeplinkUriExceptSelvedexParameter(
                Uri.parse("https://a.example/p?x=1&abx_tid=9#top")).toString());
        // When only those two parameters were present, the "?" goes as well.
        assertEquals("https://a.example/p", CoreWrapper.getDeeplinkUriExceptSelvedexParameter(
                Uri.parse("https://a.example/p?abx_tid=9&abx_tracker_id=t1")).toString());
    }

    @Test
    public void osPushObserversAndRunners() throws Exception {
        List<Boolean> told = new ArrayList<>();
        CoreWrapper.addObserverToOsPushEnableObservable(told::add);
        CoreWrapper.updateOsPushEnable(true);
        assertTrue(CoreWrapper.getOsPushEnable());
        // The observer is told before updateOsPushEnable returns, with no await in between.
        assertEquals(Arrays.asList(true), told);

        // A thread-safe list, because background threads append to it.
        List<String> order = new java.util.concurrent.CopyOnWriteArrayList<>();
        java.util.concurrent.CountDownLatch apart = new java.util.concurrent.CountDownLatch(1);
        CoreWrapper.runInBackGroundInOrder(() -> order.add("first"));
        CoreWrapper.runInBackGroundInOrder(() -> order.add("second"));
        // The unordered runner has its own latch, because await only waits on the ordered queue.
        CoreWrapper.runInBackGroundWithoutOrder(apart::countDown);
        await();
        assertTrue(apart.await(5, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(Arrays.asList("first", "second"), order);

        CoreWrapper.stopController();
        CoreWrapper.runInBackGroundWithoutOrder(() -> { });
        // Once the controller is stopped, a late ordered task may be rejected with this exception
        // or simply never run; either way "late" must not be added.
        try {
            CoreWrapper.runInBackGroundInOrder(() -> order.add("late"));
        } catch (java.util.concurrent.RejectedExecutionException expected) {
        }
        assertEquals(2, order.size());
    }
}
