/*
 * AppCompat image view that routes every click listener given to it through a new
 * TutorialClickListener wrapper before the platform stores it, and exposes that wrapping step
 * publicly.
 */
package com.ixlevan.android.tutorial.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.ixlevan.android.tutorial.TutorialClickListener;
import com.ixlevan.android.tutorial.TutorialView;

public class TutorialImageView extends AppCompatImageView implements TutorialView {

    public TutorialImageView(Context context) {
        super(context);
    }

    public TutorialImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Even a null listener is wrapped, so the platform always gets a non-null object, which
        // also marks the view clickable.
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
