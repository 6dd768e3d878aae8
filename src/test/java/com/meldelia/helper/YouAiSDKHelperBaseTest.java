/*
 * Runs YouAiSDKHelperBase's static helpers inside a Robolectric activity. The login helper is run
 * against a local LoginServer and against a port with nothing listening, and its callback outcome
 * is folded into one string for comparison. The statistics helpers receive JSON strings and a
 * proxy SdkStatListener. The proxy records each call as its method name followed by its String
 * arguments, so each test compares a list of such strings.
 */
package com.meldelia.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldelia.sdkstat.SdkStatListener;
import com.meldelia.sdkstat.SdkStatRoleInfo;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import servers.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class YouAiSDKHelperBaseTest {
    private Cocos2dxActivity activity;
    private final List<String> calls = new ArrayList<>();
    private final SdkStatRoleInfo role = new SdkStatRoleInfo();
    /** Records each call without its role info, which must be the test's own. */
    private final SdkStatListener listener = (SdkStatListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{SdkStatListener.class}, (proxy, method, args) -> {
                // Keeps only the String arguments, so the role object and any non-String value
                // leave no trace in the recorded entry.
                List<Object> rest = new ArrayList<>(Arrays.asList(args));
                rest.removeIf(a -> !(a instanceof String));
                assertTrue(Arrays.asList(args).contains(role));
                // Appending the list uses its toString, so a call named gainItems with quest, gem
                // and 5 is recorded as gainItems[quest, gem, 5].
                calls.add(method.getName() + rest);
                return null;
            });

    @Before
    public void setUp() {
        // Each test gets a fresh activity; the login helper shows a dialog on it, and login()
        // waits for that dialog to close.
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
    }

    private String login(String url, String sign) throws Exception {
        // A one-element array lets the anonymous listener write its outcome back to this method.
        final String[] result = new String[1];
        YouAiSDKHelperBase.logincheck(activity, url, "player7", sign, "", "google", 2, "3.8.1",
                new YouAiSDKHelperBase.LoginCheckListner() {
                    @Override
                    public void onFinish(String userId, String serverSign, int userType, String timeStamp) {
                        // The server's timestamp is in seconds. It must be neither in the future
                        // nor 30 or more seconds old by this machine's clock.
                        long age = System.currentTimeMillis() / 1000 - Long.parseLong(timeStamp);
                        assertTrue(age >= 0 && age < 30);
                        // serverSign must be exactly 64 lowercase hex characters.
                        assertTrue(serverSign.matches("[0-9a-f]{64}"));
                        // Success is encoded as userId/userType, for example player7/2 in
                        // loginCheckAgainstServer.
                        result[0] = userId + "/" + userType;
                    }

                    @Override
                    public void onFailed(String reason) {
                        result[0] = "failed: " + reason;
                    }
                });
        // Polls up to 500 times at 10 ms, about five seconds, until a callback has fired and the
        // latest dialog is closed. Each pass idles the main looper so posted callbacks and the
        // dismissal can run.
        for (int i = 0; i < 500 && (result[0] == null || ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The dialog must be gone whether the login succeeded or failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return result[0];
    }

    @Test
    public void loginCheckAgainstServer() throws Exception {
        LoginServer server = new LoginServer();
        // The server is stopped in finally so its port is freed even when an assertion fails.
        try {
            assertEquals("player7/2", login(server.url(), "client-sign"));
            // An empty client sign comes back through onFailed with the reason "sign missing".
            assertEquals("failed: sign missing", login(server.url(), ""));
        } finally {
            server.stop();
        }
        int port;
        // Binds an ephemeral loopback port and closes it at once, leaving a port number with
        // nothing listening on it.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        // A refused connection surfaces as the reason "unknown error". The URL keeps the literal
        // $jsonData text exactly as the helper receives it.
        assertEquals("failed: unknown error", login("http://127.0.0.1:" + port + "/login?jsonData=$jsonData", "s"));
    }

    @Test
    public void itemListsAreForwardedPerItem() {
        // Each itemList entry becomes its own gainItems call carrying the source, the item name
        // and the count.
        YouAiSDKHelperBase.submitGainItemsHelper(listener, role, "{\"source\":\"quest\",\"itemList\":{\"sword\":1,\"gem\":5}}");
        YouAiSDKHelperBase.submitUseItemsHelper(listener, role, "{\"destination\":\"forge\",\"itemList\":{\"ore\":3}}");
        // An empty itemList produces no call at all.
        YouAiSDKHelperBase.submitUseItemsHelper(listener, role, "{\"destination\":\"forge\",\"itemList\":{}}");
        // Sorted because the order of the JSON keys is not fixed; after sorting, gem comes before
        // sword.
        calls.sort(null);
        assertEquals(Arrays.asList("gainItems[quest, gem, 5]", "gainItems[quest, sword, 1]", "useItems[forge, ore, 3]"), calls);
    }

    @Test
    public void statsAreForwardedWithRoleInfoOnly() {
        // Each helper reads its own keys from the JSON and passes them on as strings in a fixed
        // order, which the expected list mirrors.
        YouAiSDKHelperBase.paySuccessHelper(activity, listener, role, "{\"orderId\":\"o1\",\"payAmount\":\"6.99\"}");
        YouAiSDKHelperBase.submitPayForCoinsHelper(listener, role, "{\"amount\":\"10\",\"coinType\":\"gold\",\"number\":\"100\"}");
        YouAiSDKHelperBase.submitConsumeCoinsHelper(listener, role, "{\"destination\":\"shop\",\"coinType\":\"gold\",\"number\":\"5\"}");
        YouAiSDKHelperBase.submitGainCoinsHelper(listener, role, "{\"source\":\"boss\",\"coinType\":\"gem\",\"number\":\"2\"}");
        YouAiSDKHelperBase.submitStartActivityHelper(listener, role, "{\"mission\":\"m1\"}");
        YouAiSDKHelperBase.submitFinishActivityHelper(listener, role, "{\"mission\":\"m1\",\"passed\":\"true\",\"duration\":\"90\"}");
        assertEquals(Arrays.asList("paySuccess[o1, 6.99]", "payForCoins[10, gold, 100]", "consumeCoins[shop, gold, 5]",
                "gainCoins[boss, gem, 2]", "startActivity[m1]", "finishActivity[m1, true, 90]"), calls);

        calls.clear();
        // With a null role, nothing reaches the listener.
        YouAiSDKHelperBase.submitGainItemsHelper(listener, null, "{\"source\":\"quest\",\"itemList\":{\"sword\":1}}");
        assertTrue(calls.isEmpty());
    }
}
