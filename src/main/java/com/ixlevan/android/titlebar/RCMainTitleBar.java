package com.ixlevan.android.titlebar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The title bar of the main screen's tabs.
 */
public class RCMainTitleBar extends LorsaTecTitleBar {
    public RCMainTitleBar(Context context) {
        super(context);
    }

    public RCMainTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
