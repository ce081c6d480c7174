/*
 * Reacts to connectivity broadcasts. It first refreshes the network state in PhoneManager, then
 * handles the change only when the current mailbox id is nonzero and incoming VoIP calls are
 * enabled. onReceive marks a change as pending and starts processNetworkChange unless a round is
 * already running. In each round an AsyncTask clears the pending flag in the background;
 * onPostExecute then either calls handleNetworkChange or logs inactivity, and starts another round
 * if a change arrived in the meantime. handleNetworkChange reselects codecs and notifies
 * PhoneManager, initialises WtlInstance when needed, or, on mobile data where the user has no
 * 3G/4G or incoming VoIP setting on, hangs up live calls and disposes the stack.
 */
package com.ixlevan.android.wtl.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.RcmStatusNotification;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.voip.VoipCallStatusActivity;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.utils.NetUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Static, so it is shared by all receiver instances; it is true from the start of
     * processNetworkChange until the end of its onPostExecute.
     */
    private static boolean networkChangeInProgress = false;
    /**
     * Set by each accepted broadcast and cleared by a round's background step; if it is set again
     * before that round's onPostExecute ends, another round runs.
     */
    private static boolean networkChangedAgain = false;
    /**
     * Set to true by updateNetworkState when the active network is available.
     */
    public static boolean networkAvailable = false;
    /**
     * Monitor for writes to networkChangedAgain.
     */
    static Object networkLock = new Object();
    /**
     * Context of the latest accepted broadcast; later rounds started from onPostExecute use it.
     */
    private Context appContext = null;

    /**
     * Non-mobile networks always get an HTTP registration check and a stack refresh. Mobile
     * networks get them only when 3G/4G VoIP or incoming calls are enabled; otherwise live calls
     * are hung up and the stack is disposed.
     */
    private void handleNetworkChange(Context mContext, ConnectionInfoManager connMgr, NetworkInfo netInfo) {

        int networkType = connMgr.getNetworkClass();
        Logger3.info("[RC]NetworkChangeReceiver", "Internet connection ["
                + NetUtils.getNetworkTypeName(networkType)
                + "] active, "
                + netInfo.toString());
        Logger3.info("[RC]NetworkChangeReceiver", "appcontext=" + appContext + " context=" + mContext);


        // Any network type other than TYPE_MOBILE, such as Wi-Fi, is used for VoIP without
        // checking the user's mobile settings.
        if (netInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
            maybeRegisterHttp();
            if (WtlInstance.isInitialized()) {
                try {
                    CodecHelper.selectCodecsForNetwork(mContext);
                    PhoneManager.networkChange(true, networkType);
                    // The status notification's network state is updated only while some call is
                    // neither FINISHED nor TERMINATED.
                    if (hasActiveOrHeldCalls()) {
                        RcmStatusNotification.getInstance().setNetworkState(netInfo.getType());
                    }
                } catch (Exception e) {
                    // Errors are logged and not rethrown, so onPostExecute still clears
                    // networkChangeInProgress.
                    Logger3.errorWithStack("[RC]NetworkChangeReceiver", "error !ConnectivityManager.TYPE_MOBILE", e);
                }


            } else {

                // An uninitialised stack is initialised and restarted with the application context
                // rather than the broadcast's context.
                WtlInstance.initialize(IxleVanApp.getAppContext(), true);
                WtlInstance.processRestart(IxleVanApp.getAppContext());

            }

        } else {
            // Either setting is enough to keep VoIP running on mobile data.
            boolean isVoipSwitchedOn_User3g4g = RcmProviderHelper.isUser3g4gVoipEnabled(mContext) || RcmProviderHelper.isUserIncomingCallsEnabled(mContext);

            if (isVoipSwitchedOn_User3g4g) {
                maybeRegisterHttp();
                if (WtlInstance.isInitialized()) {

                    try {
                        CodecHelper.selectCodecsForNetwork(mContext);
                        PhoneManager.networkChange(true, networkType);
                        if (hasActiveOrHeldCalls()) {
                            RcmStatusNotification.getInstance().setNetworkState(netInfo.getType());
                        }
                    } catch (Exception e) {

                        Logger3.error("[RC]NetworkChangeReceiver", e.getMessage());
                        Logger3.errorWithStack("[RC]NetworkChangeReceiver", "error isVoipSwitchedOn_User3g4g", e);

                    }


                } else {
                    WtlInstance.initialize(IxleVanApp.getAppContext(), true);
                    WtlInstance.processRestart(IxleVanApp.getAppContext());
                    // After a fresh initialisation, codecs are chosen for the current network.
                    CodecHelper.selectCodecsForNetwork(mContext);

                }
            } else {
                Logger3.verbose("[RC]NetworkChangeReceiver", "Internet connection ["
                        + NetUtils.getNetworkTypeName(networkType)
                        + "] active, but the VoIP over WWAN is disable.");

                try {
                    // Skipped when the stack is not initialised or is already being disposed.
                    if (WtlInstance.isInitialized() && !WtlInstance.isDisposingState()) {
                        boolean hasCallsHungUp = false;
                        // Every call that is neither FINISHED nor TERMINATED is hung up before
                        // disposal.
                        for (TelephonyCall fromList : PhoneManager.calls()) {
                            if (!(fromList.state() == CallState.FINISHED || fromList.state() == CallState.TERMINATED)) {
                                fromList.hangUp();
                                hasCallsHungUp = true;
                            }
                        }
                        // The status screen is shown only if at least one call was actually hung
                        // up.
                        if (hasCallsHungUp) {
                            showVoipCallStatus(mContext);
                        }
                        WtlInstance.dispose();
                    }
                } catch (Exception e) {
                    Logger3.errorWithStack("[RC]NetworkChangeReceiver", "WtlInstance.dispose() error !isVoipSwitchedOn_User3g4g", e);
                }
            }
        }
    }

    /**
     * Starts HTTP registration when the last SIP provision sync is older than the polling
     * interval, with that interval held in (0, 1 hour].
     */
    private void maybeRegisterHttp() {
        long j = GeneralSettings.getInstance().getFetchSipProvisionLastSyncTime();

        long interval = RcmProviderHelper.getPollingInterval(IxleVanApp.getAppContext());
        // A polling interval that is not positive, or is an hour or more, becomes one hour.
        // Example: 0 or 2 hours gives 1 hour, and 30 minutes stays 30 minutes.
        if (interval <= 0 || interval >= DateUtils.HOUR_IN_MILLIS) {
            interval = DateUtils.HOUR_IN_MILLIS;
        }

        // Example: a sync 45 minutes ago with a 30 minute interval gives 45 > 30, so registration
        // starts.
        if (System.currentTimeMillis() - j > interval) {
            Logger3.verbose("[RC]NetworkChangeReceiver", "startRegistHttpRegisterWhenNetworkChange");
            HttpRegistrationManager.getInstance().startHttpRegistration();
        }
    }

    private void onNetworkInactive() {
        Logger3.verbose("[RC]NetworkChangeReceiver", "Internet connection inactive");
    }

    /**
     * Reports availability to PhoneManager; a missing active network counts as unavailable.
     */
    public static void updateNetworkState() {
        ConnectivityManager connMgr = (ConnectivityManager) IxleVanApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

        if (activeNetwork != null) {
            if (activeNetwork.isAvailable()) {
                PhoneManager.setNetworkState(true);
                networkAvailable = true;
                Logger3.info("[RC]NetworkChangeReceiver", "activeNetwork is available");
            } else {
                PhoneManager.setNetworkState(false);
                Logger3.info("[RC]NetworkChangeReceiver", "activeNetwork is unavailable");
            }
        } else {
            PhoneManager.setNetworkState(false);
            Logger3.info("[RC]NetworkChangeReceiver", "activeNetwork is unavailable");
        }

    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger3.info("[RC]NetworkChangeReceiver", "network changed: " + NetworkUtils.getNetworkType() + "=action:" + intent.getAction());
        // Runs before every filter below, so PhoneManager's network state is refreshed even for
        // events that are then dropped.
        updateNetworkState();

        final long currentLoggedInMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        // A mailbox id of 0 is treated as no logged-in user.
        if (currentLoggedInMailboxId == 0) {
            Logger3.info("[RC]NetworkChangeReceiver", "Drop network change event when the mailbox ID is invalid.");
            return;
        }

        boolean isUserVoipEnabled = false;
        try {
            // If the database is closed, the flag stays false and the event is dropped; an
            // exception while reading the settings also drops the event.
            if (RCMProviderBase.isDatabaseOpen())
                isUserVoipEnabled =
                        RcmProviderHelper.isUserVoipEnabled(context) ||
                                RcmProviderHelper.isUserIncomingCallsEnabled(context);
        } catch (Exception ignore) {
            Logger3.errorWithException("[RC]NetworkChangeReceiver", ignore);
            return;
        }

        if (!isUserVoipEnabled) {
            Logger3.info("[RC]NetworkChangeReceiver", "Drop network change event when VoIP is disabled.");
            return;
        }

        // Together with the check above, an event continues only when the database was open and
        // incoming VoIP calls are enabled.
        if (!RcmProviderHelper.isUserIncomingCallsEnabled(context)) {
            Logger3.info("[RC]NetworkChangeReceiver", "Drop network change event when incoming VoIP call is disabled.");
            return;
        }


        // The pending flag is set before the in-progress check, so a round that is already running
        // sees it in onPostExecute and runs again.
        if (networkLock != null) {
            synchronized (networkLock) {
                networkChangedAgain = true;
            }
        } else {
            Logger3.info("[RC]NetworkChangeReceiver", "the network lock is not initiated");
            networkChangedAgain = true;
        }

        appContext = context;
        if (networkChangeInProgress) {
            Logger3.info("[RC]NetworkChangeReceiver", "is_network_changed=true is_doing_for_network_changed=true. Will try it later...");
        } else {
            // With no network at all, calls that have not reached TALK are hung up at once, before
            // any background work; this happens only when no round is running.
            if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NONE) {
                hangUpConnectingCalls();
            }
            processNetworkChange(appContext);
        }
    }

    private void processNetworkChange(final Context context) {
        // Set at once on the calling thread, so broadcasts arriving before the task runs are only
        // marked pending.
        networkChangeInProgress = true;
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is captured when the round is scheduled; a repeated round captures it
        // again.
        final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

        (new AsyncTask<Void, Void, Void>() {
            // Does no network work; it only clears the pending flag away from the main thread, so
            // changes arriving after this point cause a repeat.
            @Override
            protected Void doInBackground(Void... params) {
                Logger3.verbose("[RC]NetworkChangeReceiver", "Start to process a new job for the network change... task=" + String.valueOf(this));
                if (networkLock != null) {
                    synchronized (networkLock) {
                        networkChangedAgain = false;
                    }
                } else {
                    Logger3.info("[RC]NetworkChangeReceiver", "the network lock is not initiated");
                    networkChangedAgain = false;
                }
                networkChangeInProgress = true;
                Logger3.info("[RC]NetworkChangeReceiver", "is_network_changed=false set by doInBackground is_doing_for_network_changed=true. Doing...");

                return null;
            }

            // AsyncTask runs this on the main thread; the handling below uses the network captured
            // when the round was scheduled.
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                Logger3.info("[RC]NetworkChangeReceiver", "executing: " + activeNetwork);
                ConnectionInfoManager connectionManager = new ConnectionInfoManager(context);
                // Connected or still connecting is enough to be handled as an active network.
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                    handleNetworkChange(context, connectionManager, activeNetwork);
                } else {
                    boolean isVoipSwitchedOn_User3g4g = RcmProviderHelper.isUser3g4gVoipEnabled(context);
                    // With 3G/4G VoIP on and mobile data enabled and available, a missing active
                    // network is only logged and not treated as inactive.
                    if (isVoipSwitchedOn_User3g4g && connectionManager.isMobileDataEnabled() && connectionManager.isMobileAvailable()) {
                        Logger3.verbose("[RC]NetworkChangeReceiver", "Internet connection inactive, but the mobile data is enable and mobile network is available.");
                    } else {
                        onNetworkInactive();
                    }
                }

                // Cleared before the pending check, so the repeated round below can set it again.
                networkChangeInProgress = false;

                if (networkChangedAgain) {
                    Logger3.verbose("[RC]NetworkChangeReceiver", "Network is changed again. Let us do it again.");
                    // Repeats with the latest context from onReceive rather than the context of
                    // the round that just finished.
                    processNetworkChange(appContext);
                }

                Logger3.verbose("[RC]NetworkChangeReceiver", "Finished one round of doing the job for the network change!!!. task=" + String.valueOf(this));
            }
        }).execute();

    }

    /**
     * A held call is counted as active too, so the result is true exactly when any call is neither
     * FINISHED nor TERMINATED.
     */
    private boolean hasActiveOrHeldCalls() {
        int heldCallsCount = 0;
        int activeCallsCount = 0;
        for (TelephonyCall call : PhoneManager.calls()) {
            if (!(call.state() == CallState.FINISHED || call.state() == CallState.TERMINATED)) {
                activeCallsCount++;
                if (call.getMedia().isHold()) {
                    heldCallsCount++;
                }
            }
        }

        return activeCallsCount != 0 || heldCallsCount != 0;
    }

    /**
     * Returns false while a round is running or a change is waiting for one.
     */
    public static boolean isNetworkReady() {

        if (networkChangedAgain || networkChangeInProgress) {
            Logger3.verbose("[RC]NetworkChangeReceiver", "The network is not ready. is_network_changed=" + networkChangedAgain + " is_doing_for_network_changed=" + networkChangeInProgress);
            return false;
        } else {
            return true;
        }
    }

    public void hangUpConnectingCalls() {
        for (TelephonyCall call : PhoneManager.calls()) {
            // Ends every call whose state is not FINISHED, TERMINATED or TALK.
            if (!(call.state() == CallState.FINISHED || call.state() == CallState.TERMINATED) && !(call.state() == CallState.TALK)) {
                Logger.d("Going to end the call on the Connecting status");
                call.hangUp();
            }
        }
    }

    private void showVoipCallStatus(Context mContext) {
        // Nothing is launched while the in-call screen is already visible.
        if (!VoipCallStatusActivity.inCallScreenVisible) {
            Intent iVoipIntent = new Intent(mContext, VoipCallStatusActivity.class);
            // NEW_TASK is needed to start an activity from a non-activity context such as a
            // receiver.
            iVoipIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Uses the call id from the status notification; if no call matches that id, no
            // activity is started.
            long callId = RcmStatusNotification.getInstance().getCurrentCallId();
            TelephonyCall call = PhoneManager.getTelephonyCallById(callId);
            if (call != null) {
                // Incoming calls get type 2 with the id under the incoming-info key, and outgoing
                // calls get type 1 with the id under the outgoing-id key.
                if (call.callInfo().isIncoming()) {
                    iVoipIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", 2);
                    iVoipIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_INCOMING_CALL_INFO", callId);
                } else {
                    iVoipIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", 1);
                    iVoipIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID", callId);
                }
                // Marks the launch as caused by VoIP over mobile data being turned off.
                iVoipIntent.putExtra("com.ixlevan.android.intent.extra.IS_FROM_VOIP_OVER_WWAN_DISABLE", true);
                mContext.startActivity(iVoipIntent);
            }
        }
    }
}
