package com.ixlevan.android.titlebar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Title bar with the user's photo (the keypad screen).
 */
public class RCProfileTitle extends LorsaTecTitleBar {
    public RCProfileTitle(Context context) {
        super(context);
    }

    public RCProfileTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
