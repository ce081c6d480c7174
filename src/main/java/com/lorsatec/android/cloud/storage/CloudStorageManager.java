package com.lorsatec.android.cloud.storage;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.utils.NetworkUtils;

import java.util.List;

/**
 * Singleton facade; every call is forwarded to the impl CloudStorageManager singleton.
 */
public class CloudStorageManager {

    private static CloudStorageManager instance = new CloudStorageManager();

    static {
        // Runs during class initialization after the instance field initializer, so provider is
        // set before getInstance() can return the instance.
        instance.provider = com.lorsatec.android.cloud.storage.impl.CloudStorageManager.getInstance();
    }

    private com.lorsatec.android.cloud.storage.impl.CloudStorageManager provider;

    public CloudStorage getStorage(CloudStorage.StorageType type) {
        return provider.getStorage(type);
    }

    private CloudStorageManager() {
    }

    /**
     * Initializations.
     */
    public void init(Context context) {
        // instance is the only object of this class, so instance.provider and provider refer to
        // the same object.
        instance.provider.activate(context);
    }

    /**
     * Deinitializations.
     */
    public void shutdown() {
        instance.provider.deactivate();
    }

    /**
     * Returns the current value indicates if the `CloudStorageManager` is loaded and available to be used
     */
    public boolean isReady() {
        // Same as isLoaded(): true when the provider is enabled, not necessarily active.
        // isConnected() reports whether it is active.
        return isLoaded();
    }

    /**
     * Returns the current value indicates if the `CloudStorageManager` is loaded and available to be used
     */
    public boolean isLoaded() {
        return instance.provider.isEnabled();
    }

    /**
     * Checks if the provider is active
     */
    public boolean isConnected() {
        return provider.isActive();
    }

    /**
     * Returns the provider's description.
     */
    public String getStorageName() {
        return provider.describe();
    }

    /**
     * Returns the shared singleton instance
     */
    public static CloudStorageManager getInstance() {
        return instance;
    }

    /**
     * Gets the provider list
     */
    public List<CloudStorage> listAccounts() {
        return provider.getStorages();
    }

    /**
     * Registers a global `ManagerListener` listener.
     */
    public void addListener(ManagerListener listener) {
        provider.addListener(listener);
    }

    /**
     * Removes the listener from listeners collection. Listener will not be notified anymore.
     */
    public void removeListener(ManagerListener listener) {
        provider.removeListener(listener);
    }

    /** Receives manager notifications */
    public interface ManagerListener {
        /** Is called when initialization is completed */
        void onInitialized(CloudStorageManager manager);

        /**
         * Is called whenever the state of a storage account is changed.
         */
        void onAccountChanged(CloudStorageManager manager, CloudAccount account);
    }

    //region Network state

    public static CloudStorageResult checkNetworkState(Context c) {
        // With no context given, falls back to the provider's context; if that lookup throws, c
        // stays null.
        if (c == null) {
            try {
                c = instance.provider.getContext();
            } catch (Throwable ex) {
            }
        }

        // Without a context no check runs and OK is returned, so OK alone does not prove the
        // network is up.
        if (c != null) {
            try {
                // Checked first, so airplane mode is reported in preference to
                // NETWORK_NOT_AVAILABLE.
                if (NetworkUtils.isAirplaneModeOn(c)) {

                    return CloudStorageResult.NETWORK_NOT_AVAILABLE_AIRPLANE_ON;
                }
            } catch (Throwable ex) {
                Logger3.error("[RC]CloudStorageManager", "getNetworkState : exception on getting airplane mode : " + ex.toString());
            }

            // A failing check is only logged; the next check still runs and the failure does not
            // block the result.
            try {
                // This check takes no context.
                if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NONE) {
                    return CloudStorageResult.NETWORK_NOT_AVAILABLE;
                }
            } catch (Throwable ex) {
                Logger3.error("[RC]CloudStorageManager", "getNetworkState : exception on getting airplane mode : " + ex.toString());
            }
        }

        // OK means no completed check found the network missing.
        return CloudStorageResult.OK;
    }
    //endregion
}
