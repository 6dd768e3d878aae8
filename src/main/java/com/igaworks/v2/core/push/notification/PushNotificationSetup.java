package com.igaworks.v2.core.push.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import abx.push.PushEventDatabase;
import io.selvedex.sdk.configuration.CoreWrapper;

/**
 * Makes the notification channel that pushes are shown on, from the stored channel settings, and
 * the store of the pushes shown.
 */
public class PushNotificationSetup {
    /**
     * Every push and the stacking summary are posted on this channel.
     */
    public static final String CHANNEL_ID = "selvedex_push";

    /** The two flags mean nothing to the setup. */
    public static void initialize(Context context, boolean unused1, boolean unused2) {
        String name = CoreWrapper.getNotificationChannelName();
        // 0 is what an unstored importance reads as.
        int importance = CoreWrapper.getImportance();
        // An importance that was never stored means the system's default.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                name != null ? name : context.getApplicationInfo().loadLabel(context.getPackageManager()),
                importance != 0 ? importance : NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(CoreWrapper.getNotificationChannelDescription());
        // Only 1 turns lights or vibration on; any other value turns them off.
        channel.enableLights(CoreWrapper.getNotificationChannelLight() == 1);
        channel.enableVibration(CoreWrapper.getNotificationChannelVibrate() == 1);
        // Recreating an existing channel updates its name and description, but not its importance.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        // Must exist before a push is shown, because the helper reads this instance.
        PushEventDatabase.createInstance(context, PushEventDatabase.DEFAULT_INSTANCE);
    }
}
