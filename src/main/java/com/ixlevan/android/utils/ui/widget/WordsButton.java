/*
 * A button that shortens its text to fit its width and a maximum line count by passing it through
 * a TextEllipsizer built on the button's own paint. Every setText stores the full text in the
 * ellipsizer and shows the shortened result, and onSizeChanged shortens again from the stored text
 * whenever the width changes. The ellipsizer is created only by the constructor that takes
 * attributes; otherwise text passes through unchanged.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ixlevan.android.ResourceIds;
import com.ixlevan.android.utils.ui.TextEllipsizer;

public class WordsButton extends AppCompatButton {

    /**
     * Null until initWrapper runs; setText checks this because the superclass constructor can call
     * setText before this field exists.
     */
    private TextEllipsizer wrapper;
    /**
     * Unlimited unless the XML attribute or setMaxLines sets it.
     */
    private int maxLines = Integer.MAX_VALUE;

    public WordsButton(Context context) {
        super(context);
    }

    public WordsButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.WordsButton, 0, 0);
        int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                // Styleable index 0 holds the max-lines value; other indices are ignored.
                case 0:
                    maxLines = a.getInt(attr, Integer.MAX_VALUE);
                    break;
            }
        }
        a.recycle();

        initWrapper();
    }

    private void initWrapper() {
        wrapper = new TextEllipsizer(getPaint());

        // Text from XML was set by the superclass constructor while the ellipsizer was still null,
        // so it is set again now to pass through it.
        if (!TextUtils.isEmpty(getText())) {
            setText(getText());
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        // Stored so the ellipsizer uses the same line limit the superclass enforces.
        this.maxLines = maxLines;
        super.setMaxLines(maxLines);
    }

    @Override
    public void setText(CharSequence inText, BufferType type) {
        if (wrapper == null) {
            super.setText(inText, type);
        } else {
            wrapper.setText(inText, " ");
            // Before the first layout getWidth() is 0; onSizeChanged repeats the shortening once
            // the real width is known.
            super.setText(wrapper.ellipsize(getWidth(), maxLines), type);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw) {
            // need to repeat ellipsizing as width changed
            if (wrapper != null) {
                // Calling super.setText directly reuses the full text already held by the
                // ellipsizer, instead of replacing it with the shortened string.
                super.setText(wrapper.ellipsize(getWidth(), maxLines), BufferType.NORMAL);
            }
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
