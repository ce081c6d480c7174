/*
 * RelativeLayout that hands every intercepted touch event to an optional listener before applying
 * the default interception.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RelativeLayoutEx extends RelativeLayout {

    public interface InterceptTouchEventListener {
        boolean onIntercept(MotionEvent event);
    }

    public RelativeLayoutEx(Context context) {
        super(context);
    }

    public RelativeLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private InterceptTouchEventListener listener;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (listener != null) {
            // The listener is notified; its result does not change the interception.
            listener.onIntercept(event);
        }

        return super.onInterceptTouchEvent(event);
    }

    /**
     * Only the last listener set is kept; passing null stops the notifications.
     */
    public void setInterceptTouchEvent(InterceptTouchEventListener listener) {
        this.listener = listener;
    }
}
