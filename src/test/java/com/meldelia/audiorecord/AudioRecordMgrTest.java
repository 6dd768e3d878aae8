/*
 * Tests voice recording and playback for Lua: recording needs RECORD_AUDIO and uses fixed AMR
 * settings, and playback reports completion once to a Lua handle, which is then released.
 */
package com.meldelia.audiorecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordMgrTest {
    private Cocos2dxActivity activity;

    @Before
    public void setUp() {
        // The bridge's received and released records are static, so they are cleared before each
        // test.
        Cocos2dxLuaJavaBridge.received.clear();
        Cocos2dxLuaJavaBridge.released.clear();
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        // Registers voice.amr with a duration of 2999 ms, so the shadow player can play it and
        // completion fires.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/voice.amr"),
                new ShadowMediaPlayer.MediaInfo(2999, 0));
    }

    @Test
    public void withoutPermissionNothingIsRecordedButClipsPlay() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        AudioRecordMgr.startRecord("/sdcard/denied.amr");
        // A denied permission leads to a request for it instead of a recording.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        ShadowMediaRecorder recorder = Shadow.extract(AudioRecordMgr.recorder);
        // The recorder exists but is not recording.
        assertTrue(recorder.getState() != ShadowMediaRecorder.STATE_RECORDING);

        AudioRecordMgr.startPlay("/sdcard/voice.amr", 9);
        // Five seconds of looper time covers the 2999 ms clip, so the completion callback has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Playback doesn't depend on the record permission; completion sends an empty string to
        // the handle.
        assertEquals(Collections.singletonList(""), Cocos2dxLuaJavaBridge.received.get(9));
    }

    @Test
    public void recordsWithTheGivenSettings() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioRecordMgr.startRecord("/sdcard/voice.amr");
        ShadowMediaRecorder recorder = Shadow.extract(AudioRecordMgr.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        // Recording uses mic input, AMR narrowband format and encoder, and 8000 Hz, written to the
        // given path.
        assertEquals(8000, recorder.getAudioSamplingRate());
        assertEquals("/sdcard/voice.amr", recorder.getOutputPath());

        AudioRecordMgr.stopRecord();
        // Stopping returns the recorder to its initial state.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
    }

    @Test
    public void playbackCallsLuaOnceWhenDone() throws Exception {
        AudioRecordMgr.startPlay("/sdcard/voice.amr", 7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Collections.singletonList(""), Cocos2dxLuaJavaBridge.received.get(7));
        // Exactly one message arrives and the handle is released afterwards, so Lua's callback is
        // single use.
        assertTrue(Cocos2dxLuaJavaBridge.released.contains(7));

        // Whole seconds, rounded down: 2999 ms gives 2.
        assertEquals(2, AudioRecordMgr.getDuration("/sdcard/voice.amr"));
    }
}
