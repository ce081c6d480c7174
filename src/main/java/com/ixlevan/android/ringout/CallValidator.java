package com.ixlevan.android.ringout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.voip.VoipAvailability;
import com.ixlevan.android.voip.VoipCallAgentActivity;

/**
 * Started for result by RingOutAgent with the number to call. Places the call over VoIP when VoIP
 * is available and takes it (with the dial-in suffix, e.g. a host code, after the number), else as a
 * RingOut call in the user's RingOut mode (a one-leg call dials the suffix after the native number), and closes.
 * A park pickup goes over VoIP only: without it the pickup fails, which the Park Locations tab reports.
 */
public class CallValidator extends Activity {
    private static final String TAG = "[RC]CallValidator";
    private static final int RINGOUT_MODE_ANOTHER_PHONE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String toNumber = intent.getStringExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER");
        String toName = intent.getStringExtra("com.ixlevan.android.intent.extra.CALL_TO_NAME");
        String callerId = intent.getStringExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID");
        String dialInSuffix = intent.getStringExtra("com.ixlevan.android.intent.extra.dialin_suffix");
        if (TextUtils.isEmpty(toNumber)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Logger3.info(TAG, "call from: " + intent.getStringExtra("com.ixlevan.android.intent.extra.CALL_FROM"));

        Parcelable switchCall = intent.getParcelableExtra("FROM_CALL_SWITCH");
        // VoIP carries the call when it is available and the user lets outgoing calls use it
        if (VoipAvailability.getVoipState(this) == VoipAvailability.AVAILABLE && RcmProviderHelper.isUserVoipEnabled(this)
                && VoipCallAgentActivity.placeCall(this,
                        PhoneParserProvider.formatE164(toNumber) + (TextUtils.isEmpty(dialInSuffix) ? "" : dialInSuffix), toName, callerId,
                        intent.getStringExtra("FROM_PARK_LOCATION"), switchCall)) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        if (!TextUtils.isEmpty(intent.getStringExtra("FROM_PARK_LOCATION"))) {
            sendBroadcast(new Intent("com.android.action.ACTION_CALL_PICKUP_FAIL"));
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int ringoutMode = RcmProviderHelper.getRingoutMode(this);
        Intent ringOut = new Intent(this, RingOutCall.class);
        ringOut.putExtra("NO_DELAY", intent.getBooleanExtra("NO_DELAY", false));
        ringOut.putExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER", PhoneParserProvider.formatE164(toNumber));
        ringOut.putExtra("com.ixlevan.android.intent.extra.CALL_FROM_NUMBER", PhoneParserProvider.formatE164(ringOutFromNumber(this, callerId)));
        ringOut.putExtra("com.ixlevan.android.intent.extra.CALL_TO_NAME", toName);
        ringOut.putExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID", callerId);
        ringOut.putExtra(".intent.extra.CALL_IS_ONE_LEG", ringoutMode != RINGOUT_MODE_ANOTHER_PHONE);
        ringOut.putExtra("com.ixlevan.android.intent.extra.dialin_suffix", dialInSuffix);
        startActivity(ringOut);
        setResult(RESULT_OK);
        finish();
    }

    /** The number a RingOut call starts from: the RingOut phone in mode 1, else the caller ID (not Blocked), else the login number. */
    public static String ringOutFromNumber(Context context, String callerId) {
        String fromNumber = RcmProviderHelper.getRingoutMode(context) == RINGOUT_MODE_ANOTHER_PHONE
                ? RcmProviderHelper.getRingoutAnotherPhone(context) : callerId;
        if (TextUtils.isEmpty(fromNumber) || TextUtils.equals(fromNumber, "anonymous")) {
            fromNumber = RcmProviderHelper.getLoginNumber(context);
        }
        return fromNumber;
    }
}
