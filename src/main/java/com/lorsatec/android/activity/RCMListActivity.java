/*
 * List-based counterpart of the fragment base activity, with the same lifecycle wiring of
 * listeners, RCBehaviorHelper flags, error check, dialing-plan checks and contact syncs. Portrait
 * is locked on every onCreate, and the status bar colour is applied on each onResume rather than
 * once. onResume also logs the current locale. The VoIP auto turn-on dialog goes through the
 * managed showDialog and onCreateDialog pair. onPause sets the shared behavior flag to active and
 * onResume clears it, so onActivityResult sees the state between the two.
 */
package com.lorsatec.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.DialogHelper;
import com.lorsatec.android.utils.RCBehaviorHelper;
import com.lorsatec.android.utils.RCPasswordInvalidReceiver;
import com.ixlevan.android.GeneralErrorActivity;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.CloudContactSyncService;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.ibo.IboUtils;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.tutorial.TutorialListActivity;
import com.ixlevan.android.utils.reporting.AppdynamicsReporter;
import com.ixlevan.android.utils.reporting.TraceLogger;
import com.ixlevan.android.utils.ui.ActivityUtils;

public class RCMListActivity extends TutorialListActivity {

    /**
     * Dialog id handled by onCreateDialog; any other id falls through to the superclass.
     */
    static final int DIALOG_VOIP_AUTO_TURN_ON_ID = 8888;

    private boolean passwordDialogPending = false;
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    RCPasswordInvalidReceiver passwordInvalidReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger3.info("[RC]RCMListActivity", getLocalClassName() + " onCreate");
        // No hook can skip this lock; it always runs, and before super.onCreate.
        ActivityUtils.lockPortraitIfPhone(this);
        super.onCreate(savedInstanceState);

        if (!RCMProviderBase.isDatabaseOpen()) {
            Logger3.warn(getClass().getName(), "start application from RCMListActivity");
            // finish() does not return from onCreate, so passwordInvalidReceiver is still built
            // below, and onPause and onResume can use it without a null check.
            finish();

            IxleVanApp.restartApplicationUi(false, "", "", "", true, true, this);

        }

        passwordInvalidReceiver = new RCPasswordInvalidReceiver(this);
    }

    @Override
    protected void onStart() {
        Logger3.info("[RC]RCMListActivity", getLocalClassName() + " onStart");
        super.onStart();
        refreshOrientation();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Logger3.info("[RC]RCMListActivity", getLocalClassName() + " onNewIntent");
        super.onNewIntent(intent);
        refreshOrientation();
    }

    @Override
    protected void onPause() {
        Logger3.info("[RC]RCMListActivity", getLocalClassName() + " onPause");
        // Mirrors the onResume condition so each stopListening and unregisterResetReceiver matches
        // an earlier start or register.
        if (this instanceof ActivityListener && !isResumeTrackingDisabled()) {
            ForceUpgradeDialogHelper.getInstance().stopListening(this);
            UserCredentialDetectHelper.getInstance().unregisterResetReceiver(this);
        }
        // onResume resets this to false; onActivityResult runs before onResume when a result comes
        // back, so it reads true there.
        RCBehaviorHelper.setBehaviorActive(true);
        RCBehaviorHelper.setPendingBehavior(false);
        passwordInvalidReceiver.stopMonitoring();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Re-applied on each resume; setStatusBarColor needs API 21 and only takes effect with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Build.VERSION.SDK_INT >= 21) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.bgStatusBar));
        }

        // Opens the bracket that onActivityResumeFinished closes at the end of onResume.
        ContactManager.getInstance().onActivityResumeStarted();

        Logger3.info("[RC]RCMListActivity", getLocalClassName() + " onResume");
        Configuration configuration = this.getResources().getConfiguration();
        Logger3.info("[RC]RCMListActivity", getLocalClassName() + " Locale: " + configuration.locale.toString());
        TraceLogger.trace(getLocalClassName() + " onResume()");
        if (this instanceof ActivityListener && !isResumeTrackingDisabled()) {
            ForceUpgradeDialogHelper.getInstance().startListening(this);
            UserCredentialDetectHelper.getInstance().registerResetReceiver(this);
        }
        // May start the error screen and finish this activity, but onResume continues with the
        // steps below.
        showInternalErrorIfNeeded();

        // Skipped for ActivityCallback activities even when a pending behavior is set.
        if (RCBehaviorHelper.hasPendingBehavior() && !(this instanceof ActivityCallback)) {
            Logger3.info("[RC]RCMListActivity", getLocalClassName() + " onResume, app from background!");
            CloudContactSyncService.startSync(this, 102);
            CloudContactSyncService.startSync(this, 103);
        }
        IboUtils.checkDialingPlanRemoved(this);
        IboUtils.checkDialingPlanSelected(this);
        AppdynamicsReporter.clearState();
        RCBehaviorHelper.setBehaviorActive(false);

        passwordInvalidReceiver.startMonitoring(this);

        if (!(this instanceof ActivityCallback)) {
            ContactManager.getInstance().onForegroundActivityResumed();
        }
        ContactManager.getInstance().onActivityResumeFinished();
        super.onResume();

    }

    @Override
    protected void onStop() {
        Logger3.info("[RC]RCMListActivity", getLocalClassName() + " onStop");
        super.onStop();

        // Runs after super.onStop, passing the result of consumePendingBehavior straight to
        // updateUserId.
        FlurryEvents.updateUserId(this, RCBehaviorHelper.consumePendingBehavior(this));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig != null) {
            // Tablets only; the returned value becomes the stored orientation used as the previous
            // one on the next rotation.
            if (ActivityUtils.isTablet()) {
                orientation = FlurryEvents.trackRotation(this, newConfig.orientation, orientation);
            }
        } else
            Logger3.error(getClass().getSimpleName(), "onConfigurationChanged:newConfig=null");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (passwordDialogPending && RCBehaviorHelper.isBehaviorActive()) {
            RCBehaviorHelper.setBehaviorMuted(false);
            // showDialog calls onCreateDialog with this id the first time and reuses the managed
            // dialog afterwards.
            showDialog(DIALOG_VOIP_AUTO_TURN_ON_ID);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DIALOG_VOIP_AUTO_TURN_ON_ID:
                result = DialogHelper.createVoipAutoTurnOnDialog(this);
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Sets the baseline orientation that onConfigurationChanged compares against.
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
     * Hook for subclasses: returning true skips the listener and reset receiver steps in both
     * onResume and onPause.
     */
    protected boolean isResumeTrackingDisabled() {
        return false;
    }
}
