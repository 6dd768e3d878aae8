/*
 * Tests repository behaviour against the local server from SdkTestBase. It covers uploads by count
 * or by timer, the app config fetched at initialize with its all_stop flag, and the forget-user
 * request with its stored flags. It also covers the socket connection made when a network becomes
 * available. The @After method cancels any timer left running by a time-mode test.
 */
package io.selvedex.sdk.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import io.selvedex.sdk.SdkTestBase;
import io.selvedex.sdk.component.ComponentHub;
import io.selvedex.sdk.component.EventUploadInterval;
import io.selvedex.sdk.component.SdkLogger;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.core.SdkState;
import io.selvedex.sdk.core.property.PropertyEntry;
import io.selvedex.sdk.core.property.PropertyKey;
import io.selvedex.sdk.core.repository.local.LocalStore;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

public class RepositoryImplTest extends SdkTestBase {

    @After
    public void stopTimer() {
        EventUploadInterval interval = EventUploadInterval.InstanceHolder.getInstance();
        // The timer lives on the shared interval singleton and would otherwise keep firing into
        // later tests.
        if (interval.timer != null) {
            interval.timer.cancel();
        }
    }

    private DataRegistry stored() {
        // A fresh registry over the local store shows what was persisted.
        return new DataRegistry(new LocalStore(app), new SdkLogger());
    }

    @Test
    public void countModeUploadsAtTheCount() throws Exception {
        // With a count of 3, first_open and "a" stay queued; "b" makes three, and all three upload
        // together.
        CoreWrapper.setCountInterval(3);
        initialize();
        CoreWrapper.event("a");
        await();
        assertTrue(server.events.isEmpty());
        CoreWrapper.event("b");
        await();
        assertEquals(Arrays.asList("first_open", "a", "b"), uploaded());
    }

    @Test
    public void timeModeUploadsFromTheTimerUntilCountModeIsSet() throws Exception {
        CoreWrapper.setTimeInterval(1);
        initialize();
        // With a one-second interval, the timer uploads first_open; this polls up to 100 times at
        // 50 ms, about five seconds.
        for (int i = 0; i < 100 && server.events.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList("first_open"), uploaded());
        // Switching to a count of 2 stops timer uploads: "a" stays queued for 2.5 seconds, and "b"
        // brings the count to 2 so both go.
        CoreWrapper.setCountInterval(2);
        CoreWrapper.event("a");
        Thread.sleep(2500);
        assertEquals(Arrays.asList("first_open"), uploaded());
        CoreWrapper.event("b");
        await();
        assertEquals(Arrays.asList("first_open", "a", "b"), uploaded());
    }

    @Test
    public void appConfigIsStoredAndAllStopStopsSyncAndUpload() throws Exception {
        server.configs.put(APP_KEY, "{\"all_stop\":true,\"socket_address\":\"" + server.socketAddress() + "\"}");
        initialize();
        // The config's socket address is persisted and its all_stop flag is applied.
        assertEquals(server.socketAddress(), stored().getString(PropertyKey.STRING_S3_CONFIG_SK_IP_PORT, null));
        assertTrue(SdkState.InstanceHolder.getInstance().allStop.get());

        // A later config with all_stop false does not clear the flag, and no event, not even
        // first_open, reaches the server.
        server.configs.put(APP_KEY, "{\"all_stop\":false}");
        initialize();
        CoreWrapper.onPause();
        await();
        assertTrue(SdkState.InstanceHolder.getInstance().allStop.get());
        assertTrue(server.events.isEmpty());
    }

    @Test
    public void forgetUserReachesServerAndStopsEverything() throws Exception {
        initialize();
        CoreWrapper.gdprForgetMe();
        await();
        // The forget request carries the app key, and both stored flags become 1.
        assertEquals(APP_KEY, server.forgetRequests.get(0).getString("appkey"));
        assertEquals(1, stored().getLong(PropertyKey.LONG_GDPR_FORGETME, 0));
        assertEquals(1, stored().getLong(PropertyKey.LONG_GDPR_FORGETME_SERVER_SYNC, 0));
        assertTrue(CoreWrapper.isGdprForgetMeSync());
        assertTrue(CoreWrapper.isGdprForgetMe());

        // After the forget, a config with all_stop true still leaves the allStop flag false, and
        // nothing is uploaded.
        server.configs.put(APP_KEY, "{\"all_stop\":true}");
        initialize();
        CoreWrapper.event("after");
        CoreWrapper.onPause();
        await();
        assertTrue(server.events.isEmpty());
        assertFalse(SdkState.InstanceHolder.getInstance().allStop.get());
    }

    @Test
    public void failedForgetIsKeptUnsynced() throws Exception {
        initialize();
        server.stop();
        CoreWrapper.gdprForgetMe();
        await();
        assertEquals(1, stored().getLong(PropertyKey.LONG_GDPR_FORGETME, 0));
        // A default of -1 tells a stored 0 from a missing value: the request failed, so the sync
        // flag is stored as 0.
        assertEquals(0, stored().getLong(PropertyKey.LONG_GDPR_FORGETME_SERVER_SYNC, -1));
        assertFalse(CoreWrapper.isGdprForgetMeSync());
    }

    @Test
    public void wifiConnectsToTheConfiguredSocket() throws Exception {
        // Builds its own ComponentHub and RepositoryImpl outside CoreWrapper, setting the app key
        // so that syncAppConfig fetches this test's config and stores its socket address.
        ComponentHub hub = new ComponentHub();
        hub.instantiate(app);
        DataRegistry registry = hub.getDataRegistry();
        registry.updateUnit(new PropertyEntry(PropertyKey.STRING_APPKEY, APP_KEY, 5, "test", true));
        server.configs.put(APP_KEY, "{\"socket_address\":\"" + server.socketAddress() + "\"}");
        RepositoryImpl repository = new RepositoryImpl(hub);
        repository.initialize();
        repository.syncAppConfig();
        repository.startNetworkMonitor();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes the first callback registered with the shadow connectivity manager as the one
        // driven below.
        ConnectivityManager.NetworkCallback wifi = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(1);

        SdkState.InstanceHolder.getInstance().paused.set(true);
        wifi.onAvailable(network);
        // While paused, an available network sends nothing to the socket.
        assertTrue(server.socketPayloads.isEmpty());

        SdkState.InstanceHolder.getInstance().paused.set(false);
        wifi.onAvailable(network);
        assertEquals(APP_KEY, new org.json.JSONObject(server.socketPayloads.get(0)).getString("appkey"));
        // Once a payload has gone out, a repeat timer is running; onLost clears it.
        assertNotNull(repository.socketManager.repeatTimer);
        wifi.onLost(network);
        assertNull(repository.socketManager.repeatTimer);

        int closedPort;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        repository.registry.updateUnit(new PropertyEntry(PropertyKey.STRING_S3_CONFIG_SK_IP_PORT,
                String.format("127000000001%05d", closedPort), 5, "test", true));
        wifi.onAvailable(network);
        // Connecting to the closed port leaves no repeat timer.
        assertNull(repository.socketManager.repeatTimer);
    }
}
