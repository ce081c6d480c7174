/*
 * Base fragment activity that wires app-wide checks into the activity lifecycle. onCreate locks
 * phones to portrait, restarts the UI when the provider database is closed and colours the status
 * bar. onResume starts listeners, checks for an internal error and dialing plans, and starts
 * contact syncs when a pending behavior is set; onPause undoes the listeners. The RCBehaviorHelper
 * flags are static state shared across screens: onPause sets behavior active, onResume clears it,
 * and onActivityResult reads it in between. Subclasses tune the flow through
 * isResumeTrackingDisabled, shouldApplyTheme and setPasswordDialogPending.
 */
package com.lorsatec.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.DialogHelper;
import com.lorsatec.android.utils.RCBehaviorHelper;
import com.lorsatec.android.utils.RCPasswordInvalidReceiver;
import com.ixlevan.android.GeneralErrorActivity;
import com.ixlevan.android.MixpanelHelper;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.CloudContactSyncService;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.ibo.IboUtils;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.service.clientInfo.NetworkQualityDetectionHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.tutorial.TutorialFragmentActivity;
import com.ixlevan.android.utils.reporting.AppdynamicsReporter;
import com.ixlevan.android.utils.reporting.TraceLogger;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.wtl.client.PhoneManager;

public class RCMFragmentActivity extends TutorialFragmentActivity {
    /**
     * Set only by setPasswordDialogPending; it is private and never reset here, so once set it
     * stays true for the rest of this instance.
     */
    private boolean passwordDialogPending = false;
    /**
     * Last orientation handed to FlurryEvents; it stays ORIENTATION_UNDEFINED until
     * refreshOrientation runs in onStart.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Built in onCreate and used without a null check in onPause and onResume, so every onCreate
     * path must create it.
     */
    RCPasswordInvalidReceiver passwordInvalidReceiver = null;

