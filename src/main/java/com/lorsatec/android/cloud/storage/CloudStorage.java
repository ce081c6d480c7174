package com.lorsatec.android.cloud.storage;

import android.app.Activity;
import android.os.Parcelable;

import java.util.List;

/**
 * Represents a cloud storage provider.
 * Holds the provider's accounts and state.
 */
public interface CloudStorage {

    // Public interface

    /** Gets cloud storage type **/
    StorageType getType();

    /** Gets the storage logo drawable resource */
    int getLogoResId();

    /** Gets the storage title string resource **/
    int getTitleResId();

    /** Gets the storage icon drawable resource **/
    int getIconResId();

    /** Gets the authorized accounts list **/
    List<CloudAccount> getAccounts();

    /** Gets default account, if available **/
    CloudAccount getDefaultAccount();

    /** Returns an integer value that describes a current `StorageState`  */
    int getState();

    /** Returns the current value indicates if the `CloudStorage` is enabled and available to be used. */
    boolean isEnabled();

    /** Returns true if authorization is required */
    boolean isLinkRequired();

    /** Returns the value that indicates if the provider is supported by the current platform and system. */
    boolean isSupported();

    /** Return the value that indicates if the `CloudStorage` is ready to perform cloud operations. The cloud provider is operational. */
    public boolean isAvailable();

    /** Gets the permanent handle of this storage **/
    ID getId();

    /**
     * Activates the storage provider.
     *
     * @param activity the currently visible activity.
     * @param resultCode the code used to report the result.
     * @return the result of starting the activation.
     */
    CloudStorageResult activate(Activity activity, int resultCode);

    // Nested types

    public enum StorageType {
        /**
         * Used as the key for CloudStorageManager.getStorage().
         */
        Dropbox,        // Dropbox cloud
        Box,            // Box cloud
        GoogleDrive     // GoogleDrive
    }

    /**
     * getState() reports the state as an int rather than as this enum.
     */
    public enum StorageState {
        INIT,        // Inactive and isn't initialized
        ACTIVATING,  // Activating process
        ACTIVE,      // Provider is active
        SHUTDOWN,    // Inactive after deactivation
        DISABLED     // Disabled
    }

    /**
     * Parcelable handle that resolves back to the live storage instance.
     */
    public interface ID extends Parcelable {
        CloudStorage getStorage();
    }
}
