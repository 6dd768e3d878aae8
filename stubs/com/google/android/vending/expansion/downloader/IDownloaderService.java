/*
 * Replacement for the APK expansion downloader library (no registry serves it): what a client asks of the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /**
     * Lacks the library's abort, flag and status requests.
     */
    void requestPauseDownload();

    void requestContinueDownload();

    void onClientUpdated(Messenger clientMessenger);
}
