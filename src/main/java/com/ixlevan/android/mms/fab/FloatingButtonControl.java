package com.ixlevan.android.mms.fab;

import android.graphics.drawable.Drawable;

/**
 * Lets callers drive the button through this interface. TouchOutSideCancelableFAB implements it,
 * and most of its methods come from its superclasses.
 */
public interface FloatingButtonControl {
    /**
     * Hides the button; implemented by FloatingActionButton.
     */
    void hide();

    /**
     * Shows the button; implemented by FloatingActionButton.
     */
    void show();

    int getVisibility();

    void setVisibility(int visibility);

    void setImageDrawable(Drawable drawable);

    void setContentDescription(CharSequence description);

    void setOnFabClickListener(OnFabClickListener listener);

    void setEnabled(boolean enabled);
}
