package com.ixlevan.android.wtl.support;

import com.lorsatec.android.sip.service.AccountInfo;

/**
 * Interface to HTTP registration module
 */
public interface HttpRegister {

    /**
     * Listener for HTTP registration activity
     */
    interface Listener {

        /**
         * Notification about completed registration.
         */
        void onCompleted(AccountInfo accountInfo);

        /**
         * Notification about unsuccessful registration.
         */
        void onFailed();
    }

    /**
     * Start HTTP registration.
     */
    void start();

    /**
     * True while a registration attempt is running. The manager uses it to avoid a second start
     * and to decide whether to schedule a retry.
     */
    boolean isActive();

    /**
     * Stop HTTP registration.
     */
    void stop();

    /**
     * Set a listener for HTTP registration notifications.
     *
     * @param listener a listener to be set
     */
    void setListener(Listener listener);
}
