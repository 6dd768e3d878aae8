/*
 * Provides one shared controller for push settings, notification display and touch callbacks. The
 * enable flags and registration id are stored through CoreWrapper, and each setter writes only
 * when the new value differs from the stored one. Show and cancel requests are passed straight to
 * PushNotificationHelper. Touch listeners are kept in fields and called by the two dispatch
 * methods. initialize sets the initialized flag first and then runs
 * PushNotificationSetup.initialize with both boolean arguments false.
 */
package abx.push;

import android.content.Context;

import com.igaworks.v2.core.AdBrixRm;
import com.igaworks.v2.core.push.notification.PushNotificationHelper;
import com.igaworks.v2.core.push.notification.PushNotificationSetup;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.Objects;

public class PushController {
    /**
     * The JVM loads this holder class the first time getInstance runs, so the single instance is
     * created then, and only once.
     */
    private static class SingletonHolder {
        private static final PushController INSTANCE = new PushController();
    }

    public static PushController getInstance() {
        return PushController.SingletonHolder.INSTANCE;
    }

    public void setPushEnable(boolean pushEnable) {
        // Returns early when the stored flag already matches, so updatePushEnable only runs on a
        // real change.
        if (CoreWrapper.getPushEnable() == pushEnable) {
            return;
        }
        CoreWrapper.updatePushEnable(pushEnable);
    }

    public void setRegistrationId(String registrationId) {
        // Objects.equals accepts null on either side. Passing null while null is stored does
        // nothing, and passing null while an id is stored clears it through setRegistrationID.
        if (Objects.equals(CoreWrapper.getRegistrationID(), registrationId)) {
            return;
        }
        CoreWrapper.setRegistrationID(registrationId);
    }

    public void showBigTextPush(Context context, AdBrixRm.BigTextPushProperties bigTextPushProperties, boolean isScheduleOrImmediate) {
        PushNotificationHelper.showBigTextPush(context, bigTextPushProperties, isScheduleOrImmediate);

    }

    public void showBigPicturePush(Context context, AdBrixRm.BigPicturePushProperties bigPicturePushProperties, boolean isScheduleOrImmediate) {
        PushNotificationHelper.showBigPicturePush(context, bigPicturePushProperties, isScheduleOrImmediate);

    }

    public void cancelNotification(Context context, int cancelId) {
        PushNotificationHelper.cancelNotification(context, cancelId);
    }

    public void setOnTouchRemotePushListener(AdBrixRm.onTouchRemotePushListener onTouchRemotePushListener) {
        this.remotePushListener = onTouchRemotePushListener;
    }

    public void setOnTouchLocalPushListener(AdBrixRm.onTouchLocalPushListener onTouchLocalPushListener) {
        this.localPushListener = onTouchLocalPushListener;
    }

    public void dispatchLocalPushTouch(String param) {
        // Reading the field once into a local means the null check and the call use the same
        // listener, even if a setter replaces it between them.
        AdBrixRm.onTouchLocalPushListener listener = this.localPushListener;
        if (listener != null) {
            listener.onTouchLocalPush(param);
        }
    }

    public void dispatchRemotePushTouch(String param) {
        AdBrixRm.onTouchRemotePushListener listener = this.remotePushListener;
        if (listener != null) {
            listener.onTouchRemotePush(param);
        }
    }

    public boolean isDuplicatedNotification(int eventId) {
        return CoreWrapper.checkDuplicatedNotification(eventId);
    }

    public void initialize(Context context) {
        // The flag is set before setup runs, so initialized is already true even if
        // PushNotificationSetup.initialize throws.
        initializeFlags();
        PushNotificationSetup.initialize(context, false, false);
    }

    private void initializeFlags() {
        initialized = true;
        AbxLog.d("PushController : pushEnable & osPushEnable are initialized!", true);
    }

    /**
     * A null listener means touches are dropped silently by the matching dispatch method.
     */
    public AdBrixRm.onTouchRemotePushListener remotePushListener;
    private AdBrixRm.onTouchLocalPushListener localPushListener;
    /**
     * Only initializeFlags changes this flag, and it only ever sets it to true.
     */
    public boolean initialized = false;

    private PushController(){
    }

    public void setOsPushEnable(boolean osPushEnable) {
        if (CoreWrapper.getOsPushEnable() == osPushEnable) {
            return;
        }
        CoreWrapper.updateOsPushEnable(osPushEnable);
    }

    public boolean isPushEnable(){
        return CoreWrapper.getPushEnable();
    }

    public boolean isOsPushEnable() {
        return CoreWrapper.getOsPushEnable();
    }
}
