package com.igaworks.v2.core.push.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.igaworks.v2.core.AdBrixRm;

import io.selvedex.sdk.configuration.CoreWrapper;

/**
 * Posts and cancels push notifications on the push channel, in the stored style. Nothing schedules
 * a push, so one is shown when it is asked for.
 */
public class PushNotificationHelper {
    /** The extra of the launch intent that carries a touched push's parameter. */
    public static final String EXTRA_TOUCH_PARAM = "abx_touch_param";

    public static void showBigTextPush(Context context, AdBrixRm.BigTextPushProperties properties, boolean isScheduleOrImmediate) {
        show(context, properties, new Notification.BigTextStyle()
                .bigText(properties.getBigContentText()).setSummaryText(properties.getSummaryText()));
    }

    public static void showBigPicturePush(Context context, AdBrixRm.BigPicturePushProperties properties, boolean isScheduleOrImmediate) {
        show(context, properties, new Notification.BigPictureStyle()
                .bigPicture(BitmapFactory.decodeFile(properties.getBigPictureFilePath()))
                .setSummaryText(properties.getSummaryText()));
    }

    public static void cancelNotification(Context context, int id) {
        context.getSystemService(NotificationManager.class).cancel(id);
    }

    private static void show(Context context, AdBrixRm.PushProperties properties, Notification.Style style) {
        Notification.Builder builder = new Notification.Builder(context, PushNotificationSetup.CHANNEL_ID)
                .setContentTitle(properties.getTitle())
                .setContentText(properties.getContentText())
                .setStyle(style)
                .setSmallIcon(drawable(context, CoreWrapper.getSmallIconName()))
                .setPriority(CoreWrapper.getPriority())
                .setVisibility(CoreWrapper.getVisibility())
                .setAutoCancel(true);
        String largeIcon = CoreWrapper.getLargeiconName();
        if (largeIcon != null) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), drawable(context, largeIcon)));
        }
        if (CoreWrapper.getARGB() != -1) {
            builder.setColor(CoreWrapper.getARGB());
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.putExtra(EXTRA_TOUCH_PARAM, properties.getDeeplinkParam());
            builder.setContentIntent(PendingIntent.getActivity(context, properties.getEventId(), launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        context.getSystemService(NotificationManager.class).notify(properties.getEventId(), builder.build());
    }

    /** The drawable of that name, or the app's icon when the name resolves to nothing. */
    private static int drawable(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id != 0 ? id : context.getApplicationInfo().icon;
    }
}
