package com.ixlevan.android.titlebar;

import android.app.Activity;

/**
 * The actions menu of a detail screen's title bar.
 */
public class MenuController extends RightDropDownMenu {
    public MenuController(Activity activity) {
        super(activity);
    }
}
