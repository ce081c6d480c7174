/*
 * Shows a blocking emergency-call error dialog, and when the user confirms it either logs the user
 * out or broadcasts a kill-activity action. checkAndShowError is the checking entry point. It logs
 * the mailbox id and the digital line number. It calls showEmergencyError with logout true only
 * when VoIP is fully enabled, the mailbox id is above zero, the digital line number is empty and
 * no logout has started. showEmergencyError checks again that no calls are active before it starts
 * the activity, and onCreate checks active calls once more. The boolean extra carries the choice
 * of action through to the dialog's OK handler.
 */
package com.ixlevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.wtl.client.PhoneManager;

public class EmergencyCallErrorActivity extends Activity {

    /**
     * Intent extra key for the boolean that picks logout (true) or the kill broadcast (false) in
     * the OK handler.
     */
    private static String EXTRA_LOGOUT_TYPE = "is_logout_type";

    /**
     * Set from the intent in onCreate, where a missing extra also gives true, so the default
     * action is logout.
     */
    private boolean logoutType = true;

    static {
        try {
            if (!com.appdynamics.eumagent.runtime.b_2.a) {
                com.appdynamics.eumagent.runtime.b_2.a = true;
            }
        } catch (Throwable e) {}
    }

    /**
     * Starts the error screen only when the active-call list is empty and VoIP is fully enabled,
     * and otherwise does nothing. FLAG_ACTIVITY_NEW_TASK is needed because context may not be an
     * Activity, and Android refuses such starts without it.
     */
    public static void showEmergencyError(Context context, boolean logout) {
        if (PhoneManager.activeCalls().isEmpty() && RcmProviderHelper.isVoipFullyEnabled(context)) {
            Intent intent  = new Intent(context, EmergencyCallErrorActivity.class);
            intent.putExtra(EXTRA_LOGOUT_TYPE, logout);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }


    public static void checkAndShowError(Context context) {
        Logger3.warn("[RC]EmergencyCallErorActivity", "checkAndShowEmergencyError mailboxId: " + UserSettings.getInstance().getCurrentMailboxId() + " DigitalLine: " + RcmProviderHelper.getDigitalLineNumber());
        if (RcmProviderHelper.isVoipFullyEnabled(context)) {
            // A mailbox id of 0 or below counts as not logged in, so no dialog is shown.
            if (UserSettings.getInstance().getCurrentMailboxId() > 0 && TextUtils.isEmpty(RcmProviderHelper.getDigitalLineNumber())) {
                // Skipping the dialog while a logout is starting keeps it from appearing during
                // the logout it would itself trigger.
                if (!GeneralSettings.getInstance().isLogoutStart()) {
                    //we are logged in and don't have digital line
                    showEmergencyError(context, true);
                }
            }
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        g.a(this, savedInstanceState);
        super.onCreate(savedInstanceState);

        logoutType = getIntent().getBooleanExtra(EXTRA_LOGOUT_TYPE, true);
        // A call may have started between launch and creation, and in that case the screen closes
        // without showing the dialog.
        if (PhoneManager.activeCalls().isEmpty()) {
            showErrorDialog();
        } else {
            finish();
        }
    }

    private void showErrorDialog() {
        // The key-blocking builder, together with the non-cancelable settings below, leaves OK as
        // the only way to leave the dialog.
        AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(this);
            builder.setIcon(R.drawable.symbol_exclamation)
            .setTitle(R.string.voip_emergency_call_error_dialog_title)
            .setMessage(R.string.voip_emergency_call_error_dialog_msg)
                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    //logout
                    if (logoutType) {
                        // Logout gets the application context because this activity finishes right
                        // after the call.
                        ActivityUtils.logout(getApplicationContext());
                        finish();
                    } else {
                        // Finishes first, then sends ACTION_KILL_ACTIVITY through the application
                        // context for any registered receivers to handle.
                        finish();
                        Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_KILL_ACTIVITY");
                        IxleVanApp.getAppContext().sendBroadcast(intent);
                    }
                }
            });
        final AlertDialog dialog = builder.create();

        // Neither back nor a touch outside dismisses the dialog, so the user must press OK.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        g.a(this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        g.a(this, configuration);
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onDestroy() {
        g.e(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        g.c(this);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        g.f(this);
        super.onRestart();
    }

    @Override
    protected void onResume() {
        g.b(this);
        super.onResume();
    }

    @Override
    protected void onStart() {
        g.a(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        g.d(this);
        super.onStop();
    }

}
