package io.selvedex.sdk.component;

/**
 * Tells its observers a deeplink that opened the app, without the SDK's own parameters.
 */
public class DeeplinkPostingObservable extends Observable<String> {
    /**
     * The one instance observers subscribe to for opening deeplinks.
     */
    public static class Holder {
        private static final DeeplinkPostingObservable INSTANCE = new DeeplinkPostingObservable();

        public static DeeplinkPostingObservable getInstance() {
            return INSTANCE;
        }
    }
}
