/*
 * Swipe-back layer over RCMFragmentActivity. The helper is created in onCreate, and each
 * setContentView overload chooses left-edge tracking or a disabled gesture. onPostCreate completes
 * the helper, and findViewById falls back to it. On Oreo and newer the gesture is off.
 * registerListener and its setDismissMethod alias feed a GoBackTracker.
 */
package com.lorsatec.android.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.utils.ui.ActivityUtils;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivityHelper;

public class SwipeBackFragmentActivity extends RCMFragmentActivity {

    private SwipeBackActivityHelper swipeBackHelper;
    private boolean useEdgeTracking = true;
    protected GoBackTracker listenerRegistry = new GoBackTracker();

    /**
     * The parent's method of this name is private, so this does not replace it and onResume still
     * runs the parent's error check; here it only clears useEdgeTracking, which onCreate resets.
     */
    protected void showInternalErrorIfNeeded() {
        useEdgeTracking = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeBackHelper = new SwipeBackActivityHelper(this);
        swipeBackHelper.onActivityCreate();
        // Decided after super.onCreate, so a subclass must change the mode after this point and
        // before setContentView.
        useEdgeTracking = !ActivityUtils.isOreoOrNewer();
    }

    private void applySwipeMode() {
        if (useEdgeTracking) {
            enableEdgeTracking();
        } else {
            setGestureEnabled(false);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        applySwipeMode();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        applySwipeMode();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applySwipeMode();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackHelper.onPostCreate();
    }

    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);
        // Guards lookups made inside super.onCreate, before the helper is assigned.
        if (v == null && swipeBackHelper != null) {
            return swipeBackHelper.findViewById(id);
        }
        return v;
    }

    /**
     * Throws NullPointerException if called before onCreate creates the helper.
     */
    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackHelper.getSwipeBackLayout();
    }

    public void setGestureEnabled(boolean isGestureEnabled) {
        getSwipeBackLayout().setEnableGesture(isGestureEnabled);
    }

    private void setEdgeTracking(int dragEdge) {
        getSwipeBackLayout().setEdgeTrackingEnabled(dragEdge);
    }

    protected void enableEdgeTracking() {
        setEdgeTracking(SwipeBackLayout.EDGE_LEFT);
    }

    public void registerListener(GoBackTracker.DismissMethod method) {
        listenerRegistry.setDismissMethod(method);
        listenerRegistry.trackGoBack();
    }

    /** The screens call registerListener under this name too. */
    public void setDismissMethod(GoBackTracker.DismissMethod method) {
        registerListener(method);
    }
}
