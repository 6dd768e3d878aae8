/*
 * Stand-in for Google Mobile Ads (an ad service is not rebuilt here): initialization reports no adapters, later on the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        final InitializationStatus status = Collections::emptyMap;
        // An empty adapter map, unlike the SDK.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }
}