    /**
     * Lets onActivityResult() show the VoIP auto turn-on dialog when the behavior flag is set.
     */
    protected final void setPasswordDialogPending() {
        this.passwordDialogPending = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger3.info("[RC]RCMFragmentActivity", getLocalClassName() + " onCreate");
        // Runs before super.onCreate so the orientation lock is in place before the window is set
        // up; a subclass returning false from shouldApplyTheme skips it.
        if (shouldApplyTheme()) {
            ActivityUtils.lockPortraitIfPhone(this);
        }
        super.onCreate(savedInstanceState);

        if (!RCMProviderBase.isDatabaseOpen()) {
            Logger3.warn(getClass().getName(), "start application from RCMFragmentActivity");
            // finish() does not end this method, so the rest of onCreate still runs after the
            // restart is requested, which keeps passwordInvalidReceiver non-null for the onPause
            // that follows.
            finish();

            IxleVanApp.restartApplicationUi(false, "", "", "", true, true, this);

        }

        passwordInvalidReceiver = new RCPasswordInvalidReceiver(this);

        // setStatusBarColor exists only from API 21, and the system draws that colour only when
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set on the window.
        if (Build.VERSION.SDK_INT >= 21) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.bgStatusBar));
        }
    }

    @Override
    protected void onStart() {
        Logger3.info("[RC]RCMFragmentActivity", getLocalClassName() + " onStart");
        super.onStart();
        refreshOrientation();

        // getLocalClassName() is relative to the app package, so this matches only an activity
        // named exactly IxleVanMain there. Renaming or moving it silently turns these steps
        // off, and the same holds in onResume and onStop.
        if ("IxleVanMain".equals(getLocalClassName())) {
            Logger3.info("[RC]RCMFragmentActivity", "App from background. Try to start network quality detection ...");
            NetworkQualityDetectionHelper.setAppInForeground(true);
            NetworkQualityDetectionHelper.startDetectionIfAllowed();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Logger3.info("[RC]RCMFragmentActivity", getLocalClassName() + " onNewIntent");
        super.onNewIntent(intent);
        refreshOrientation();
    }

    @Override
    protected void onPause() {
        Logger3.info("[RC]RCMFragmentActivity", getLocalClassName() + " onPause");
        // Same condition as in onResume, so stopListening and unregisterResetReceiver pair with
        // the calls made there; if isResumeTrackingDisabled changed its answer in between they
        // would no longer pair.
        if (this instanceof ActivityListener && !isResumeTrackingDisabled()) {
            ForceUpgradeDialogHelper.getInstance().stopListening(this);
            UserCredentialDetectHelper.getInstance().unregisterResetReceiver(this);
        }
        // onResume sets this back to false; Android calls onActivityResult before onResume when a
        // started activity returns, so onActivityResult still sees it true.
        RCBehaviorHelper.setBehaviorActive(true);
        RCBehaviorHelper.setPendingBehavior(false);
        passwordInvalidReceiver.stopMonitoring();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Paired with onActivityResumeFinished at the end, bracketing all resume work, including
        // any finish triggered by showInternalErrorIfNeeded.
        ContactManager.getInstance().onActivityResumeStarted();

        Logger3.info("[RC]RCMFragmentActivity", getLocalClassName() + " onResume");
        TraceLogger.trace(getLocalClassName() + " onResume()");
        if (this instanceof ActivityListener && !isResumeTrackingDisabled()) {
            ForceUpgradeDialogHelper.getInstance().startListening(this);
            UserCredentialDetectHelper.getInstance().registerResetReceiver(this);
            // Tracks the screen only when PhoneManager lists no calls: a size of 0 tracks, a size
            // of 1 skips.
            if (PhoneManager.calls().size() == 0) {
                MixpanelHelper.getInstance().trackActivity(this);
            }
        }
        // If this finishes the activity, the remaining resume steps still run because nothing
        // returns early.
        showInternalErrorIfNeeded();
        // Activities implementing ActivityCallback never start these contact syncs, even when a
        // pending behavior is set.
        if (RCBehaviorHelper.hasPendingBehavior() && !(this instanceof ActivityCallback)) {
            Logger3.info("[RC]RCMFragmentActivity", getLocalClassName() + " onResume, app from background!");
            CloudContactSyncService.startSync(this, 102);
            CloudContactSyncService.startSync(this, 103);
        }
        IboUtils.checkDialingPlanRemoved(this);
        IboUtils.checkDialingPlanSelected(this);
        AppdynamicsReporter.clearState();
        RCBehaviorHelper.setBehaviorActive(false);

        if ("IxleVanMain".equals(getLocalClassName())) {
            NetworkQualityDetectionHelper.setAppInForeground(true);
        }

        passwordInvalidReceiver.startMonitoring(this);

        if (!(this instanceof ActivityCallback)) {
            ContactManager.getInstance().onForegroundActivityResumed();
        }
        ContactManager.getInstance().onActivityResumeFinished();
        super.onResume();
    }

    @Override
    protected void onStop() {
        Logger3.info("[RC]RCMFragmentActivity", getLocalClassName() + " onStop");
        super.onStop();
        // Runs after super.onStop; the result of consumePendingBehavior is passed straight to
        // updateUserId.
        FlurryEvents.updateUserId(this, RCBehaviorHelper.consumePendingBehavior(this));

        if ("IxleVanMain".equals(getLocalClassName())) {
            NetworkQualityDetectionHelper.setAppInForeground(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig != null) {
            // Only tablets record rotations, since phones are locked to portrait in onCreate; the
            // returned value replaces orientation and becomes the previous value on the next
            // change.
            if (ActivityUtils.isTablet()) {
                orientation = FlurryEvents.trackRotation(this, newConfig.orientation, orientation);
            }
        } else
            Logger3.error(getClass().getSimpleName(), "onConfigurationChanged:newConfig=null");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both must hold: the flag from setPasswordDialogPending and the active behavior state
        // left by onPause.
        if (passwordDialogPending && RCBehaviorHelper.isBehaviorActive()) {
            RCBehaviorHelper.setBehaviorMuted(false);
            DialogHelper.createVoipAutoTurnOnDialog(this).show();
        }
    }

    /**
     * Logs the current orientation and stores it as the baseline that onConfigurationChanged
     * compares against.
     */
    protected final void refreshOrientation() {
        FlurryEvents.logOrientation(this);
        orientation = FlurryEvents.getOrientation(this);
    }

    private void showInternalErrorIfNeeded() {
        if (GeneralSettings.getInstance().isInternalError()) {
            // 'finish' non finished activity
            Intent newActivity = new Intent(this, GeneralErrorActivity.class);
            newActivity.putExtra("com.ixlevan.android.intent.extra.ACTION_GENERAL_ERROR_TEXT",
                    getString(R.string.internal_error_msg));
            newActivity.putExtra("com.ixlevan.android.intent.extra.ACTION_GENERAL_ERROR_HEADER",
                    getString(R.string.internal_error_header));
            startActivity(newActivity);
            finish();
        }
    }

    /**
     * Hook for subclasses: returning true skips the listener, reset receiver and tracking steps in
     * both onResume and onPause.
     */
    protected boolean isResumeTrackingDisabled() {
        return false;
    }

    /**
     * Hook for subclasses: returning false skips the portrait lock in onCreate.
     */
    protected boolean shouldApplyTheme() {
        return true;
    }
}
