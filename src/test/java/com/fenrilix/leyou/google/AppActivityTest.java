/*
 * Launches the game activity under Robolectric and checks what starting, pausing and a push tap
 * reach: SDK uploads, the push channel, the downloader service, Lua callbacks and the touch
 * listener.
 */
package com.fenrilix.leyou.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.Looper;

import com.igaworks.v2.core.AdBrixRm;
import com.igaworks.v2.core.push.notification.PushNotificationSetup;
import com.meldelia.sdk.MyFirebaseMessagingService;
import com.meldelia.sdk.ObbDownloaderService;

import abx.push.PushController;
import io.selvedex.sdk.SdkTestBase;
import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppActivityTest extends SdkTestBase {

    @Before
    public void bindDownloader() {
        // Gives bindService a live binder for the expansion downloader's component, so a bind to
        // it gets a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObbDownloaderService.class),
                Robolectric.buildService(ObbDownloaderService.class).create().get().onBind(null));
    }

    @Test
    public void launchStartsEverything() throws Exception {
        ActivityController<AppActivity> activity = Robolectric.buildActivity(AppActivity.class).setup();
        // Idling the main looper runs work posted during setup before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.pause();
        await();
        assertTrue(CoreWrapper.isSdkInitialized());
        // A fresh install's run: first_open, then the session that the launch started and the
        // pause ended.
        assertEquals(Arrays.asList("first_open", "start_session", "end_session"), uploaded());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(PushNotificationSetup.CHANNEL_ID));
        assertEquals(ObbDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Cocos2dxLuaJavaBridge.received.clear();
        AppActivity.sAdMobModule.watchAdmob(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Handle 3 receives two messages, state "true" first and then "close".
        assertEquals(Arrays.asList("{\"state\":\"true\"}", "{\"state\":\"close\"}"), Cocos2dxLuaJavaBridge.received.get(3));

        List<String> touched = new ArrayList<>();
        PushController.getInstance().setOnTouchLocalPushListener(touched::add);
        AdBrixRm.BigTextPushProperties push = new AdBrixRm.BigTextPushProperties();
        push.setEventId(5);
        push.setTitle("Event");
        push.setDeeplinkParam("stage=3");
        PushController.getInstance().showBigTextPush(app, push, true);
        Notification shown = shadowOf(nm).getNotification(5);
        // The notification's tap intent is delivered to the activity as a new intent, which is
        // expected to pass the deeplink parameter to the local touch listener.
        activity.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals(Arrays.asList("stage=3"), touched);
    }

    @Test
    public void tokenRefreshedBeforeTheGameOpensIsKept() throws Exception {
        // The token arrives before any activity exists; it is kept and still reported as set_push
        // once the game launches and pauses.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("t1");
        assertEquals("t1", CoreWrapper.getRegistrationID());
        Robolectric.buildActivity(AppActivity.class).setup().pause();
        await();
        assertTrue(uploaded().contains("set_push"));
    }
}
