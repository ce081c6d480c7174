/*
 * Clamps requested selection offsets to the current text length before passing them to the
 * superclass.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class CustomPasswordEditText extends AppCompatEditText {
    public CustomPasswordEditText(Context context) {
        super(context);
    }

    public CustomPasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int start) {
        // Only the upper bound is clamped: with length 5, setSelection(8) becomes 5, and negative
        // values pass through unchanged.
        super.setSelection(start > length() ? length() : start);
    }

    @Override
    public void setSelection(int start, int stop) {
        super.setSelection(start > length() ? length() : start, stop > length() ? length() : stop);
    }
}
