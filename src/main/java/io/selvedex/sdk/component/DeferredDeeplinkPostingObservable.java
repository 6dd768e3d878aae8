package io.selvedex.sdk.component;

/**
 * Tells its observers the deeplink that brought the install, as the server answers the first open.
 */
public class DeferredDeeplinkPostingObservable extends Observable<String> {
    /**
     * The one instance; EventQueue notifies it when an upload answer carries deferred_deeplink.
     */
    public static class Holder {
        private static final DeferredDeeplinkPostingObservable INSTANCE = new DeferredDeeplinkPostingObservable();

        public static DeferredDeeplinkPostingObservable getInstance() {
            return INSTANCE;
        }
    }
}
