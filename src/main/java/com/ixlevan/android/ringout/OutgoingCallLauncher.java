/*
 * Receives an outgoing-call intent and normalizes its number. It then hands the number to
 * RingOutAgent when the main app is alive, or opens the login screen carrying the number. A static
 * pending number, set through updatePendingNumber, lets one matching dial be skipped. The activity
 * finishes on every path.
 */
package com.ixlevan.android.ringout;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.lorsatec.android.activity.RCMActivity;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.IxleVanMain;

/**
 * Takes the number of an outgoing call intent and places the call through RingOut,
 * or opens the login screen when the app is not alive.
 */
public class OutgoingCallLauncher extends RCMActivity {
    /**
     * Shared by all instances and cleared as soon as a dialed number matches it, so it suppresses
     * at most one launch.
     */
    private static String pendingNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String dialerNumber = PhoneNumberUtils.getNumberFromIntent(getIntent(), this);
        if(dialerNumber != null){
            // Letters become digits and separators are removed, e.g. "1-800-FLOWERS" becomes
            // "18003569377".
            dialerNumber = PhoneNumberUtils.stripSeparators(PhoneNumberUtils.convertKeypadLettersToDigits(dialerNumber));
        }
        if(PhoneNumberUtils.compare(pendingNumber, dialerNumber)){
            pendingNumber = null;
            finish();
            return;
        }

        boolean isAlive = IxleVanMain.isAlive();

        if (!TextUtils.isEmpty(dialerNumber)) {
            if(isAlive){
                RingOutAgent callAgent = new RingOutAgent(this);
                // No caller ID is given, so RingOutAgent uses the stored one.
                callAgent.call(dialerNumber, null, null, true);
            } else{
                Intent i = new Intent(this, LoginScreen.class);
                i.putExtra("PhoneNumber", dialerNumber);
                startActivity(i);
            }
        }

        finish();
    }

    public static void updatePendingNumber(String number){
        if(pendingNumber == null || !pendingNumber.equals(number)){
            pendingNumber = number;
        }
    }

}
