/*
 * Package-private contract for animating a view over a given duration, with a listener for the
 * animation's end.
 */
package com.ixlevan.android.tutorial;

import android.view.View;

interface ViewAnimator {
    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    public void animateView(final View view, final long animationDuration, final AnimationEndListener animationEndListener);
}
