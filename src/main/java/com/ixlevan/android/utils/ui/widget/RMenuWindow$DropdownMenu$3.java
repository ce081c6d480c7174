/*
 * Click handler that dismisses the dialog passed in at construction, alongside a reference to its
 * dropdown menu.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.Dialog;
import android.view.View;

class RMenuWindow$DropdownMenu$3 implements View.OnClickListener
{
    final RMenuWindow.DropdownMenu menu;
    final Dialog dialog;

    @Override
    public void onClick(View v)
    {
        dialog.dismiss();
    }

    RMenuWindow$DropdownMenu$3(RMenuWindow.DropdownMenu menu, Dialog dialog)
    {
        this.menu = menu;
        this.dialog = dialog;
    }
}
