package com.igaworks.v2.core.push.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.igaworks.v2.core.AdBrixRm;

import abx.push.PushEventDatabase;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.CoreWrapper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Posts and cancels push notifications on the push channel, in the stored style, and keeps the
 * pushes shown in the push event store. With stacking on, pushes are grouped under a summary that
 * lists the stacked pushes in the store. Nothing schedules a push, so one is shown when it is asked
 * for.
 */
public class PushNotificationHelper {
    /** The extra of the launch intent that carries a touched push's parameter. */
    public static final String EXTRA_TOUCH_PARAM = "abx_touch_param";
    /**
     * Shared by stacked pushes and their summary, so the system groups them.
     */
    private static final String STACK_GROUP = "selvedex_push_stack";
    /** The summary is posted under this tag, so its id never meets a push's event id. */
    private static final String SUMMARY_TAG = "selvedex_push_summary";

    public static void showBigTextPush(Context context, AdBrixRm.BigTextPushProperties properties, boolean isScheduleOrImmediate) {
        show(context, properties, new Notification.BigTextStyle()
                .bigText(properties.getBigContentText()).setSummaryText(properties.getSummaryText()));
    }

    public static void showBigPicturePush(Context context, AdBrixRm.BigPicturePushProperties properties, boolean isScheduleOrImmediate) {
        // decodeFile gives null when the path can't be decoded.
        show(context, properties, new Notification.BigPictureStyle()
                .bigPicture(BitmapFactory.decodeFile(properties.getBigPictureFilePath()))
                .setSummaryText(properties.getSummaryText()));
    }

    /**
     * The id is the push's event id. The summary is rebuilt afterwards and removed once no stacked
     * push is stored.
     */
    public static void cancelNotification(Context context, int id) {
        context.getSystemService(NotificationManager.class).cancel(id);
        store().deletePushEvent(id);
        postSummary(context);
    }

    private static void show(Context context, AdBrixRm.PushProperties properties, Notification.Style style) {
        // Read once so the group, the stored flag and the summary agree for this push.
        boolean stacking = CoreWrapper.getUseStacking();
        Notification.Builder builder = new Notification.Builder(context, PushNotificationSetup.CHANNEL_ID)
                .setContentTitle(properties.getTitle())
                .setContentText(properties.getContentText())
                .setStyle(style)
                .setSmallIcon(drawable(context, CoreWrapper.getSmallIconName()))
                .setPriority(CoreWrapper.getPriority())
                .setVisibility(CoreWrapper.getVisibility())
                .setAutoCancel(true);
        // A name that resolves to nothing falls back to the app icon.
        String largeIcon = CoreWrapper.getLargeiconName();
        if (largeIcon != null) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), drawable(context, largeIcon)));
        }
        // -1 means no color is stored, so opaque white (0xFFFFFFFF) is never applied.
        if (CoreWrapper.getARGB() != -1) {
            builder.setColor(CoreWrapper.getARGB());
        }
        // Null when the app has no launcher activity; the push then opens nothing when touched.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.putExtra(EXTRA_TOUCH_PARAM, properties.getDeeplinkParam());
            // FLAG_UPDATE_CURRENT swaps in the newest extras for a reused event id. Android 12 and
            // later require a mutability flag.
            builder.setContentIntent(PendingIntent.getActivity(context, properties.getEventId(), launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // A null group leaves the push ungrouped.
        builder.setGroup(stacking ? STACK_GROUP : null);
        context.getSystemService(NotificationManager.class).notify(properties.getEventId(), builder.build());
        // The 1 is the flag postSummary filters on, so only stacked pushes appear in the summary.
        store().insertPushEvent(properties.getTitle(), properties.getContentText(), properties.getEventId(),
                System.currentTimeMillis(), stacking ? 1 : 0);
        // Posted after the insert so the summary lists the new push.
        if (stacking) {
            postSummary(context);
        }
    }

    private static PushEventDatabase store() {
        return PushEventDatabase.getInstance(PushEventDatabase.DEFAULT_INSTANCE);
    }

    /** Posts the summary of the stacked pushes in the store, a line each, or removes it when none is left. */
    private static void postSummary(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        JSONArray stacked;
        try {
            // Stacked pushes, stored with flag 1.
            stacked = store().getEventsFiltered(1);
        } catch (JSONException e) {
            AbxLog.e("can't read stacked pushes: " + e.getMessage(), true);
            return;
        }
        if (stacked.length() == 0) {
            // A tagged cancel only matches tagged notifications, so a push with event id 0 is
            // untouched.
            manager.cancel(SUMMARY_TAG, 0);
            return;
        }
        Notification.InboxStyle lines = new Notification.InboxStyle()
                .setBigContentTitle(CoreWrapper.getStackingBigContentTitle())
                .setSummaryText(CoreWrapper.getStackingBigContentSummaryText());
        // The stored field to list; a missing field gives an empty line.
        String line = CoreWrapper.getUseTitleforStacking() ? "title" : "content";
        for (int i = 0; i < stacked.length(); i++) {
            lines.addLine(stacked.optJSONObject(i).optString(line));
        }
        // setGroupSummary makes this the collapsed header of the stacked group.
        manager.notify(SUMMARY_TAG, 0, new Notification.Builder(context, PushNotificationSetup.CHANNEL_ID)
                .setContentTitle(CoreWrapper.getStackingContentTitle())
                .setContentText(CoreWrapper.getStackingContentText())
                .setStyle(lines)
                .setSmallIcon(drawable(context, CoreWrapper.getSmallIconName()))
                .setGroup(STACK_GROUP)
                .setGroupSummary(true)
                .build());
    }

    /** The drawable of that name, or the app's icon when the name resolves to nothing. */
    private static int drawable(Context context, String name) {
        // getIdentifier returns 0 when no drawable has that name.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id != 0 ? id : context.getApplicationInfo().icon;
    }
}
