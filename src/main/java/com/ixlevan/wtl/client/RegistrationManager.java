/*
 * Contract for registering and unregistering a SIP account described by AccountAuthority. It also
 * attaches completion listeners, a success or failure callback and incoming call callbacks, and it
 * reports whether registration is done or still running.
 */
package com.ixlevan.wtl.client;

import java.util.List;

public interface RegistrationManager {

    /**
     * Set register complete listener
     * @param l The register listener.
     */
    void setOnRegistredListener(OnRegisterListener l);
    void addRegisterListener(OnRegisterListener l, boolean invokeIfAlreadyRegistered);
    void removeRegisterListener(OnRegisterListener l);

    /**
     * Set registration result callback
     */
    void setRegistrationCallback(RegistrationCallback callback);

    /**
     * Set Incoming call callbacks
     */
    void addIncomingCallCallbacks(IncomingCallCallback callback);
    List<IncomingCallCallback> getIncomingCallCallbacks();

    /**
     * Unregister and notify the listener when complete.
     */
    void unregister(OnUnregisterListener l);

    /**
     * Unregister the account
     */
    void unregister();

    /**
     * Register the account
     */
    void register(AccountAuthority account, boolean disableCallSwitchover);

    /**
     * The three register overloads differ in their second argument: a call switchover flag, an
     * incoming call callback or a completion listener.
     */
    void register(AccountAuthority account, IncomingCallCallback callback);

    void register(AccountAuthority account, OnRegisterListener l);

    boolean isRegistred();

    boolean isRegistrationInProgress();

    public interface OnRegisterListener {
        public void onRegisterComplete();
    }

    public interface OnUnregisterListener {
        public void onUnregisterComplete();
    }

    public interface RegistrationCallback {
        void onRegistrationSuccess(int accountId, boolean expired);
        void onRegistrationFailed(int accountId, String message);
    }

    /**
     * Both methods receive the TelephonyCall that the event belongs to.
     */
    public interface IncomingCallCallback {
        void onCall(TelephonyCall call);
        void onMessage(TelephonyCall call);
    }
}
