/*
 * Receives the game's payment, currency, item and mission events for reporting.
 */
package com.meldelia.sdkstat;

import android.app.Activity;

/**
 * Receives the game's statistics events, as parsed by YouAiSDKHelperBase's helpers.
 */
public interface SdkStatListener {
    /**
     * Only the payment callback receives the Activity.
     */
    void paySuccess(Activity activity, SdkStatRoleInfo roleInfo, String orderId, String payAmount);

    void payForCoins(SdkStatRoleInfo roleInfo, String amount, String coinType, String number);

    void consumeCoins(SdkStatRoleInfo roleInfo, String destination, String coinType, String number);

    void gainCoins(SdkStatRoleInfo roleInfo, String source, String coinType, String number);

    void gainItems(SdkStatRoleInfo roleInfo, String source, String item, String number);

    void useItems(SdkStatRoleInfo roleInfo, String destination, String item, String number);

    void startActivity(SdkStatRoleInfo roleInfo, String mission);

    /**
     * Every amount, count, result and duration arrives as a string, so any number parsing is left
     * to the implementation.
     */
    void finishActivity(SdkStatRoleInfo roleInfo, String mission, String passed, String duration);
}
