/*
 * Cancelable progress dialog in the light Holo theme showing the connecting-with-server message;
 * it swallows the search key and records back-key presses in a flag that clearBackPressed resets.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

import com.ixlevan.android.R;

public class LoginWaitingDialog extends ProgressDialog {

    private boolean backPressed = false;

    public LoginWaitingDialog(Context context) {
        super(context, THEME_HOLO_LIGHT);
        setMessage(context.getString(R.string.connecting_with_server));
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    public void clearBackPressed() {
        backPressed = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is flagged but still passed to the base class, so the cancelable dialog is
        // cancelled as usual.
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

}
