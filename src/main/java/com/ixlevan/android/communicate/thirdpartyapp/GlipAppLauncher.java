/*
 * Ties a ThirdPartyAppLauncher for the companion app to TimedProgressTask's wait callbacks: the
 * app launches when the wait starts, and finishing or cancelling the wait calls cancelPending.
 * isInstalled only checks that the package exists, while isGlipInstalled also needs a trusted
 * signature through BadgeInfo; the wait is enabled by isInstalled.
 */
package com.ixlevan.android.communicate.thirdpartyapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the Glip companion app (or its store page); launchWithParams hands it the contact's
 * phones, e-mails and mailbox id, each value mapped to its kind.
 */
public class GlipAppLauncher extends TimedProgressTask {
    public static final String EXTRA_PARAMS = "com.ixlevan.android.extra.GLIP_PARAMS";

    private final ThirdPartyAppLauncher launcher;

    public GlipAppLauncher(Activity activity) {
        super(activity);
        launcher = new ThirdPartyAppLauncher(activity, BadgeInfo.GLIP_PACKAGE);
    }

    public boolean isInstalled() {
        return launcher.isInstalled();
    }

    public boolean isGlipInstalled() {
        return BadgeInfo.isGlipInstalled(launcher.context);
    }

    public void launch() {
        launcher.launch();
    }

    public void launchWithParams(Map<String, String> params) {
        Intent extras = new Intent();
        // Copies params into a HashMap, which is Serializable, so it can ride in the intent;
        // launch merges these extras into the app's launch intent and drops them when only the
        // store page opens.
        extras.putExtra(EXTRA_PARAMS, new HashMap<String, String>(params));
        launcher.launch(extras);
    }

    @Override
    public void onWaitStarted() {
        launch();
    }

    @Override
    public void onWaitFinished(String message, Context context) {
        cancelPending();
    }

    @Override
    public void onCancelled() {
        cancelPending();
    }

    @Override
    public boolean isWaitEnabled() {
        return isInstalled();
    }
}
