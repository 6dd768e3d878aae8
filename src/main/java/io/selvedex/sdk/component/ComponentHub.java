/*
 * Builds one set of SDK components for the app and hands them out through the Storage interface.
 * instantiate must run first; until then, every getter except getLogger throws StorageException.
 * The local store is created once and shared by the data registry and the user state, and the
 * logger is shared by both.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.configuration.ControllerListener;
import io.selvedex.sdk.core.client.ClientInfo;
import io.selvedex.sdk.core.repository.local.LocalStore;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.repository.UserState;

/**
 * Makes the SDK's parts for one app and hands them out.
 */
public class ComponentHub implements Storage {
    private final SdkLogger logger = new SdkLogger();
    private Context context;
    private LocalStore store;
    private DataRegistry registry;
    private ClientInfo clientInfo;
    private UserState userState;

    public void instantiate(Context context) {
        // The application context is kept, so an Activity passed in is not held.
        this.context = context.getApplicationContext();
        store = new LocalStore(this.context);
        registry = new DataRegistry(store, logger);
        clientInfo = new ClientInfo();
        // UserState receives the same store and registry instances that the other getters return.
        userState = new UserState(store, registry, logger);
    }

    /** The upload timer calls back into the controller through this listener. */
    public void registerListener(ControllerListener listener) {
        // This sets the listener on the process-wide upload-interval singleton, not on this hub,
        // so the listener registered last wins.
        EventUploadInterval.InstanceHolder.getInstance().listener = listener;
    }

    /**
     * context doubles as the "instantiated" flag because instantiate sets it first.
     */
    private void checkInstantiated() throws StorageException {
        if (context == null) {
            throw new StorageException("ComponentHub is not instantiated");
        }
    }

    @Override
    public SdkLogger getLogger() {
        // This works before instantiate because the logger is created with the hub.
        return logger;
    }

    @Override
    public ClientInfo getClientInfo() throws StorageException {
        checkInstantiated();
        return clientInfo;
    }

    @Override
    public UserState getUserState() throws StorageException {
        checkInstantiated();
        return userState;
    }

    @Override
    public DataRegistry getDataRegistry() throws StorageException {
        checkInstantiated();
        return registry;
    }

    @Override
    public Context getContext() throws StorageException {
        checkInstantiated();
        return context;
    }

    @Override
    public LocalStore getEventStore() throws StorageException {
        checkInstantiated();
        return store;
    }
}
