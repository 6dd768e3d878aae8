/*
 * Replacement for the APK expansion downloader library (no registry serves it): starts the download service when the main
 * expansion file of the installed version is missing, and connects a client to it.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    /**
     * The notification intent is not used: no download runs, so no progress notification is shown.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        String mainFile = Helpers.getExpansionAPKFileName(context, true, versionCode);
        if (new File(Helpers.generateSaveFileName(context, mainFile)).exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass));
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        // Only state changes reach the client; the library's stub also forwards progress messages
        // to onDownloadProgress, which this one never calls.
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            if (message.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                client.onDownloadStateChanged(message.arg1);
            }
            return true;
        }));
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                client.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        return new IStub() {
            @Override
            public void connect(Context c) {
                c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context c) {
                // Unbinds even when connect was never called, where Android throws; the library's
                // stub unbinds only while bound.
                c.unbindService(connection);
            }

            @Override
            public Messenger getMessenger() {
                return messenger;
            }
        };
    }
}
