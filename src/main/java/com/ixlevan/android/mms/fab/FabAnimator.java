package com.ixlevan.android.mms.fab;

import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;

/**
 * Icon change of a visible FAB: the button shrinks, takes the new icon and grows back.
 */
public class FabAnimator {
    private static final long HALF_DURATION = 100;

    private FabAnimator() {
    }

    public static void animateIconChange(final FloatingActionButton fab, final Drawable icon) {
        fab.animate().cancel();
        fab.animate().scaleX(0f).scaleY(0f).setDuration(HALF_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                fab.setImageDrawable(icon);
                fab.animate().scaleX(1f).scaleY(1f).setDuration(HALF_DURATION).start();
            }
        }).start();
    }
}
