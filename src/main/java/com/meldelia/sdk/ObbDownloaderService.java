package com.meldelia.sdk;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The expansion-file download service of this app, started and bound by ObbHelper.
 */
public class ObbDownloaderService extends DownloaderService {
}
