package com.ixlevan.android.communicate.thirdpartyapp;

import android.app.Activity;

/**
 * Opens the meetings companion app or its store page.
 */
public class MeetingAppLauncher extends ThirdPartyAppLauncher {
    public static final String MEETINGS_PACKAGE = "com.ixlevan.android.meetings";

    public MeetingAppLauncher(Activity activity) {
        super(activity, MEETINGS_PACKAGE);
    }
}
