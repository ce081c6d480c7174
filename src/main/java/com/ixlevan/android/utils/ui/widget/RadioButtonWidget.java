/*
 * Row layout whose radio button, found by its id after inflation, is made non-clickable and
 * non-focusable so clicks and focus go to the row itself; the row also draws through its drawing
 * cache.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.ixlevan.android.R;

public class RadioButtonWidget extends LinearLayout {

    public RadioButtonWidget(Context context) {
        super(context);
    }

    public RadioButtonWidget(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    @Override
    protected void onFinishInflate() {
        setDrawingCacheEnabled(true);
        setAlwaysDrawnWithCacheEnabled(true);

        // The inflated content must include a RadioButton with this id, or the next line throws.
        RadioButton radioBox = (RadioButton) this.findViewById(R.id.radiobox);
        radioBox.setClickable(false);
        radioBox.setFocusable(false);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
    }
}
