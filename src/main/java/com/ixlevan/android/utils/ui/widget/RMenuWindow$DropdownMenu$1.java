/*
 * Click handler for dropdown menu items that closes the menu before reporting the clicked item.
 */
package com.ixlevan.android.utils.ui.widget;

import android.view.View;

class RMenuWindow$DropdownMenu$1 implements View.OnClickListener
{
    final RMenuWindow.DropdownMenu menu;

    @Override
    public void onClick(View v)
    {
        menu.dismiss();
        if (menu.clickListener != null)
        {
            // The view's tag must hold an Integer item id, or this cast fails.
            int itemId = ((Integer)v.getTag()).intValue();
            menu.clickListener.onItemClick(menu, itemId);
        }
    }

    RMenuWindow$DropdownMenu$1(RMenuWindow.DropdownMenu menu)
    {
        this.menu = menu;
    }
}
