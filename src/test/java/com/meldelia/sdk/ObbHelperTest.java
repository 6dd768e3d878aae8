/*
 * Exercises ObbHelper, which handles the main and patch expansion files, inside a Robolectric
 * activity. Each test derives the main expansion file path from the build's version code.
 * initObbHelper, given a version and an expected size, is called before size checks, unzipping,
 * deleting or launching a download. Results reach Lua through Cocos2dxLuaJavaBridge handles
 * registered with YouAiSDKHelper. The tests compare the JSON states each handle received and
 * whether it was released, polling with main-looper idling for background work.
 */
package com.meldelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.fenrilix.leyou.google.BuildConfig;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObbHelperTest {
    /**
     * Uses the app's own version code so that these file names match the ones ObbHelper computes.
     */
    private static final int VERSION = BuildConfig.VERSION_CODE;
    private Cocos2dxActivity activity;
    private File mainObb;

    @Before
    public void setUp() {
        Cocos2dxLuaJavaBridge.received.clear();
        Cocos2dxLuaJavaBridge.released.clear();
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        // The path where the main file for VERSION is expected; its directory is created so the
        // tests can write there.
        mainObb = new File(Helpers.generateSaveFileName(activity, Helpers.getExpansionAPKFileName(activity, true, VERSION)));
        mainObb.getParentFile().mkdirs();
    }

    private static void write(File file, int size) throws Exception {
        // Writes size zero bytes and replaces any earlier content.
        Files.write(file.toPath(), new byte[size]);
    }

    private static List<String> lua(int handle) {
        return Cocos2dxLuaJavaBridge.received.get(handle);
    }

    @Test
    public void deliveredNeedsExactSize() throws Exception {
        // With an expected size of 10, the file counts as delivered only at exactly that length:
        // missing gives false, 10 bytes gives true, and 11 bytes gives false.
        ObbHelper.initObbHelper(activity, VERSION, 10);
        assertFalse(ObbHelper.xAPKFilesDelivered());
        write(mainObb, 10);
        assertTrue(ObbHelper.xAPKFilesDelivered());
        write(mainObb, 11);
        assertFalse(ObbHelper.xAPKFilesDelivered());
    }

    @Test
    public void unzipExtractsInsideTargetOnly() throws Exception {
        // The archive holds a directory entry, a normal file, and an entry whose name climbs out
        // of the target with "../".
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mainObb))) {
            zip.putNextEntry(new ZipEntry("res/"));
            zip.putNextEntry(new ZipEntry("res/a.txt"));
            zip.write("hello".getBytes());
            zip.putNextEntry(new ZipEntry("../escape.txt"));
            zip.write("bad".getBytes());
        }
        File target = new File(activity.getFilesDir(), "unzipped");
        // The expected size is the archive's real length, so the file counts as delivered.
        ObbHelper.initObbHelper(activity, VERSION, mainObb.length());
        YouAiSDKHelper.setObbUnzipCallback(11);
        // Unzipping finishes off the calling thread, and its states arrive on handle 11.
        ObbHelper.unzipObbFile(target.getPath());

        List<String> expected = Arrays.asList("{\"state\":\"unzip_start\"}", "{\"state\":\"unzip_complete\"}");
        // Polls up to 250 times at 20 ms, about five seconds.
        for (int i = 0; i < 250 && !expected.equals(lua(11)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, lua(11));
        // Handle 11 is released once the unzip has completed.
        assertTrue(Cocos2dxLuaJavaBridge.released.contains(11));
        assertEquals("hello", new String(Files.readAllBytes(new File(target, "res/a.txt").toPath())));
        // Resolved against the target, "../escape.txt" would land directly in the files directory;
        // its absence there shows it was not written.
        assertFalse(new File(activity.getFilesDir(), "escape.txt").exists());
        JSONObject sizes = ObbHelper.getUnzipSizeJsonObj();
        // totalSize is the archive's byte length.
        assertEquals(mainObb.length(), sizes.getLong("totalSize"));
        assertTrue(sizes.has("nowSize"));
    }

    @Test
    public void deleteAllObbKeepsOtherFiles() throws Exception {
        ObbHelper.initObbHelper(activity, VERSION, 1);
        File dir = mainObb.getParentFile();
        // The patch file uses version 7, different from the main file's version.
        File patch = new File(dir, Helpers.getExpansionAPKFileName(activity, false, 7));
        File notes = new File(dir, "notes.txt");
        // A file named like an expansion file of another package, in the same directory.
        File other = new File(dir, "main.1.com.other.game.obb");
        for (File f : new File[]{mainObb, patch, notes, other}) {
            write(f, 1);
        }
        // With false, the patch file is deleted and the main file kept; with true, the main file
        // goes too. Neither call removes notes.txt or the other package's file.
        ObbHelper.deleteAllObb(false);
        assertTrue(mainObb.exists());
        assertFalse(patch.exists());
        ObbHelper.deleteAllObb(true);
        assertFalse(mainObb.exists());
        assertTrue(notes.exists());
        assertTrue(other.exists());
    }

    @Test
    public void refusedLicenceReachesLua() {
        ObbDownloaderService service = Robolectric.buildService(ObbDownloaderService.class).create().get();
        // Binding to ObbDownloaderService is routed to this instance, so the helper's bind reaches
        // the service built here.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ObbDownloaderService.class), service.onBind(null));
        YouAiSDKHelper.setObbDownloadCallback(21);
        ObbHelper.initObbHelper(activity, VERSION, 1);

        new ObbHelper().launchDownloader();
        // Robolectric only records started services, so the test takes the start intent and
        // delivers it through onStartCommand itself.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(ObbDownloaderService.class.getName(), started.getComponent().getClassName());
        service.onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Handle 21 receives download_start and then download_fail_break.
        assertEquals(Arrays.asList("{\"state\":\"download_start\"}", "{\"state\":\"download_fail_break\"}"), lua(21));
    }

    @Test
    public void downloadStatesAndProgress() throws Exception {
        YouAiSDKHelper.setObbDownloadCallback(31);
        ObbHelper helper = new ObbHelper();
        // The expected list below starts with download_continue, so pauseDownload sends nothing to
        // handle 31.
        helper.pauseDownload();
        helper.continueDownload();
        // Progress of 40 out of 100 is not sent to Lua; it is read back later through
        // getDownloadSizeJsonObj.
        helper.onDownloadProgress(new DownloadProgressInfo(100, 40));
        // These four raw state codes, after the continue call, yield exactly the four messages
        // below, in that order.
        for (int state : new int[]{8, 9, 7, 5}) {
            helper.onDownloadStateChanged(state);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("{\"state\":\"download_continue\"}", "{\"state\":\"download_wifi_disabled\"}",
                "{\"state\":\"download_fail\"}", "{\"state\":\"download_complete\"}"), lua(31));
        assertTrue(Cocos2dxLuaJavaBridge.released.contains(31));
        assertEquals(40, ObbHelper.getDownloadSizeJsonObj().getLong("nowSize"));
        assertEquals(100, ObbHelper.getDownloadSizeJsonObj().getLong("totalSize"));
    }
}
