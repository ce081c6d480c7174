/*
 * Runs when the receiver gets a broadcast; it does not check the action. If the status
 * notification holds a current call that is still live, it brings that call's screen back to the
 * front. An unanswered incoming call gets the ringing screen, or a heads-up notification when
 * overlay permission is needed. Every other live call gets the call status screen, unless the
 * phone's cellular line is busy.
 */
package com.ixlevan.android.wtl.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ixlevan.android.RcmStatusNotification;
import com.ixlevan.android.notifications.IncomingCallHeadsUpNotification;
import com.ixlevan.android.utils.NotificationUtils;
import com.ixlevan.android.voip.VoipCallStatusActivity;
import com.ixlevan.android.voip.VoipInCall;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

public class UserPresentsReciever extends BroadcastReceiver {

    @Override
     public void onReceive(Context context, Intent intent) {
        Logger.d("UserActionReceiver ACTION_USER_PRESENT is received.");

         // -1 means the status notification has no current call, so there is nothing to show.
         long rcCallId = RcmStatusNotification.getInstance().getCurrentCallId();
         if (rcCallId == -1) {
            return;
         }

         //check call still active:
         TelephonyCall call = PhoneManager.getTelephonyCallById(rcCallId);
         // A failed lookup, an ended call and an incoming call already processed all count as
         // inactive, and nothing is launched.
         if (call == null || call.state() == CallState.FINISHED || call.state() == CallState.TERMINATED
                 || (call.callInfo().isIncoming() && call.callInfo().isProcessed())
                 ) {
             Logger.w("UserActionReceiver: RC Call ID " + rcCallId + " is not active. Invalidate.");
             return;
         }

         // Only an incoming call still INITIAL and not yet processed gets the answer screen; an
         // outgoing call or an incoming call in a later state falls through to the status screen.
         if (call.state() == CallState.INITIAL && call.callInfo().isIncoming() && !call.callInfo().isProcessed()) {
             //start incoming call activity
             Intent i = buildIncomingCallIntent(context, call);
             if (i != null) {
                     Logger.d("UserActionReceiver Start activity.");
                     // When overlay permission is needed, the heads-up notification is shown
                     // instead of starting the activity.
                     if (NotificationUtils.needsOverlayPermission()) {
                         IncomingCallHeadsUpNotification.getInstance().showIncomingCallNotification(call);
                     } else {
                         context.startActivity(i);
                     }
             }
         } else {
             //start VoipCallStatusScreen screen (if it's not GSM call)
             TelephonyManager teleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
             // Any non-idle cellular state, ringing or off-hook, returns early so the VoIP screen
             // does not cover a cellular call.
             if (teleManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                 //user on GSM call. Do nothing.
                 return;
             }

             Logger.d("User unlocked, has active calls, not GSM, launching VoipStatusActivity");
             Intent callScreenIntent = new Intent(context, VoipCallStatusActivity.class);
             // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
             callScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                     | Intent.FLAG_FROM_BACKGROUND);

             // The call type extra pairs with the id extra: 2 goes with the incoming-call-info key
             // and 1 with the outgoing-call-id key.
             if (call.callInfo().isIncoming()) {
                 callScreenIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, call.getId());
                 callScreenIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", 2);
             } else {
                 callScreenIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", 1);
                 callScreenIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID", call.getId());
             }
             context.startActivity(callScreenIntent);
         }

     }

    /**
     * Builds the VoipInCall intent with the call id and the size of PhoneManager.calls(); that
     * count is not filtered by call state.
     */
    private Intent buildIncomingCallIntent(Context context, TelephonyCall call) {
        Intent intent = new Intent(context, VoipInCall.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_FROM_BACKGROUND);

        intent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, call.getId());
        intent.putExtra("com.ixlevan.android.intent.extra.VOIP_INCOMING_CALL_INFO_CALL_COUNT",
                PhoneManager.calls().size());

        return intent;
    }
}
