/*
 * On VoIP or SIP register broadcasts, works out a VoIP state and compares it with the last one
 * seen. A change into or out of state 2 either opens the call status screen flagged as blocking or
 * posts a notification. Each broadcast with state 1 schedules a check five seconds later. That
 * check hangs up ringing incoming calls and, when exactly one live call is a connecting outgoing
 * call, opens the call screen flagged as unavailable. lastVoipState is static and shared by every
 * instance, while the handler and isInDelay belong to one receiver instance.
 */
package com.ixlevan.android.wtl.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.ixlevan.android.ApplicationStateMonitor;
import com.ixlevan.android.R;
import com.ixlevan.android.RcmStatusNotification;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.NotificationUtils;
import com.ixlevan.android.voip.VoipAvailability;
import com.ixlevan.android.voip.VoipCallStatusActivity;
import com.ixlevan.wtl.client.CallInfo;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

public class VoipUnavailableReceiver extends BroadcastReceiver {

    /**
     * new Handler() binds to the Looper of the thread that creates the receiver, and the delayed
     * check runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Keeps this instance from scheduling a second delayed check while one is pending.
     */
    private boolean isInDelay;
    /**
     * Starts at 0, so a first broadcast whose state is 0 is not treated as a change.
     */
    private static int lastVoipState;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.ixlevan.android.intent.action.ACTION_VOIP_REGISTER".equals(intent.getAction())
            || "com.ixlevan.android.intent.action.ACTION_SIP_REGISTER".equals(intent.getAction())) {
            int newVoipState = getVoipState(context);
            com.lorsatec.android.logging.Logger3.warn("[RC]VoipUnavailableReceiver",
                    String.format("on Receive ACTION_VOIP_REGISTER or ACTION_SIP_REGISTER. " +
                            "current VoIP state: %d new VoIP state: %d", lastVoipState, newVoipState));

            // Only transitions reach the blocking logic: last 0 and new 2 calls
            // startCheckVoipBlocking(2, 0), while a repeated 2 does nothing.
            if (newVoipState != lastVoipState) {
                startCheckVoipBlocking(context, newVoipState, lastVoipState);
            }

            // Unlike the blocking check, this runs on every broadcast with state 1, not only on a
            // change; isInDelay keeps the checks from stacking.
            if (newVoipState == 1) {
                scheduleDelayedCheck(context);
            }

            // Updated after both checks, so startCheckVoipBlocking is handed the previous value.
            lastVoipState = newVoipState;
        } else {
            com.lorsatec.android.logging.Logger3.warn("[RC]VoipUnavailableReceiver", "onReceive return, not supported action: " + intent.getAction() + ", return");
        }
    }

    // 0: available, 1: unavailable, 2: blocking
    private int getVoipState(Context context) {
        // Tests run in order: not available (3) wins over country blocking (2), which wins over
        // unavailable (1), and 0 remains when none applies.
        int voipState = 0;
        if (!VoipAvailability.isAvailable(context)) {
            voipState = 3;
        } else if (RcmProviderHelper.isVoipCountryBlocking(context)) {
            voipState = 2;
        } else if (RcmProviderHelper.isVoipUnavailable(context)) {
            voipState = 1;
        }
        return voipState;
    }

    private void scheduleDelayedCheck(final Context context) {
        com.lorsatec.android.logging.Logger3.info("[RC]VoipUnavailableReceiver",
                "startDelayCheckVoipUnavailable(): starting...mIsInDelay: " + isInDelay
                        + " VoipUnavailableShown: " + VoipCallStatusActivity.inCallScreenVisible);
        // Schedules only when no check is pending, the call screen is not visible and PhoneManager
        // holds at least one call.
        if (!isInDelay) {
            if (!VoipCallStatusActivity.inCallScreenVisible && PhoneManager.calls().size() > 0) {
                isInDelay = true;
                // Fires after 5000 ms; isInDelay is cleared only after the check, so a later
                // broadcast can schedule again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkToShowVoipUnavailable(context);

                        isInDelay = false;
                    }
                }, 1000 * 5);
            }
        }
    }

    private void checkToShowVoipUnavailable(Context context) {
        // Reread when the check fires, so if the unavailable flag cleared during the delay,
        // nothing is done.
        boolean voipUnavailable = RcmProviderHelper.isVoipUnavailable(context);
        if (voipUnavailable && PhoneManager.calls().size() != 0) {
            int connectingCallCount = 0, activeCallCount = 0;
            long connectingCallId = -1;
            for (TelephonyCall call : PhoneManager.calls()) {
                CallInfo callInfo = call.callInfo();
                CallState callState = call.state();
                // Calls with no CallInfo or already ended are skipped; every other call counts as
                // active.
                if (callInfo != null && callState != CallState.FINISHED
                        && callState != CallState.TERMINATED) {
                    com.lorsatec.android.logging.Logger3.info("[RC]VoipUnavailableReceiver",
                            "checkToShowVoipUnavailable(): is incoming..." + callInfo.isIncoming() + ", state: " + callState);

                    activeCallCount++;
                    // In INITIAL or IN_PROGRESS, incoming calls are hung up but still counted as
                    // active, while outgoing calls count as connecting and the last one's id is
                    // kept.
                    if (callState == CallState.INITIAL
                            || callState == CallState.IN_PROGRESS) {

                        if (callInfo.isIncoming()) {
                            com.lorsatec.android.logging.Logger3.info("[RC]VoipUnavailableReceiver",
                                    "checkToShowVoipUnavailable(), Hang up the call, CallId="
                                            + call.getId() + "CallState=" + callState);
                            call.hangUp();
                        } else {
                            connectingCallCount++;
                            connectingCallId = call.getId();
                        }
                    }
                }
            }

            com.lorsatec.android.logging.Logger3.info("[RC]VoipUnavailableReceiver",
                    "checkToShowVoipUnavailable(), connectingCallCount: " + connectingCallCount
                            + ", activeCallCount: " + activeCallCount);
            // The screen opens only when the one live call is a connecting outgoing call. One
            // connecting outgoing call plus another live call gives active 2, so there is no
            // screen; a lone ringing incoming call gives active 1 and connecting 0, so there is no
            // screen.
            if (connectingCallCount == 1 && activeCallCount == 1) {
                notifyCallScreenForVoipUnavailable(context, connectingCallId);
            }
        } else {
            com.lorsatec.android.logging.Logger3.info("[RC]VoipUnavailableReceiver",
                    "checkToShowVoipUnavailable(): return. voipUnavailable: " + voipUnavailable);
        }
    }

    private void notifyCallScreenForVoipUnavailable(Context context, long connectingCallId) {
        com.lorsatec.android.logging.Logger3.info("[RC]VoipUnavailableReceiver",
                "notifyCallScreenForVoipUnavailable(), VoipUnavailableShown: " + VoipCallStatusActivity.inCallScreenVisible);
        // If the call screen is already visible it is left as is.
        if (!VoipCallStatusActivity.inCallScreenVisible) {
            Intent intent = new Intent(context, VoipCallStatusActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", 1);
            intent.putExtra("com.ixlevan.android.intent.extra.IS_FROM_VOIP_UNAVAILABLE", true);
            // The call id is the connecting call's, counted above (the status notification's
            // current call is reset when the telephony service is created again).
            intent.putExtra("com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID", connectingCallId);
            context.startActivity(intent);
        }
    }


    /**
     * Entering state 2 tries the call screen first and falls back to a blocked notification.
     * Leaving state 2 for any other state posts the available notification. Other transitions do
     * nothing here.
     */
    private void startCheckVoipBlocking(Context context, int newVoipState, int currentVoipState) {
        com.lorsatec.android.logging.Logger3.info("[RC]VoipUnavailableReceiver",
                "startCheckVoipBlocking(), newVoipState=" + newVoipState
                        + ", currentVoipState=" + currentVoipState);

        if (newVoipState == 2) {
            if (!checkToShowVoipBlocking(context, newVoipState)) {
                sendVoipBlockNotification(context, true);
            }
        } else if (currentVoipState == 2) {
            sendVoipBlockNotification(context, false);
        }
    }

    /**
     * @return true if VoipBlocking Dialog is shown
     */
    private boolean checkToShowVoipBlocking(Context context, int voipState) {
        boolean isShown = false;
        // The voipState test passes for every call from startCheckVoipBlocking, since it passes 2
        // only; an empty call list goes to the else branch.
        if (voipState == 2 && PhoneManager.calls().size() != 0) {
            int connectingCallCount = 0;
            for (TelephonyCall call : PhoneManager.calls()) {
                CallInfo callInfo = call.callInfo();
                CallState callState = call.state();
                if (callInfo != null && callState != CallState.FINISHED
                        && callState != CallState.TERMINATED) {
                    com.lorsatec.android.logging.Logger3.info("[RC]VoipUnavailableReceiver",
                            "checkToShowVoipBlocking(): is incoming..."
                                    + callInfo.isIncoming() + ", state: " + callState);

                    // Ringing incoming calls (INITIAL or IN_PROGRESS) are hung up and not counted.
                    // Incoming calls in any other live state, and every live outgoing call, are
                    // counted.
                    if (callInfo.isIncoming()) {
                        if (callState == CallState.INITIAL || callState == CallState.IN_PROGRESS) {
                            com.lorsatec.android.logging.Logger3.info("[RC]VoipUnavailableReceiver",
                                    "checkToShowVoipBlocking(), Hang up the call, CallId="
                                            + call.getId() + ", CallState=" + callState);
                            call.hangUp();
                        } else {
                            connectingCallCount++;
                        }
                    } else {
                        connectingCallCount++;
                    }
                }
            }
            // Returns true whenever a call was counted, even if notifyCallScreenForVoipBlocking
            // then opens nothing because the screen is visible or the current call is missing.
            if (connectingCallCount > 0) {
                notifyCallScreenForVoipBlocking(context);
                isShown = true;
            }
            com.lorsatec.android.logging.Logger3.info("[RC]VoipUnavailableReceiver",
                    "checkToShowVoipBlocking(), end, callCount: " + connectingCallCount);

        } else {
            com.lorsatec.android.logging.Logger3.info("[RC]VoipUnavailableReceiver",
                    "checkToShowVoipBlocking(): return. no call or voipState: " + voipState);
        }
        return isShown;
    }

    private void notifyCallScreenForVoipBlocking(Context context) {
        if (VoipCallStatusActivity.inCallScreenVisible) {
            com.lorsatec.android.logging.Logger3.warn("[RC]VoipUnavailableReceiver",
                    "notifyCallScreenForVoipBlocking(), A Voip Dialog is already shown");
        } else {
            // Uses the status notification's current call, not the calls counted by the caller; if
            // the lookup fails or there is no CallInfo, nothing opens.
            long rcCallId = RcmStatusNotification.getInstance().getCurrentCallId();
            TelephonyCall call = PhoneManager.getTelephonyCallById(rcCallId);
            if (call != null && call.callInfo() != null) {
                CallInfo callInfo = call.callInfo();

                Intent intent = new Intent(context, VoipCallStatusActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Same pairing as elsewhere: type 2 with the incoming-call-info key, or type 1
                // with the outgoing-call-id key.
                if (callInfo.isIncoming()) {
                    intent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", 2);
                    intent.putExtra("com.ixlevan.android.intent.extra.VOIP_INCOMING_CALL_INFO", rcCallId);
                } else {
                    intent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", 1);
                    intent.putExtra("com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID", rcCallId);
                }
                intent.putExtra("com.ixlevan.android.intent.extra.IS_FROM_VOIP_BLOCKING", true);
                context.startActivity(intent);
            }
        }
    }

    private void sendVoipBlockNotification(Context context, boolean isBlocked) {
        com.lorsatec.android.logging.Logger3.info("[RC]VoipUnavailableReceiver", " sendVoipBlockNotification, isBlocked: " + isBlocked);

        boolean isVoipEnabled = RcmProviderHelper.isVoipEnabledForTos(context);
        boolean isAppOnForeground = ApplicationStateMonitor.getInstance().isForeground();
        // Posted only when VoIP is enabled for the terms of service and the app is in the
        // background; otherwise it is only logged.
        if (isVoipEnabled && !isAppOnForeground) {
            NotificationManager notificationMgr = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            String title = context.getResources().getString(R.string.app_name);
            String tickText = context.getResources().getString(R.string.messages_notification_ticker);
            int messageStringId = isBlocked ? R.string.voip_unavailable_notification : R.string.voip_available_notification;
            String text = context.getResources().getString(messageStringId);
            Intent intent = new Intent(context, VoipUnavailableLauncher.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
            // notification and updates it in place.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The notification goes on the missed-call channel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                    NotificationUtils.getMissedCallChannelId(context))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_stat_notify_message)
                    .setContentIntent(pendingIntent)
                    .setTicker(tickText)
                    .setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            // Notification id 0 is fixed, so a new blocked or available notice replaces the one
            // already shown under that id.
            notificationMgr.notify(0, builder.build());
        } else {
            com.lorsatec.android.logging.Logger3.warn("[RC]VoipUnavailableReceiver", " sendVoipBlockNotification return, isVoipEnabled: "
                    + isVoipEnabled + ", isAppOnForeground: " + isAppOnForeground);
        }
    }
}
