/*
 * Replacement for the APK expansion downloader library (no registry serves it): the download service. Downloading needs the
 * store's licence server, which is not part of this program: its stand-in here refuses every
 * request, so a started or continued download ends unlicensed, and the connected client hears it.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Concrete here, unlike the library's abstract DownloaderService, which needs a key and salt.
 */
public class DownloaderService extends Service {
    private int mState;
    private Messenger mClient;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper(), message -> {
        switch (message.what) {
            case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
                mClient = message.replyTo;
                if (mState != 0) {
                    setState(mState);
                }
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE:
                setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE:
                download();
                break;
        }
        return true;
    }));

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        download();
        return START_NOT_STICKY;
    }

    /** The licence server's stand-in refuses, so nothing is fetched. */
    private void download() {
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private void setState(int state) {
        mState = state;
        if (mClient != null) {
            try {
                mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                Log.e("DownloaderService", "the client is gone", e);
            }
        }
    }
}
