/*
 * Shows its text on one ellipsized line and switches between that and the full text on each tap,
 * keeping the current state in one flag.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * One-line text, ellipsized at the end, that a tap expands to its full length and collapses again.
 */
public class ExpandableTextView extends TextView {
    /**
     * Read by the click listener to choose whether a tap expands or collapses.
     */
    private boolean expanded;

    public ExpandableTextView(Context context) {
        super(context);
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Called after the superclass has read the XML attributes, so the view always starts
        // collapsed, whatever maxLines they set.
        collapse();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
    }

    public void expand() {
        expanded = true;
        setMaxLines(Integer.MAX_VALUE);
        setEllipsize(null);
    }

    public void collapse() {
        expanded = false;
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
