/*
 * Gives the app's plain activities shared lifecycle steps. onCreate locks the orientation, colours
 * the status bar and makes the password-invalid receiver. onResume and onPause start and stop
 * matching listeners and monitoring, and flip the RCBehaviorHelper flags. onStop hands the
 * consumed pending behavior to FlurryEvents. Subclasses adjust this through requestPasswordDialog
 * and the two boolean hooks.
 */
package com.lorsatec.android.activity;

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
import com.ixlevan.android.contacts.CloudContactSyncService;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.ibo.IboUtils;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.tutorial.TutorialActivity;
import com.ixlevan.android.utils.reporting.AppdynamicsReporter;
import com.ixlevan.android.utils.reporting.TraceLogger;
import com.ixlevan.android.utils.ui.ActivityUtils;

/**
 * Base for plain activities, with RCMFragmentActivity's lifecycle steps. The launcher (LoginScreen)
 * derives from it and opens the database itself, so there is no restart when the database is closed.
 */
public class RCMActivity extends TutorialActivity {
    /**
     * Set only through requestPasswordDialog. It is read in onActivityResult together with the
     * behavior-active flag.
     */
    private boolean passwordDialogPending = false;
    /**
     * Last known orientation, UNDEFINED until onStart runs refreshOrientation. On tablets,
     * onConfigurationChanged replaces it with what trackRotation returns.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Created in onCreate. onPause and onResume use it without a null check, so they rely on
     * onCreate having run.
     */
    RCPasswordInvalidReceiver passwordInvalidReceiver = null;

    /**
     * Lets onActivityResult() show the VoIP auto turn-on dialog when the behavior flag is set.
     */
    protected final void requestPasswordDialog() {
        this.passwordDialogPending = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger3.info("[RC]RCMActivity", getLocalClassName() + " onCreate");
        // Requested before super.onCreate. A subclass that returns false from shouldApplyUiTheme
        // skips the lock.
        if (shouldApplyUiTheme()) {
            ActivityUtils.lockPortraitIfPhone(this);
        }
        super.onCreate(savedInstanceState);

        passwordInvalidReceiver = new RCPasswordInvalidReceiver(this);

        // setStatusBarColor exists from API 21, and the window paints that colour only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Build.VERSION.SDK_INT >= 21) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            this.getWindow().setStatusBarColor(getResources().getColor(R.color.bgStatusBar));
        }
    }

    @Override
    protected void onStart() {
        Logger3.info("[RC]RCMActivity", getLocalClassName() + " onStart");
        super.onStart();
        refreshOrientation();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Logger3.info("[RC]RCMActivity", getLocalClassName() + " onNewIntent");
        super.onNewIntent(intent);
        refreshOrientation();
    }

    @Override
    protected void onPause() {
        Logger3.info("[RC]RCMActivity", getLocalClassName() + " onPause");
        // Uses the same condition as onResume, so only activities that registered these listeners
        // unregister them.
        if (this instanceof ActivityListener && !isResumeTrackingDisabled()) {
            ForceUpgradeDialogHelper.getInstance().stopListening(this);
            UserCredentialDetectHelper.getInstance().unregisterResetReceiver(this);
        }
        // The behavior stays active until the next onResume clears it. Android delivers
        // onActivityResult before onResume, so the check there sees true on return from another
        // activity.
        RCBehaviorHelper.setBehaviorActive(true);
        RCBehaviorHelper.setPendingBehavior(false);
        passwordInvalidReceiver.stopMonitoring();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Paired with onActivityResumeFinished, which runs just before super.onResume, so the two
        // bracket the resume steps between them.
        ContactManager.getInstance().onActivityResumeStarted();

        Logger3.info("[RC]RCMActivity", getLocalClassName() + " onResume");
        TraceLogger.trace(getLocalClassName() + " onResume()");
        if (this instanceof ActivityListener && !isResumeTrackingDisabled()) {
            ForceUpgradeDialogHelper.getInstance().startListening(this);
            UserCredentialDetectHelper.getInstance().registerResetReceiver(this);
        }
        // This may start the error screen and finish, but the steps below still run for this
        // resume.
        showGeneralErrorIfNeeded();
        // When a behavior is pending, sync starts with codes 102 and 103; activities implementing
        // ActivityCallback skip it.
        if (RCBehaviorHelper.hasPendingBehavior() && !(this instanceof ActivityCallback)) {
            Logger3.info("[RC]RCMActivity", getLocalClassName() + " onResume, app from background!");
            CloudContactSyncService.startSync(this, 102);
            CloudContactSyncService.startSync(this, 103);
        }
        IboUtils.checkDialingPlanRemoved(this);
        IboUtils.checkDialingPlanSelected(this);
        AppdynamicsReporter.clearState();
        // Cleared after the checks above, pairing with the true that onPause sets.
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
        Logger3.info("[RC]RCMActivity", getLocalClassName() + " onStop");
        super.onStop();
        // Runs after super.onStop; consumePendingBehavior's result becomes the argument of the
        // user id update.
        FlurryEvents.updateUserId(this, RCBehaviorHelper.consumePendingBehavior(this));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig != null) {
            if (ActivityUtils.isTablet()) {
                // Passes the new and the stored orientation, and keeps the result as the stored
                // value for the next rotation.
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
            DialogHelper.createVoipAutoTurnOnDialog(this).show();
        }
    }

    protected final void refreshOrientation() {
        FlurryEvents.logOrientation(this);
        orientation = FlurryEvents.getOrientation(this);
    }

    protected void showGeneralErrorIfNeeded() {
        if (GeneralSettings.getInstance().isInternalError()) {
            Intent newActivity = new Intent(this, GeneralErrorActivity.class);
            newActivity.putExtra("com.ixlevan.android.intent.extra.ACTION_GENERAL_ERROR_TEXT",
                    getString(R.string.internal_error_msg));
            newActivity.putExtra("com.ixlevan.android.intent.extra.ACTION_GENERAL_ERROR_HEADER",
                    getString(R.string.internal_error_header));
            startActivity(newActivity);
            // Finishing removes this activity from behind the error screen.
            finish();
        }
    }

    /**
     * Subclasses return true to skip the force-upgrade and credential-reset listeners in both
     * onResume and onPause.
     */
    protected boolean isResumeTrackingDisabled() {
        return false;
    }

    protected boolean shouldApplyUiTheme() {
        return true;
    }
}
