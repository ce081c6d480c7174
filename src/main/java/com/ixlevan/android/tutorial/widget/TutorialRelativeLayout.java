/*
 * RelativeLayout that routes every click listener given to it through a new TutorialClickListener
 * wrapper before the platform stores it, and exposes that wrapping step publicly.
 */
package com.ixlevan.android.tutorial.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ixlevan.android.tutorial.TutorialClickListener;
import com.ixlevan.android.tutorial.TutorialView;

public class TutorialRelativeLayout extends RelativeLayout implements TutorialView {

    public TutorialRelativeLayout(Context context) {
        super(context);
    }

    public TutorialRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public void setOnClickListener(OnClickListener l) {
        // Even a null listener is wrapped, so the platform always gets a non-null object, which
        // also marks the layout clickable.
        super.setOnClickListener(wrapClickListener(l));
    }

    /**
     * Builds a new wrapper on each call, with no caching, so one listener wrapped twice gives two
     * distinct objects.
     */
    public TutorialClickListener wrapClickListener(OnClickListener l) {
        return new TutorialClickListener(l);
    }
}
