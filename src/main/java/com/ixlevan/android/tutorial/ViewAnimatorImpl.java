package com.ixlevan.android.tutorial;

import android.view.View;

/**
 * Fades the view in over the duration, then calls the listener (the view may still be hidden: the
 * listener shows it).
 */
class ViewAnimatorImpl implements ViewAnimator {
    @Override
    public void animateView(final View view, final long animationDuration, final AnimationEndListener animationEndListener) {
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(animationDuration).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (animationEndListener != null) {
                    animationEndListener.onAnimationEnd();
                }
            }
        });
    }
}
