package com.ixlevan.android.utils.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Error dialog of the single sign-on screen: a title, a message and an OK button that closes it.
 */
public class SSOErrorDialog extends AlertDialog {

    public SSOErrorDialog(Activity activity, String message) {
        super(activity);
        setMessage(message);
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
