package com.ixlevan.android.calendar;

import android.content.Context;

import com.ixlevan.wtl.client.PhoneManager;

/**
 * Joining a meeting over VoIP asks first while another call is active, since it puts that call
 * on hold.
 */
public class JoinConferenceChecker {
    public JoinConferenceChecker(Context context) {
    }

    public boolean shouldConfirm() {
        return !PhoneManager.activeCalls().isEmpty();
    }
}
