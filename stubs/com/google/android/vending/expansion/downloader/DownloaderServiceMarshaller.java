/*
 * Replacement for the APK expansion downloader library (no registry serves it): sends a client's requests to the download
 * service's messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
    static final int MSG_REQUEST_PAUSE = 1;
    static final int MSG_REQUEST_CONTINUE = 2;
    static final int MSG_CLIENT_UPDATED = 3;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            private void send(int what, Messenger replyTo) {
                Message message = Message.obtain(null, what);
                message.replyTo = replyTo;
                try {
                    service.send(message);
                } catch (RemoteException e) {
                    Log.e("DownloaderService", "the download service is gone", e);
                }
            }

            @Override
            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE, null);
            }

            @Override
            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE, null);
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                // The client messenger travels as replyTo here, while the library puts it in the
                // message's data bundle.
                send(MSG_CLIENT_UPDATED, clientMessenger);
            }
        };
    }
}
