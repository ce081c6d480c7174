/*
 * AppCompat image button that routes every click listener given to it through a new
 * TutorialClickListener wrapper before the platform stores it, and also exposes that wrapping step
 * as a public method.
 */
package com.ixlevan.android.tutorial.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.ixlevan.android.tutorial.TutorialClickListener;
import com.ixlevan.android.tutorial.TutorialView;

public class TutorialImageButton extends AppCompatImageButton implements TutorialView  {

    public TutorialImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TutorialImageButton(Context context) {
        super(context);
    }

    public TutorialImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Even a null listener is wrapped, so the platform always gets a non-null object, which
        // also marks the view clickable.
        super.setOnClickListener(wrapClickListener(l));
    }

    /**
     * Builds a new wrapper on each call, with no caching, so two calls with one listener give two
     * distinct objects.
     */
    public TutorialClickListener wrapClickListener(OnClickListener l) {
        return new TutorialClickListener(l);
    }
}
