/*
 * A view that consumes every touch event dispatched to it without handling it, so touches within
 * its bounds stop there.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MaskView extends View {

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return true;
    }
}
