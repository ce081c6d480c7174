/*
 * A LinearLayout that lets a registered listener see every event passed through
 * onInterceptTouchEvent, while interception itself is still decided by LinearLayout.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class LinearLayoutEx extends LinearLayout {
    public LinearLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutEx(Context context) {
        super(context);
    }

    public interface InterceptTouchEventListener {
        public boolean onIntercept(MotionEvent ev);
    }

    private InterceptTouchEventListener interceptListener;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The listener sees each event before the default decision; its return value does not
        // change what this method returns.
        if (interceptListener != null) {
            if (interceptListener.onIntercept(ev)) {
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setInterceptTouchEvent(InterceptTouchEventListener listener) {
        interceptListener = listener;
    }
}
