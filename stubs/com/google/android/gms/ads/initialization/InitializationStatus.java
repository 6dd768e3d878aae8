/*
 * Stand-in for Google Mobile Ads (an ad service is not rebuilt here): the adapters' states after initialization.
 */
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
