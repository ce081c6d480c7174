package com.ixlevan.android.voip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.ringout.OutgoingCallLauncher;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.RcException;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.utils.AccountManagment;

/**
 * Takes over the phone's ACTION_CALL for tel: numbers (switched on and off as a component by the
 * native-call settings) and places the call like the app's own call buttons. Also places an
 * outgoing VoIP call: it creates the call and opens the call screen on it.
 */
public class VoipCallAgentActivity extends OutgoingCallLauncher {
    private static final String TAG = "[RC]VoipCallAgentActivity";

    /**
     * Returns false, creating nothing, when there is no SIP account (no HTTP registration yet) or
     * the engine refuses the call; the caller then falls back to RingOut.
     */
    public static boolean placeCall(Context context, String toNumber, String toName, String callerId,
                                    String parkLocation, Parcelable switchCall) {
        AccountAuthority account = AccountManagment.getAccount(context);
        if (account == null) {
            Logger3.warn(TAG, "placeCall(): no SIP account");
            return false;
        }
        TelephonyCall call;
        try {
            call = PhoneManager.createOutgoingCall(account, true, null);
        } catch (RcException e) {
            Logger3.error(TAG, "placeCall(): " + e);
            return false;
        }
        if (call == null) {
            return false;
        }
        Intent intent = new Intent(context, VoipCallStatusActivity.class);
        intent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", 1);
        intent.putExtra("com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID", call.getId());
        intent.putExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER", toNumber);
        intent.putExtra("com.ixlevan.android.intent.extra.CALL_TO_NAME", toName);
        if (callerId != null) {
            intent.putExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID", callerId);
        }
        intent.putExtra("FROM_PARK_LOCATION", parkLocation);
        intent.putExtra("FROM_CALL_SWITCH", switchCall);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }
}
