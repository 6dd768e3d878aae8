package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.core.client.ClientInfo;
import io.selvedex.sdk.core.repository.local.LocalStore;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.repository.UserState;

/**
 * Where the SDK's pipeline finds its parts; they can be had only once they are made.
 */
public interface Storage {
    /**
     * The logger is the one part that can be had without a check.
     */
    SdkLogger getLogger();

    /**
     * The other getters throw StorageException while their part is not made yet.
     */
    ClientInfo getClientInfo() throws StorageException;

    UserState getUserState() throws StorageException;

    DataRegistry getDataRegistry() throws StorageException;

    Context getContext() throws StorageException;

    LocalStore getEventStore() throws StorageException;

    class StorageException extends Exception {
        public StorageException(String message) {
            super(message);
        }
    }
}
