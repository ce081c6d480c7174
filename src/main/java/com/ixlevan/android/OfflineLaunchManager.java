/*
 * Drives an offline-launch REST procedure from messages handled on the given Looper. Messages are
 * acted on only while the manager is active; otherwise they go to Handler's default handling.
 * Action strings arrive through MSG_ACTION_RECEIVED. An offline launch or any unlisted action
 * starts the BackgroundRestProcedure when the state is pending and a network is available. REST
 * success deactivates the manager and REST failure returns it to pending. Login exceptions return
 * to pending until the retry limit is reached; then everything is reset and a force-logout
 * broadcast is sent. State, the active flag and the retry count are guarded by the instance
 * monitor.
 */
package com.ixlevan.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.utils.NetworkUtils;

public class OfflineLaunchManager extends Handler {
    private static final int MSG_START_REQUESTED = 0x01;
    private static final int MSG_STOP_REQUESTED = 0x02;
    private static final int MSG_PENDING_REQUEST = 0x03;
    private static final int MSG_RESET = 0x04;
    private static final int MSG_ACTION_RECEIVED = 0x05;

    public static final String ACTION_OFFLINE_LAUNCH = "com.ixlevan.android.intent.action.ACTION_OFFLINE_LAUNCH";
    public static final String ACTION_OFFLINE_LAUNCH_REST_SUCCESS = "com.ixlevan.android.intent.action.ACTION_OFFLINE_LAUNCH_REST_SUCCESS";
    public static final String ACTION_OFFLINE_LAUNCH_REST_FAILED = "com.ixlevan.android.intent.action.ACTION_OFFLINE_LAUNCH_REST_FAILED";
    public static final String ACTION_OFFLINE_LAUNCH_LOGIN_EXCEPTION = "com.ixlevan.android.intent.action.ACTION_OFFLINE_LAUNCH_LOGIN_EXCEPTION";

    /**
     * shouldRetry allows three retries, so the fourth login exception forces logout.
     */
    private static final int MAX_LOGIN_RETRY_COUNT = 3;

    /**
     * setActive(true) sets PENDING, startProcedure sets IN_PROGRESS, a start message sets
     * RESUMING, and deactivation or reset returns the state to INACTIVE.
     */
    private static final int STATE_INACTIVE = 0;
    private static final int STATE_PENDING = 1;
    private static final int STATE_IN_PROGRESS = 2;
    private static final int STATE_RESUMING = 3;

    private Context context;
    private BackgroundRestProcedure restProcedure;
    private boolean active;
    private int state;
    private int retryCount;

    public boolean isActive() {
        synchronized (this) {
            return active;
        }
    }

    public void setActive(boolean active) {
        // State and active are updated in separate synchronized blocks, so a reader may briefly
        // see the new state alongside the old active flag.
        if (active) setState(STATE_PENDING);
        else
            setState(STATE_INACTIVE);
        synchronized (this) {
            this.active = active;
        }
    }

    private int getState() {
        synchronized (this) {
            return state;
        }
    }

    private void setState(int state) {
        synchronized (this) {
            this.state = state;
        }
    }

    private boolean shouldRetry() {
        synchronized (this) {
            // Post-increment compares the old count: values 0, 1 and 2 return true and 3 returns
            // false, and the count keeps growing on each call.
            return retryCount++ < MAX_LOGIN_RETRY_COUNT;
        }
    }

    private void startProcedure() {
        setState(STATE_IN_PROGRESS);
        restProcedure.authorizeInBackground();
    }

    private void resumeProcedure() {
        restProcedure.resume();
    }

    public OfflineLaunchManager(Looper looper, Context context) {
        super(looper);
        this.context = context;
        resetState();
    }

    private void resetState() {
        synchronized (this) {
            this.active = false;
            this.state = STATE_INACTIVE;
            this.retryCount = 0;
            // Creates a fresh BackgroundRestProcedure, so later starts never reuse a stopped one.
            this.restProcedure = new BackgroundRestProcedure();
        }
    }

