/*
 * A RelativeLayout with the two standard view constructors, so it can be built in code or
 * inflated; it also has a menu-tab item setter and a listener type for tab numbers.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ixlevan.android.IxleVanMain;

public class RCBottomMenu extends RelativeLayout {

    public RCBottomMenu(Context context) {
        super(context);
    }

    public RCBottomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(IxleVanMain.MenuTab[] menu) {
    }

    public interface OnTabClickListener {
        void onTabClick(int selectedTabNumber);
    }
}
