/*
 * Holds the SDK's push API. setRegistrationId forwards the token to the PushController singleton.
 * Two listener interfaces receive the parameter of a touched remote or local push. The property
 * classes describe one notification: the base class holds the id, title, texts and touch
 * parameter, and two subclasses add the big-text or big-picture content that
 * PushNotificationHelper reads when it builds the notification.
 */
package com.igaworks.v2.core;

import abx.push.PushController;

/**
 * The SDK's public push face: the push token, what a notification shows, and who hears a touch.
 */
public class AdBrixRm {

    /**
     * The token is forwarded straight to the push controller and is not kept here.
     */
    public static void setRegistrationId(String registrationId) {
        PushController.getInstance().setRegistrationId(registrationId);
    }

    public interface onTouchRemotePushListener {
        void onTouchRemotePush(String param);
    }

    public interface onTouchLocalPushListener {
        void onTouchLocalPush(String param);
    }

    /**
     * What every push notification shows; eventId is also the notification's id, and
     * deeplinkParam is what a touch hands to the listener.
     */
    public static class PushProperties {
        /**
         * This is both the notify id and the PendingIntent request code in PushNotificationHelper,
         * so a later push with the same id replaces the shown one and its touch intent.
         */
        private int eventId;
        private String title;
        private String contentText;
        /**
         * Both expanded styles show this as their summary line.
         */
        private String summaryText;
        /**
         * This is put into the launch intent's touch extra; a null value leaves the extra null, so
         * AppActivity dispatches nothing.
         */
        private String deeplinkParam;

        public int getEventId() {
            return eventId;
        }

        public void setEventId(int eventId) {
            this.eventId = eventId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContentText() {
            return contentText;
        }

        public void setContentText(String contentText) {
            this.contentText = contentText;
        }

        public String getSummaryText() {
            return summaryText;
        }

        public void setSummaryText(String summaryText) {
            this.summaryText = summaryText;
        }

        public String getDeeplinkParam() {
            return deeplinkParam;
        }

        public void setDeeplinkParam(String deeplinkParam) {
            this.deeplinkParam = deeplinkParam;
        }
    }

    public static class BigTextPushProperties extends PushProperties {
        /**
         * The long text shown when the notification is expanded.
         */
        private String bigContentText;

        public String getBigContentText() {
            return bigContentText;
        }

        public void setBigContentText(String bigContentText) {
            this.bigContentText = bigContentText;
        }
    }

    public static class BigPicturePushProperties extends PushProperties {
        /**
         * This path is decoded with BitmapFactory.decodeFile when the push is shown, so the file
         * must still be readable then, or the bitmap is null.
         */
        private String bigPictureFilePath;

        public String getBigPictureFilePath() {
            return bigPictureFilePath;
        }

        public void setBigPictureFilePath(String bigPictureFilePath) {
            this.bigPictureFilePath = bigPictureFilePath;
        }
    }
}
