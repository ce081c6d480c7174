/*
 * Builds an alert dialog from the key-blocking builder in AppAlertDialog that tells the user
 * invalid credentials force a restart. When cancelable is true, both pressing OK and cancelling
 * the dialog restart the application UI. When it is false, OK only closes the dialog.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;

public class ForcedRestartAlertDialog {

    private ForcedRestartAlertDialog() {}

    public static AlertDialog createDialog(final Context context, final boolean cancelable) {
        AlertDialog dialog = AppAlertDialog.createKeyBlockingBuilder(context)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.symbol_exclamation)
                .setMessage(R.string.invalid_credentials_forced_restart)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The restart is tied to cancelable. With cancelable false, the click does
                        // nothing beyond the standard dismissal of the dialog.
                        if (cancelable) {
                            IxleVanApp.restartApplicationUi(false, null, null, null, false, false, context);
                        }
                    }
                }).create();
        // The cancel listener is attached only in the cancelable case, so any cancellation leads
        // to the same restart call as the OK button.
        if (cancelable) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    IxleVanApp.restartApplicationUi(false, null, null, null, false, false, context);
                }
            });
        }
        return dialog;
    }
}
