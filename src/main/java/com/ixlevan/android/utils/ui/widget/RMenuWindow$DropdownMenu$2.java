/*
 * Click handler that dismisses the dialog it was created with; it also keeps the dropdown menu it
 * belongs to.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.Dialog;
import android.view.View;

class RMenuWindow$DropdownMenu$2 implements View.OnClickListener
{
    final RMenuWindow.DropdownMenu menu;
    final Dialog dialog;

    @Override
    public void onClick(View v)
    {
        dialog.dismiss();
    }

    RMenuWindow$DropdownMenu$2(RMenuWindow.DropdownMenu menu, Dialog dialog)
    {
        this.menu = menu;
        this.dialog = dialog;
    }
}
