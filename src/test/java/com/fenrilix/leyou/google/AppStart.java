package com.fenrilix.leyou.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.meldelia.devices.DevicesUtils;
import com.meldelia.sdk.ObbDownloaderService;

import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servers.SdkServer;

/**
 * The start example, not a test: run with `mvn -B test -Dtest=AppStart`. It launches the game's
 * activity as Android would, with the SDK pointed at its server replacement on this machine, plays
 * Lua's part for one device query, pauses the game and prints what arrived where.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        SdkServer server = new SdkServer();
        Application app = RuntimeEnvironment.getApplication();
        // Written before the activity starts, since DeviceUtils.getDevState reads this key to find
        // the server.
        app.getSharedPreferences("selvedex_settings", Context.MODE_PRIVATE).edit().putString("server_url", server.url()).commit();
        // The host's part: it binds the expansion downloader's service for the app.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObbDownloaderService.class),
                Robolectric.buildService(ObbDownloaderService.class).create().get().onBind(null));

        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== started " + game.get().getClass().getName());

        // Lua's part: it asks for the device model with callback handle 1.
        DevicesUtils.getDeviceModel(1);
        // The answer is posted to the main thread; idling delivers it to Lua.
        shadowOf(Looper.getMainLooper()).idle();

        game.pause();
        CountDownLatch sdkDone = new CountDownLatch(1);
        // Queued after the work the pause started, so the latch opens once the uploads have run.
        // After 10 seconds it stops waiting and prints whatever arrived.
        CoreWrapper.runInBackGroundInOrder(sdkDone::countDown);
        sdkDone.await(10, TimeUnit.SECONDS);

        System.out.println("== the SDK's server received " + server.events.size() + " events:");
        for (JSONObject event : server.events) {
            System.out.println("   " + event.getString("event_name") + " (" + event.getString("category") + ") at " + event.getString("event_datetime"));
        }
        System.out.println("== Lua received: " + Cocos2dxLuaJavaBridge.received);
        // Stopped last, after everything received has been printed.
        server.stop();
    }
}
