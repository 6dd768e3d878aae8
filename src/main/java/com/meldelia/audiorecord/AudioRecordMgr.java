/*
 * Records microphone audio to AMR-NB files and plays them back for Lua scripts through one shared
 * MediaRecorder and one shared MediaPlayer. Recording is startRecord followed by stopRecord.
 * Playback is startPlay, ended either by the completion listener or by stopPlay. getDuration
 * borrows the same player, so calling it during playback ends that playback and releases its
 * pending Lua handle. playCallback holds at most one Lua handle, and replacing or ending playback
 * releases it, or leaves the release to the completion runnable.
 */
package com.meldelia.audiorecord;

import android.Manifest;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.github.dfqin.grantor.PermissionListener;
import com.github.dfqin.grantor.PermissionsUtil;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class AudioRecordMgr {

    /**
     * Shared by every call, so only one recording exists at a time, and each startRecord resets
     * whatever this recorder was doing.
     */
    static final MediaRecorder recorder = new MediaRecorder();
    /**
     * Also used by getDuration, so playback and duration queries cannot overlap.
     */
    static final MediaPlayer player = new MediaPlayer();
    // 录音采样率
    private static int SAMPLE_RATE_IN_HZ = 8000;
    // Lua handle of the playback in progress, 0 when none waits for completion.
    private static int playCallback = 0;

    public static void startRecord(final String filePath) throws IOException {
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        // Without the permission the call only asks for it and returns. Both listener methods are
        // empty, so nothing is recorded until the caller calls again after the user grants it.
        if(!PermissionsUtil.hasPermission(activity,Manifest.permission.RECORD_AUDIO)){
            PermissionsUtil.requestPermission(activity, new PermissionListener() {
                @Override
                public void permissionGranted(String[] permission) {
                }

                @Override
                public void permissionDenied(String[] permission) {
                }
            }, Manifest.permission.RECORD_AUDIO);
            return;
        }
        // Reset returns the recorder to its initial state. The setters must then run in this order
        // (source, format, encoder, rate, file), with prepare before start, or MediaRecorder
        // throws IllegalStateException.
        recorder.reset();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);// 输出格式为裸amr格式
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);// 音频文件编码为amr
        // 8000 Hz is the sampling rate AMR-NB encodes.
        recorder.setAudioSamplingRate(SAMPLE_RATE_IN_HZ);
        recorder.setOutputFile(filePath);
        recorder.prepare();
        recorder.start();

    }

    public static void stopRecord() throws IOException {
        // stop throws if the recorder was never started. The reset after it leaves the recorder
        // ready for the next startRecord.
        recorder.stop();
        recorder.reset();
    }

    /**
     * finishCallback is a Lua function handle. It is called once with an empty string when
     * playback completes, and then released; a playback stopped or replaced first only releases
     * it. Playing needs no microphone permission.
     */
    public static void startPlay(final String filePath, final int finishCallback) throws IOException {
        // The player must be idle before a new data source is set. Releasing the old handle here
        // means a replaced playback never calls its Lua function.
        player.reset();
        releasePlayCallback();
        playCallback = finishCallback;
        player.setDataSource(filePath);
        player.prepare();
        player.start();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // playCallback is cleared before the GL-thread post, so a later stopPlay or
                // startPlay cannot release the handle that the posted runnable still calls and
                // then releases itself.
                mediaPlayer.reset();
                playCallback = 0;
                Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
                // The Lua call and the handle release are posted to the GL thread rather than made
                // on the player's callback thread.
                activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
                                finishCallback, "");
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(finishCallback);
                    }
                });
            }
        });
    }

    public static void stopPlay() {
        player.reset();
        releasePlayCallback();
    }

    private static void releasePlayCallback() {
        // The check against 0 makes each handle released at most once; 0 means no playback is
        // waiting.
        if (playCallback != 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(playCallback);
            playCallback = 0;
        }
    }

    // 返回音频时长（秒）
    public static int getDuration(String filePath) throws IOException{
        player.reset();
        releasePlayCallback();
        player.setDataSource(filePath);
        player.prepare();
        // Integer division truncates, so 2750 ms gives 2 seconds.
        int duration = player.getDuration()/1000;
        // Resetting after the read leaves the shared player idle for the next startPlay.
        player.reset();
        return duration;
    }
}
