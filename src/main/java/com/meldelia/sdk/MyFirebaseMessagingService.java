/*
 * Logs each refreshed Firebase Cloud Messaging registration token and passes it to AdBrixRm so
 * push messages can reach this device.
 */
package com.meldelia.sdk;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.igaworks.v2.core.AdBrixRm;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Log.d("youaisdk", "Refreshed token: " + token);
        AdBrixRm.setRegistrationId(token);
    }
}
