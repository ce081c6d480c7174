/*
 * Click handler that dismisses the dialog it was built with, keeping a reference to its popup
 * menu.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.Dialog;
import android.view.View;

class RMenuWindow$PopUpMenu$2 implements View.OnClickListener
{
    final RMenuWindow.PopUpMenu menu;
    final Dialog dialog;

    @Override
    public void onClick(View v)
    {
        dialog.dismiss();
    }

    RMenuWindow$PopUpMenu$2(RMenuWindow.PopUpMenu menu, Dialog dialog)
    {
        this.menu = menu;
        this.dialog = dialog;
    }
}
