/*
 * Walks the user through terms acceptance and then an emergency-service notice, one dialog at a
 * time, and tells the listener when both are done. checkTosAndE911 starts at STATE_TOS_EULA on the
 * UI thread; showState shows the first dialog whose step GeneralSettings does not yet record for
 * the brand, and each dialog's dismiss listener resumes the flow at the next state.
 */
package com.ixlevan.android.utils.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.settings.TermsWebViewDialog;
import com.ixlevan.android.utils.UserInfoUtils;

public class EulaDialogsOperator {
    private static final String TAG = "Eula911DialogsOperator";

    private Activity activity;
    private Dialog eulaDialog;

    private Dialog e911Dialog;

    private EulaFlowListener lifeCircleListener;

    /**
     * Both arguments are required; a null throws IllegalArgumentException.
     */
    public EulaDialogsOperator(Activity context, EulaFlowListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        if (listener == null) {
            throw new IllegalArgumentException("lifeCircleListener");
        }

        activity = context;
        lifeCircleListener = listener;
    }

    public interface EulaFlowListener {
        void onFlowFinished();
    }

    public void checkTosAndE911() {
        Logger3.info(TAG, "tosEula911Checks");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showState(STATE_TOS_EULA);
            }
        });
    }

    private static final int STATE_TOS_EULA = 1;
    private static final int STATE_TOS_911 = 2;
    private static final int STATE_FINISHED = 3;

    /**
     * Each state either shows its dialog and returns, or falls through to the next. Example: terms
     * accepted but the notice not executed skips to STATE_TOS_911 and shows that dialog; with both
     * recorded, onFlowFinished runs at once. A step whose dialog is already on screen counts as
     * passed and the next one is checked.
     */
    private void showState(int theState) {
        int state = theState;

        if (state == STATE_TOS_EULA) {
            Logger3.info(TAG, "state STATE_TOS_EULA");
            if (!GeneralSettings.getInstance().hasAcceptedTos(UserInfoUtils.getBrandId2(activity))
                    && (eulaDialog == null || !eulaDialog.isShowing())) {
                if (eulaDialog == null) {
                    eulaDialog = createTosDialog();
                }
                Logger3.info(TAG, "mEulaDialog show");
                // A finishing activity gets no dialog, yet the method still returns, so the flow
                // halts here until showState runs again.
                if (!activity.isFinishing()) {
                    eulaDialog.show();
                }
                return;
            } else {
                state = STATE_TOS_911;
            }
        }

        if (state == STATE_TOS_911) {
            Logger3.info(TAG, "state STATE_TOS_911");
            if (!GeneralSettings.getInstance().isTos911Executed(UserInfoUtils.getBrandId2(activity))
                    && (e911Dialog == null || !e911Dialog.isShowing())) {
                if (e911Dialog == null) {
                    e911Dialog = createE911Dialog();
                }
                Logger3.info(TAG, "m911Dialog show");
                if (!activity.isFinishing()) {
                    e911Dialog.show();
                }
                return;
            } else {
                state = STATE_FINISHED;
            }
        }

        if (state == STATE_FINISHED) {
            Logger3.info(TAG, "STATE_FINISHED");
            lifeCircleListener.onFlowFinished();
        }
    }

    private Dialog createTosDialog() {
        Dialog eulaDialog = TermsWebViewDialog.createEulaDialog(activity);
        // Any dismissal moves to STATE_TOS_911 without checking acceptance again; that step reads
        // its own setting.
        eulaDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showState(STATE_TOS_911);
            }
        });

        return eulaDialog;
    }

    private Dialog createE911Dialog() {
        Dialog e911Dialog = TermsWebViewDialog.createEmergencyDialog(activity, false);
        // Dismissal ends the flow through STATE_FINISHED, which calls onFlowFinished whatever the
        // user chose.
        e911Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showState(STATE_FINISHED);
            }
        });

        return e911Dialog;
    }

    public boolean isDialogShowing() {
        return eulaDialog != null && eulaDialog.isShowing() || e911Dialog != null && e911Dialog.isShowing();
    }

    public void dismissDialogs() {
        // Dismissing here runs each dialog's dismiss listener, so the flow advances just as after
        // a user dismissal.
        if (eulaDialog != null && eulaDialog.isShowing()) {
            eulaDialog.dismiss();
        }
        if (e911Dialog != null && e911Dialog.isShowing()) {
            e911Dialog.dismiss();
        }
    }
}
