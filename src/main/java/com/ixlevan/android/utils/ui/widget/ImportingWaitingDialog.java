/*
 * Shows a cancelable progress dialog with the importing message and records whether the back key
 * was pressed, so a caller can tell a back-key dismissal from other endings; the search key is
 * swallowed.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

import com.ixlevan.android.R;

public class ImportingWaitingDialog extends ProgressDialog {

    /**
     * Set by onKeyDown and read by isBackPressed; it stays true until clearBackPressed is called.
     */
    private boolean backPressed = false;

    public ImportingWaitingDialog(Context context) {
        super(context, R.style.RCAccessibilitySupportDialog);
        setMessage(context.getString(R.string.importing));
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    public void clearBackPressed() {
        backPressed = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        synchronized (this) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                backPressed = true;
            }
            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean isBackPressed() {
        return backPressed;
    }

}
