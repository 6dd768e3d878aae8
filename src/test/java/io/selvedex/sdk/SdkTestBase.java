/*
 * Sets up each SDK test. Before each test it clears PushEventDatabase instances, starts a local
 * SdkServer, resets the upload interval, stores the server URL in the SDK settings and calls
 * CoreWrapper.setDevState. After each test it stops the controller and then the server. Subclasses
 * call initialize to start the SDK and await to let queued work finish, then read server.events
 * through the uploaded helpers.
 */
package io.selvedex.sdk;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import abx.push.PushEventDatabase;
import io.selvedex.sdk.component.EventUploadInterval;
import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.SdkServer;

/**
 * Points the SDK, which the app's Application has started, at its server replacement on this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String APP_KEY = "testappkey";
    protected Application app;
    protected SdkServer server;

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PushEventDatabase.instances.clear();
        server = new SdkServer();
        // The interval is a shared singleton that tests change with setCountInterval or
        // setTimeInterval, so it is reset here to keep one test's mode out of the next.
        EventUploadInterval interval = EventUploadInterval.InstanceHolder.getInstance();
        interval.mode = EventUploadInterval.Mode.NONE;
        interval.timer = null;
        // commit writes synchronously, so the URL is stored before setDevState runs.
        app.getSharedPreferences("selvedex_settings", Context.MODE_PRIVATE).edit().putString("server_url", server.url()).commit();
        CoreWrapper.setDevState(app);
    }

    @After
    public void stopSdk() throws Exception {
        CoreWrapper.stopController();
        server.stop();
    }

    protected void initialize() throws Exception {
        // Starting the SDK queues work in the background; awaiting here lets tests assume
        // initialization is done.
        CoreWrapper.initialize(app, APP_KEY, "secret");
        await();
    }

    /** Waits until the SDK has done all that was asked of it so far. */
    protected static void await() throws Exception {
        // Queues a countdown behind everything already on the ordered background queue, so its
        // firing means that earlier work has run. It fails after 10 seconds.
        CountDownLatch done = new CountDownLatch(1);
        CoreWrapper.runInBackGroundInOrder(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** The names of the events that reached the server, in order. */
    protected List<String> uploaded() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : server.events) {
            names.add(event.optString("event_name"));
        }
        return names;
    }

    /**
     * Returns the first event with that name, or throws an AssertionError listing every uploaded
     * name when none matches.
     */
    protected JSONObject uploaded(String name) {
        for (JSONObject event : server.events) {
            if (name.equals(event.optString("event_name"))) {
                return event;
            }
        }
        throw new AssertionError(name + " was not uploaded: " + uploaded());
    }
}
