package io.selvedex.sdk.component;

/**
 * Tells its observers the OS push setting, whenever it is stored.
 */
public class OsPushEnableObservable extends Observable<Boolean> {
    /**
     * The one instance observers of the OS push setting subscribe to.
     */
    public static class OsPushEnableHolder {
        private static final OsPushEnableObservable INSTANCE = new OsPushEnableObservable();

        public static OsPushEnableObservable getInstance() {
            return INSTANCE;
        }
    }
}
