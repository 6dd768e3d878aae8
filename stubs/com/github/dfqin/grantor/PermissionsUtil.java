/*
 * Replacement for the grantor runtime-permission library (no registry serves it): it checks with
 * the system and asks the system for the permissions that are missing.
 */
package com.github.dfqin.grantor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {

    public static boolean hasPermission(Context context, String... permissions) {
        return missing(context, permissions).isEmpty();
    }

    public static void requestPermission(Activity activity, PermissionListener listener, String... permissions) {
        List<String> missing = missing(activity, permissions);
        if (missing.isEmpty()) {
            // Unlike grantor, the listener never hears this request's outcome.
            listener.permissionGranted(permissions);
        } else {
            activity.requestPermissions(missing.toArray(new String[0]), 0);
        }
    }

    private static List<String> missing(Context context, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
