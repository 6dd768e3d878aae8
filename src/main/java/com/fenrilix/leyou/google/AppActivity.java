/*
 * Launches the Cocos2d-x game. onCreate reads the application meta-data from the manifest and uses
 * it to start the analytics core with its keys, then starts push, ads and the expansion-file
 * check, and runs the downloader only when the files are not yet delivered. The two static fields
 * keep the ads and expansion module instances for other code to reach. Resume and pause are
 * forwarded to the core, and each resume runs a deeplink check. The launch intent, and any new
 * intent, is checked for a touched push's parameter.
 */
package com.fenrilix.leyou.google;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.igaworks.v2.core.push.notification.PushNotificationHelper;
import com.meldelia.sdk.AdMobModule;
import com.meldelia.sdk.ObbHelper;

import abx.push.PushController;
import io.selvedex.sdk.configuration.CoreWrapper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's launcher activity: starts the SDK, push, ads and expansion files, and keeps the
 * module instances that Lua calls.
 */
public class AppActivity extends Cocos2dxActivity {
    public static AdMobModule sAdMobModule;
    public static ObbHelper sObbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle meta;
        try {
            // The app keys and the expected expansion size below all come from this bundle.
            meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this failure is treated as impossible
            // and fails hard.
            throw new IllegalStateException(e);
        }
        CoreWrapper.setDevState(this);
        CoreWrapper.initialize(this, meta.getString("selvedex_app_key"), meta.getString("selvedex_secret_key"));
        CoreWrapper.registerNetworkCallback();
        PushController.getInstance().initialize(this);
        sAdMobModule = new AdMobModule();
        sAdMobModule.initSDK(this);
        // This static setup runs before the delivery check below, with this build's version code
        // and the expected main file size.
        ObbHelper.initObbHelper(this, BuildConfig.VERSION_CODE, meta.getInt("obb_main_file_size"));
        sObbHelper = new ObbHelper();
        if (!ObbHelper.xAPKFilesDelivered()) {
            sObbHelper.launchDownloader();
        }
        // This handles a cold start from a touched push; when the activity is already running, the
        // touch arrives through onNewIntent instead.
        dispatchPushTouch(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        CoreWrapper.onResume(this);
        // The deeplink check runs on every resume, not only on create.
        CoreWrapper.deeplink(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CoreWrapper.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent, because the activity is reused
        // rather than recreated.
        setIntent(intent);
        dispatchPushTouch(intent);
    }

    /** A touched push notification opens this activity with its parameter. */
    private void dispatchPushTouch(Intent intent) {
        String param = intent.getStringExtra(PushNotificationHelper.EXTRA_TOUCH_PARAM);
        if (param != null) {
            PushController.getInstance().dispatchLocalPushTouch(param);
        }
    }
}
