package com.ixlevan.android.titlebar;

import android.app.Activity;

import java.util.List;

/**
 * The drop-down menu of a viewer's title bar.
 */
public class TitleBarDropdown extends RightDropDownMenu {
    public TitleBarDropdown(Activity activity) {
        super(activity);
    }

    public void setMenuItems(List<DropdownMenuItem> menuItems) {
        setItems(menuItems);
    }
}
