/*
 * Dialog key listener tied to a menu window.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.DialogInterface;
import android.view.KeyEvent;

class RMenuWindow$2 implements DialogInterface.OnKeyListener
{
    final RMenuWindow window;

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        // Closes the dialog when the menu key is pressed down.
        if (keyCode == 82 && event.getAction() == 0)
        {
            dialog.dismiss();
        }
        // Returning false leaves the key unconsumed, so the dialog's normal key handling still
        // runs.
        return false;
    }

    RMenuWindow$2(RMenuWindow window)
    {
        this.window = window;
    }
}
