/*
 * Exercises the push controller on Robolectric: token and push-flag changes becoming set_push
 * uploads, the channel and style taken from stored settings, stacking shown pushes into one
 * summary notification, and touch dispatch to listeners. The controller comes from getInstance, so
 * each test sets the options it relies on before push.initialize or the shows.
 */
package abx.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.igaworks.v2.core.AdBrixRm;
import com.igaworks.v2.core.push.notification.PushNotificationSetup;
import com.meldelia.sdk.MyFirebaseMessagingService;

import io.selvedex.sdk.SdkTestBase;
import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushControllerTest extends SdkTestBase {
    private final PushController push = PushController.getInstance();

    @Test
    public void tokenAndFlagsAreWrittenOnlyOnChange() throws Exception {
        initialize();
        MyFirebaseMessagingService firebase = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        firebase.onNewToken("token-1");
        // An equal but distinct String object, so the token is compared by value and this call
        // counts as no change.
        firebase.onNewToken(new String("token-1"));
        assertEquals("token-1", CoreWrapper.getRegistrationID());
        push.setPushEnable(false);
        push.setPushEnable(true);
        // A repeat of the current value; like the second setOsPushEnable, it is expected to add no
        // upload.
        push.setPushEnable(true);
        push.setOsPushEnable(true);
        push.setOsPushEnable(true);
        assertTrue(push.isPushEnable());
        assertTrue(push.isOsPushEnable());
        // Pausing ends the session, and the uploads are read only after await(), so end_session
        // comes last in the list.
        CoreWrapper.onPause();
        await();
        // Three set_push events sit between first_open and end_session, fewer than the seven
        // change calls above, which is how the test sees repeats dropped.
        assertEquals(Arrays.asList("first_open", "set_push", "set_push", "set_push", "end_session"), uploaded());
    }

    @Test
    public void notificationsUseTheStoredChannelAndStyle() throws Exception {
        // Channel settings are stored before push.initialize, and the channel read afterwards
        // reflects them; the two booleans show up as lights on and vibration off.
        CoreWrapper.setNotificationChannel("News", "Game news", true, false);
        CoreWrapper.setNotificationChannelOption(4, Notification.VISIBILITY_PUBLIC);
        // An icon name that resolves to nothing; the shown notification is expected to use the
        // app's own icon while keeping this colour.
        CoreWrapper.setPushIconStyle("no_such_icon", null, 0xFF336699);
        push.initialize(app);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        NotificationChannel channel = nm.getNotificationChannel(PushNotificationSetup.CHANNEL_ID);
        assertEquals("News", channel.getName());
        assertEquals("Game news", channel.getDescription());
        assertEquals(4, channel.getImportance());
        assertTrue(channel.shouldShowLights());
        assertFalse(channel.shouldVibrate());

        AdBrixRm.BigTextPushProperties text = new AdBrixRm.BigTextPushProperties();
        text.setEventId(7);
        text.setTitle("Event");
        text.setContentText("A new boss");
        text.setBigContentText("A new boss is waiting in the tower.");
        push.showBigTextPush(app, text, true);
        AdBrixRm.BigPicturePushProperties picture = new AdBrixRm.BigPicturePushProperties();
        picture.setEventId(8);
        picture.setTitle("Sale");
        push.showBigPicturePush(app, picture, true);

        Notification shown = shadowOf(nm).getNotification(7);
        assertEquals(PushNotificationSetup.CHANNEL_ID, shown.getChannelId());
        assertEquals("Event", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new boss is waiting in the tower.", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(0xFF336699, shown.color);
        assertEquals(Notification.VISIBILITY_PUBLIC, shown.visibility);
        assertEquals(app.getApplicationInfo().icon, shown.getSmallIcon().getResId());
        assertEquals("Sale", shadowOf(nm).getNotification(8).extras.getString(Notification.EXTRA_TITLE));
        // Both pushes stay active, one per event id.
        assertEquals(2, nm.getActiveNotifications().length);
        // The stored event keeps the short content text, not the big text.
        assertEquals("A new boss", store().getAllEvents().getJSONObject(0).getString("content"));
        push.cancelNotification(app, 7);
        assertNull(shadowOf(nm).getNotification(7));
        // Cancelling event 7 removes its notification and its stored event, leaving only the
        // picture push's event.
        assertEquals(1, store().getAllEvents().length());
    }

    private static PushEventDatabase store() {
        return PushEventDatabase.getInstance(PushEventDatabase.DEFAULT_INSTANCE);
    }

    private void show(int eventId, String title, String content) {
        AdBrixRm.BigTextPushProperties properties = new AdBrixRm.BigTextPushProperties();
        properties.setEventId(eventId);
        properties.setTitle(title);
        properties.setContentText(content);
        push.showBigTextPush(app, properties, true);
    }

    /** The summary's lines, or null when there is no summary. */
    private List<String> summaryLines() {
        // The summary is looked up by its tag with id 0, apart from the per-event ids.
        Notification summary = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("selvedex_push_summary", 0);
        if (summary == null) {
            return null;
        }
        // These four texts are the last four arguments of setStackingNotificationOption, in order:
        // title, text, big title and summary text.
        assertEquals("2 events", summary.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to see", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Events", summary.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("Leyou", summary.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        List<String> lines = new ArrayList<>();
        for (CharSequence line : summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
            lines.add(line.toString());
        }
        return lines;
    }

    @Test
    public void stackedPushesAreListedInOneSummary() throws Exception {
        // The second flag picks what each summary line shows: true lists titles, and once it is
        // set to false the rebuilt summary lists content text instead.
        CoreWrapper.setStackingNotificationOption(true, true, "2 events", "Tap to see", "Events", "Leyou");
        push.initialize(app);
        show(1, "Boss", "A new boss");
        show(2, "Sale", "Half price");
        assertEquals(Arrays.asList("Boss", "Sale"), summaryLines());
        CoreWrapper.setStackingNotificationOption(true, false, "2 events", "Tap to see", "Events", "Leyou");
        push.cancelNotification(app, 1);
        // A single remaining push still keeps a summary, with one line.
        assertEquals(Arrays.asList("Half price"), summaryLines());
        push.cancelNotification(app, 2);
        // Cancelling the last push removes the summary.
        assertNull(summaryLines());
    }

    @Test
    public void touchReachesTheListener() {
        push.setOnTouchLocalPushListener(null);
        // With no listener a touch is dropped without error, and it is not replayed when a
        // listener is set later.
        push.dispatchLocalPushTouch("ignored");
        List<String> touched = new ArrayList<>();
        push.setOnTouchLocalPushListener(touched::add);
        push.setOnTouchRemotePushListener(param -> touched.add("remote " + param));
        push.dispatchLocalPushTouch("stage=3");
        push.dispatchRemotePushTouch("sale");
        // The local parameter reaches its listener unchanged; the "remote " prefix comes from the
        // test's own lambda.
        assertEquals(Arrays.asList("stage=3", "remote sale"), touched);
    }
}