    private void onOfflineLaunch() {
        UserSettings userSettings = UserSettings.getInstance();
        long mailboxId = userSettings.getCurrentMailboxId();

        // Contacts are initialised for the current mailbox even when the procedure does not start.
        ContactManager.getInstance().initForMailbox(mailboxId);

        if (this.isActive()) {
            NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();

            // A null or NONE network type leaves the state pending, so a later action can still
            // start the procedure.
            if (networkType != null && networkType != NetworkUtils.NetworkType.NONE) {
                if (getState() == STATE_PENDING) {
                    startProcedure();
                }
            }
        }
    }

    private void onStopRequested() {
        if (restProcedure != null) {
            restProcedure.stop();
        }
        // Stop and reset both end in resetState, which clears active, so further messages are
        // ignored until setActive(true) is called.
        resetState();
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // While inactive, every message, including start and stop, falls through to
            // Handler.handleMessage.
            if (!isActive()) {
                super.handleMessage(msg);
            } else {
                switch (msg.what) {
                    case MSG_START_REQUESTED:
                        onStartRequested();
                        break;
                    case MSG_STOP_REQUESTED:
                        onStopRequested();
                        break;
                    case MSG_PENDING_REQUEST:
                        markPending();
                        break;
                    case MSG_RESET:
                        onStopRequested();
                        break;
                    case MSG_ACTION_RECEIVED:
                        onActionReceived(msg.getData().getString("action_key"));
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Errors are logged here instead of propagating to the looper thread.
            Logger3.error("[RC]AppOfflineLaunchManager", t.toString());
        }
    }

    /**
     * Each of these broadcasts does nothing when the application context is null.
     */
    public static void broadcastRestSuccess() {
        Context context = IxleVanApp.getAppContext();
        if (context != null) {
            context.sendBroadcast(new Intent(ACTION_OFFLINE_LAUNCH_REST_SUCCESS));
        }
    }
    public static void broadcastRestFailed() {
        Context context = IxleVanApp.getAppContext();
        if (context != null) {
            context.sendBroadcast(new Intent(ACTION_OFFLINE_LAUNCH_REST_FAILED));
        }
    }
    public static void broadcastLoginException() {
        Context context = IxleVanApp.getAppContext();
        if (context != null) {
            context.sendBroadcast(new Intent(ACTION_OFFLINE_LAUNCH_LOGIN_EXCEPTION));
        }
    }
    private void onStartRequested() {
        setState(STATE_RESUMING);
        resumeProcedure();
    }

    private void deactivate() {
        setActive(false);
    }

    private void markPending() {
        setState(STATE_PENDING);
    }

    private void onRestSuccess() {
        this.setActive(false);
    }

    private void onRestFailed() {
        setState(STATE_PENDING);
    }

    private void onLoginException() {
        // Each login exception uses up one retry, whether or not it leads to logout.
        boolean shouldRetry = shouldRetry();
        if (shouldRetry) {
            setState(STATE_PENDING);
        }
        else {
            try {
                resetState();
                // resetState runs before the broadcast, so the manager is already inactive when
                // the logout starts.
                context.sendBroadcast(new Intent("com.ixlevan.android.intent.action.FORCE_LOGOUT"));
            } catch (Throwable t) {
                Logger3.error("[RC]AppOfflineLaunchManager", t.toString());
            }
        }
    }

    private void onActionReceived(String action) {
        try {
            if (isActive()) {
                Logger2.debug("[RC]AppOfflineLaunchManager", "offline action=" + action);

                // A null action matches none of the constants and takes the final branch.
                if (ACTION_OFFLINE_LAUNCH.equals(action)) {
                    onOfflineLaunch();
                } else if (ACTION_OFFLINE_LAUNCH_REST_SUCCESS.equals(action)) {
                    onRestSuccess();
                } else if (ACTION_OFFLINE_LAUNCH_REST_FAILED.equals(action)) {
                    onRestFailed();
                } else if (ACTION_OFFLINE_LAUNCH_LOGIN_EXCEPTION.equals(action)) {
                    onLoginException();
                } else {
                    // Any other action retries the start under the same network and pending checks
                    // as an offline launch, but without initialising contacts.
                    NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();

                    if ((networkType != null) &&
                        (networkType != NetworkUtils.NetworkType.NONE) &&
                        (isActive())) {
                        if (getState() == STATE_PENDING) {
                            startProcedure();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Logger3.info("[RC]AppOfflineLaunchManager", "onActionReceived error=" + t.toString());
        }
    }
}
