/*
 * A full-size overlay that counts as locked while it is visible, and while locked it intercepts
 * and consumes every touch. lock, lockWithTimeout and unlock change visibility and cancel pending
 * runnables, all posted on this view's own queue. Holding a finger down for the long-press timeout
 * runs userUnlockTask, which unlocks. When the static relock flag is set, it also schedules
 * relockTask to lock again RELOCK_DELAY_MS later, and that lock then ends after another
 * RELOCK_DELAY_MS through unlockTask.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Overlay that swallows every touch while the call screen is locked (ear near the screen). A long
 * press unlocks it; with relock on (the partial locker, which has no sensor to lock again), it
 * locks itself again after {@link #RELOCK_DELAY_MS}.
 */
public class ScreenLockerLayout extends FrameLayout {
    static final long RELOCK_DELAY_MS = 6000;

    /**
     * Static, so one setting applies to every instance.
     */
    private static boolean relock;

    private final Runnable unlockTask = new Runnable() {
        @Override
        public void run() {
            unlock();
        }
    };
    private final Runnable relockTask = new Runnable() {
        @Override
        public void run() {
            lockWithTimeout(RELOCK_DELAY_MS);
        }
    };
    private final Runnable userUnlockTask = new Runnable() {
        @Override
        public void run() {
            unlock();
            if (relock) {
                postDelayed(relockTask, RELOCK_DELAY_MS);
            }
        }
    };

    public ScreenLockerLayout(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public ScreenLockerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public static void setRelock(boolean enabled) {
        relock = enabled;
    }

    public boolean isLocked() {
        return getVisibility() == VISIBLE;
    }

    public void lock() {
        // Cancels a pending timed unlock or relock so that an earlier timer cannot undo this lock.
        removeCallbacks(unlockTask);
        removeCallbacks(relockTask);
        setVisibility(VISIBLE);
        // Raises the overlay above its siblings so it covers them.
        bringToFront();
    }

    public void lockWithTimeout(long timeoutMs) {
        lock();
        postDelayed(unlockTask, timeoutMs);
    }

    public void unlock() {
        removeCallbacks(unlockTask);
        removeCallbacks(relockTask);
        // Clears every pending task, so nothing locks again after an explicit unlock.
        removeCallbacks(userUnlockTask);
        setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, the whole gesture is taken from the children; unlocked, they receive
        // touches normally.
        return isLocked();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isLocked()) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Unlock fires only if the finger stays down for the long-press timeout; an up or
            // cancel before then removes it.
            postDelayed(userUnlockTask, android.view.ViewConfiguration.getLongPressTimeout());
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(userUnlockTask);
        }
        // Consuming ACTION_DOWN keeps the rest of the gesture coming to this view.
        return true;
    }
}
