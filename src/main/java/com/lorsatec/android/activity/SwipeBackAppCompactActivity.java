/*
 * Gives an RCMAppCompactActivity swipe-back through SwipeBackActivityHelper. onCreate builds the
 * helper, and every setContentView overload applies left-edge tracking or disables the gesture.
 * onPostCreate completes the helper, and findViewById falls back to the helper's views. The
 * gesture is disabled on Oreo and newer.
 */
package com.lorsatec.android.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.utils.ui.ActivityUtils;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivityHelper;

public class SwipeBackAppCompactActivity extends RCMAppCompactActivity {

    private SwipeBackActivityHelper swipeBackHelper;
    private boolean useEdgeTracking = true;
    protected GoBackTracker listenerRegistry = new GoBackTracker();

    /**
     * Only clears useEdgeTracking; onCreate overwrites it, so a call counts only between
     * super.onCreate and setContentView.
     */
    protected void showGeneralErrorIfNeeded() {
        useEdgeTracking = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeBackHelper = new SwipeBackActivityHelper(this);
        swipeBackHelper.onActivityCreate();
        useEdgeTracking = !ActivityUtils.isOreoOrNewer();
    }

    /**
     * Picks the mode from useEdgeTracking each time the content view is set; for example, false on
     * Oreo turns the gesture off.
     */
    private void getSelection() {
        if (useEdgeTracking) {
            enableEdgeTracking();
        } else {
            setGestureEnabled(false);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        getSelection();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        getSelection();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        getSelection();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackHelper.onPostCreate();
    }

    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);
        // swipeBackHelper stays null until super.onCreate has returned, so lookups made before
        // then skip the fallback.
        if (v == null && swipeBackHelper != null) {
            return swipeBackHelper.findViewById(id);
        }
        return v;
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackHelper.getSwipeBackLayout();
    }

    public void setGestureEnabled(boolean isGestureEnabled) {
        getSwipeBackLayout().setEnableGesture(isGestureEnabled);
    }

    protected void enableEdgeTracking() {
        onAnimationFinished(SwipeBackLayout.EDGE_LEFT);
    }

    private void onAnimationFinished(int dragEdge) {
        getSwipeBackLayout().setEdgeTrackingEnabled(dragEdge);
    }

    public void registerListener(GoBackTracker.DismissMethod method) {
        // Sets the dismiss method before calling trackGoBack.
        listenerRegistry.setDismissMethod(method);
        listenerRegistry.trackGoBack();
    }
}
