/*
 * Checks each device query that answers Lua: the reply is one JSON object on the callback handle,
 * which is then released. The tests cover network state and type, the IMEI with its Android ID
 * fallback, the local IP, ids kept across calls, and handing an APK to the installer.
 */
package com.meldelia.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DevicesUtilsTest {
    private Cocos2dxActivity activity;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        // The bridge records are static and would carry over between tests without clearing.
        Cocos2dxLuaJavaBridge.received.clear();
        Cocos2dxLuaJavaBridge.released.clear();
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** What Lua received on a one-shot handle, which must also have been released. */
    private JSONObject lua(int handle) throws Exception {
        // Replies are read only after the main looper has run the posted work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Cocos2dxLuaJavaBridge.released.contains(handle));
        // One-shot means exactly one message before release.
        assertEquals(1, Cocos2dxLuaJavaBridge.received.get(handle).size());
        return new JSONObject(Cocos2dxLuaJavaBridge.received.get(handle).get(0));
    }

    private void network(int type, int subtype) {
        // Makes a connected active network of the given type and subtype, which the queries then
        // read.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void systemAndModelReachLua() throws Exception {
        DevicesUtils.getSystemVersion(1);
        DevicesUtils.getDeviceModel(2);
        assertEquals(Build.VERSION.RELEASE, lua(1).getString("systemVersion"));
        assertEquals(Build.MODEL, lua(2).getString("deviceModel"));
    }

    @Test
    public void networkStateAndType() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, 0);
        DevicesUtils.getNetWorkState(1);
        DevicesUtils.checkNet(2);
        assertEquals("true", lua(1).getString("state"));
        // The test expects these exact type strings for Wi-Fi and, below, for mobile EDGE.
        assertEquals("TYPE_WIMAX", lua(2).getString("networkType"));

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        DevicesUtils.checkNet(3);
        assertEquals("NETWORK_TYPE_UNKNOWN", lua(3).getString("networkType"));

        // No active network at all: the state is "false" and the type query reports an error
        // string instead of a type.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DevicesUtils.getNetWorkState(4);
        DevicesUtils.checkNet(5);
        assertEquals("false", lua(4).getString("state"));
        assertEquals("GET_NET_TYPE_ERROR", lua(5).getString("networkType"));
    }

    @Test
    public void imeiFallsBackToAndroidId() throws Exception {
        Application app = activity.getApplication();
        // Granted so that the telephony device id can be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("356938035643809");
        DevicesUtils.getDeviceImei(1);
        assertEquals("356938035643809", lua(1).getString("imei"));

        shadowOf(tm).setDeviceId(null);
        // With the device id null, the Android ID comes back under the same imei key.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        DevicesUtils.getDeviceImei(2);
        assertEquals("a1b2c3", lua(2).getString("imei"));
    }

    @Test
    public void localIpIsNotLoopback() throws Exception {
        DevicesUtils.getLocalIpAddress(1);
        String ip = lua(1).getString("localIp");
        // An empty reply is allowed; otherwise any IPv6 scope suffix after % is stripped before
        // parsing, and the address must not be loopback.
        assertTrue(ip.isEmpty() || !InetAddress.getByName(ip.replaceAll("%.*", "")).isLoopbackAddress());
    }

    @Test
    public void idsAreKept() {
        // Two calls give the same value.
        assertEquals(DevicesUtils.getDeveiceIDFA(), DevicesUtils.getDeveiceIDFA());

        // Clearing the in-memory cache makes UUID() go past it; the first call writes the file in
        // external storage, and the second, with the cache cleared again, reads the same id back.
        DevicesUtils.mUUID = null;
        String id = DevicesUtils.UUID();
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".leitianxia").isFile());
        DevicesUtils.mUUID = null;
        assertEquals(id, DevicesUtils.UUID());
        assertFalse(id.isEmpty());
    }

    @Test
    public void updateAppApkStartsInstaller() throws Exception {
        File apk = new File(activity.getCacheDir(), "game.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        DevicesUtils.updateAppApk(apk.getPath());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // A content URI, not a file one, so the installer reads it through a provider under the
        // granted read permission.
        assertEquals("content", intent.getData().getScheme());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Masking checks that both flags are set while allowing others.
        assertEquals(flags, intent.getFlags() & flags);
        try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
            // The URI resolves to the exact bytes written to the cache file.
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
    }
}
