/*
 * Checks the states AdMobModule sends to Lua through Cocos2dxLuaJavaBridge. The bridge's received
 * map holds the JSON strings sent to each callback handle, and its released list records the
 * handles that were freed. Whether the preloaded ad has arrived is controlled by how far the main
 * looper runs before watchAdmob is called.
 */
package com.meldelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdMobModuleTest {
    private Cocos2dxActivity activity;
    private final AdMobModule module = new AdMobModule();

    @Before
    public void setUp() {
        // The bridge records are static, so they are cleared to keep an earlier test's messages
        // out.
        Cocos2dxLuaJavaBridge.received.clear();
        Cocos2dxLuaJavaBridge.released.clear();
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
    }

    @Test
    public void preloadedAdIsShownAndRewarded() {
        module.initSDK(activity);
        // Idling runs initialization and the preload to completion before the ad is requested.
        shadowOf(Looper.getMainLooper()).idle();
        module.watchAdmob(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("{\"state\":\"true\"}", "{\"state\":\"close\"}"),
                Cocos2dxLuaJavaBridge.received.get(5));
        // Handle 5 must still be registered after the close message.
        assertFalse(Cocos2dxLuaJavaBridge.released.contains(5));
    }

    @Test
    public void pendingPreloadAnswersLoading() {
        module.initSDK(activity);
        // Initialization completes and starts the preload, which has not arrived yet.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Requested while the preload is still pending, handle 6 gets only the loading state.
        module.watchAdmob(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("{\"state\":\"loading\"}"), Cocos2dxLuaJavaBridge.received.get(6));
    }
}
