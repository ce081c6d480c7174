/*
 * Opened from the VoIP block or availability notification: it adds the VoIP-unavailable flag to
 * its own starting intent, hands that intent to LoginScreen.Launcher, and finishes at once so no
 * screen of its own stays behind.
 */
package com.ixlevan.android.wtl.support;

import android.content.Intent;
import android.os.Bundle;

import com.lorsatec.android.activity.RCMActivity;
import com.ixlevan.android.LoginScreen;

public class VoipUnavailableLauncher extends RCMActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent starter = getIntent();
        starter.putExtra("com.ixlevan.android.intent.extra.EXTRA_VOIP_UNAVAILABLE", true);
        LoginScreen.Launcher.launch(this, starter);
        finish();
    }
}
