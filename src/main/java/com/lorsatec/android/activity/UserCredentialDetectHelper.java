/*
 * Tracks password-expiry state that callers push in (seconds until expiry and an expired flag) and
 * reacts to it. When expiry is soon it offers an optional change-password dialog; once expired it
 * starts a logout. registerResetReceiver registers for the reset-password broadcast and checks at
 * once, and each broadcast checks again unless a dialog is flagged as showing.
 * unregisterResetReceiver removes the receiver and dismisses the last dialog. The dialogShowing
 * and optionDialogShown flags and the dialog field are shared by every path.
 */
package com.lorsatec.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.settings.ForgetPasswordActivity;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.TimeFormatUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;

public class UserCredentialDetectHelper {

    private final String tag = "[RC]UserCredentialDetectHelper";

    private String accountName;
    /**
     * Set true after either dialog is shown, and false on a button click, a cancel or unregister.
     * The receiver skips the check while it is true.
     */
    private boolean dialogShowing = false;
    private Dialog dialog = null;
    /**
     * Once true, the expiring-soon dialog is not shown again until setOptionDialogShown(false) is
     * called.
     */
    private boolean optionDialogShown = false;
    /**
     * Seconds until expiry; popUpOptionChangePasswordDialog multiplies this value by 1000 to get
     * milliseconds.
     */
    private long expireTime;
    private boolean expired = false;
    private ResetPasswordReceiver resetReceiver;
    private boolean resetPasswordNeeded = false;

    //singleton
    private static UserCredentialDetectHelper instance = null;

    private UserCredentialDetectHelper() {
    }

    /**
     * Creates the shared instance lazily on the first call and returns it afterwards. The null
     * check has no locking.
     */
    public static UserCredentialDetectHelper getInstance() {
        if (instance == null) {
            instance = new UserCredentialDetectHelper();
        }
        return instance;
    }

    /**
     * An existing receiver object is reused. The check runs right after registering, so a state
     * already set is shown without waiting for a broadcast.
     */
    public void registerResetReceiver(Context context) {
        if (resetReceiver == null) {
            resetReceiver = new ResetPasswordReceiver();
        }
        dialogShowing = false;
        context.registerReceiver(resetReceiver, new IntentFilter("com.ixlevan.android.intent.action.RESET_PASSWORD_ACTION"));
        if (!dialogShowing) {
            popUpResetPasswordDialog(context);
        }
    }

    /**
     * Any Throwable from unregistering is logged. The finally block clears the receiver, so the
     * next registerResetReceiver creates a new one.
     */
    public void unregisterResetReceiver(Context context) {
        try {
            if (resetReceiver != null) {
                context.unregisterReceiver(resetReceiver);
            }
        } catch (Throwable e) {
            Logger3.errorWithException(tag, e);
        }finally {
            resetReceiver = null;
        }

        if (dialog != null) {
            dialog.dismiss();
        }
        dialogShowing = false;
    }


    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * Examples: expired=false with expireTime=86400 is expiring soon; expired=true with
     * expireTime=0 is expired; expired=true with 100, or expired=false with 0, is neither, and
     * popUpResetPasswordDialog then does nothing.
     */
    public boolean isExpiringSoon() {
        return !expired && expireTime > 0;
    }

    public boolean isExpired() {
        return expired && expireTime <= 0;
    }

    public void popUpResetPasswordDialog(Context context) {
        if (isExpiringSoon()) {
            Logger3.verbose(tag, "popUpResetPasswordDialog mIsOptionDialogHaveShowed=" + optionDialogShown);
            if (!optionDialogShown) {
                popUpOptionChangePasswordDialog(context);
            }
        } else if (isExpired()) {
            showAlphanumericLogoutDialog(context);
        }
    }

    private void popUpOptionChangePasswordDialog(final Context context) {
        // The expiry date is now plus expireTime seconds; an expireTime of 86400 gives a date one
        // day from now.
        String date = TimeFormatUtils.formatDate(System.currentTimeMillis() + expireTime * 1000);
        Logger3.verbose(tag, "popUpOptionChangePasswordDialog date=" + date + "context=" + context);

        AlertDialog.Builder builder = AppAlertDialog.createCredentialExpiredInDialog(context, date);
        // All three exits (change now, change later, cancel) set optionDialogShown, so the dialog
        // appears once; only change now opens the change-password screen.
        builder.setPositiveButton(R.string.credential_expiredIn_dialog_positive_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                FlurryEvents.logEventWithNamedParam("New Password Policy Popup", "Option", "Change Now");
                openChangePasswordScreen(context);
                dialogShowing = false;
                optionDialogShown = true;
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.credential_expiredIn_dialog_negative_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FlurryEvents.logEventWithNamedParam("New Password Policy Popup", "Option", "Change Later");
                dialogShowing = false;
                optionDialogShown = true;
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FlurryEvents.logEventWithNamedParam("New Password Policy Popup", "Option", "Change Later");
                dialogShowing = false;
                optionDialogShown = true;
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog = builder.create();
        dialog.show();
        dialogShowing = true;
    }

    /**
     * Despite its name, this shows no dialog: it logs an event and starts the asynchronous logout.
     */
    private void showAlphanumericLogoutDialog(final Context context) {
        FlurryEvents.logEventWithDefaults("Alphanumeric Password Required and Logout");
        ActivityUtils.logoutAsync(context);
    }

    /**
     * Not reached from popUpResetPasswordDialog. It sets no cancel listener, so a cancelled dialog
     * leaves dialogShowing true until unregisterResetReceiver runs.
     */
    public void popUpAlphanumericPasswordDialog(final Context context) {
        AlertDialog.Builder builder = AppAlertDialog.createCredentialExpiredDialog(context);
        builder.setPositiveButton(R.string.credential_expiredIn_dialog_positive_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogShowing = false;
                        openChangePasswordScreen(context);
                        FlurryEvents.logEventWithDefaults("Change to Alphanumeric Password");
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
        dialog = builder.create();
        dialog.show();
        dialogShowing = true;
    }

    /**
     * Starts ForgetPasswordActivity with the boolean extra isChangePasswordScreen set true;
     * startResetPassword starts the same activity without that extra.
     */
    private void openChangePasswordScreen(final Context context) {
        Intent i = new Intent();
        i.setClass(context, ForgetPasswordActivity.class);
        i.putExtra("isChangePasswordScreen", true);
        context.startActivity(i);
    }

    /** True when a sign-in number is stored, so that a changed password can restart the sign-in. */
    public boolean hasCredential() {
        return !TextUtils.isEmpty(RcmProviderHelper.getLoginNumber(IxleVanApp.getAppContext()));
    }

    public void setResetPasswordNeeded(boolean needed) {
        resetPasswordNeeded = needed;
    }

    /** Opens the password reset screen, for a user sent back to sign in to reset the password. */
    public void startResetPassword(Context context) {
        context.startActivity(new Intent(context, ForgetPasswordActivity.class));
    }

    public void setOptionDialogShown(boolean optionDialogShown) {
        this.optionDialogShown = optionDialogShown;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * Skips the check while dialogShowing is true, so a broadcast does not open a second dialog
     * over the current one.
     */
    private class ResetPasswordReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger3.verbose(tag, "UserCredentialDetectHelperIntentReceiver popUpResetPasswordDialog mDialogIsShowing=" + dialogShowing);
            if (!dialogShowing) {
                popUpResetPasswordDialog(context);
            }
        }
    }
}
