/*
 * Stand-in for Google Mobile Ads (an ad service is not rebuilt here): hears that initialization is done.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
