/*
 * Click handler for popup menu items: the menu is dismissed before any listener receives the item
 * id from the view's Integer tag.
 */
package com.ixlevan.android.utils.ui.widget;

import android.view.View;

class RMenuWindow$PopUpMenu$1 implements View.OnClickListener
{
    final RMenuWindow.PopUpMenu menu;

    @Override
    public void onClick(View v)
    {
        menu.dismiss();
        if (menu.clickListener != null)
        {
            int itemId = ((Integer)v.getTag()).intValue();
            menu.clickListener.onItemClick(menu, itemId);
        }
    }

    RMenuWindow$PopUpMenu$1(RMenuWindow.PopUpMenu menu)
    {
        this.menu = menu;
    }
}
