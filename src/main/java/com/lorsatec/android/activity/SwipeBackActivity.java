/*
 * Adds swipe-to-go-back to an RCMActivity through SwipeBackActivityHelper. onCreate builds the
 * helper, and each setContentView overload then either enables left-edge tracking or turns the
 * gesture off. onPostCreate finishes the helper's setup, and findViewById also searches the
 * helper's views. On Android Oreo and newer the gesture is switched off. registerListener and its
 * aliases feed a GoBackTracker.
 */
package com.lorsatec.android.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.utils.ui.ActivityUtils;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivityHelper;

public class SwipeBackActivity extends RCMActivity {

    private SwipeBackActivityHelper swipeBackHelper;
    /**
     * onCreate overwrites this from the OS version, so disableEdgeTracking only matters when
     * called after super.onCreate and before setContentView.
     */
    private boolean useEdgeTracking = true;
    protected GoBackTracker listenerRegistry = new GoBackTracker();

    protected void disableEdgeTracking() {
        useEdgeTracking = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestPasswordDialog();
        swipeBackHelper = new SwipeBackActivityHelper(this);
        swipeBackHelper.onActivityCreate();
        // Oreo or newer gives false, so setContentView disables the gesture instead of tracking
        // the left edge.
        useEdgeTracking = !ActivityUtils.isOreoOrNewer();
    }

    private void onDataChanged() {
        if (useEdgeTracking) {
            enableEdgeTracking();
        } else {
            setGestureEnabled(false);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onDataChanged();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onDataChanged();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onDataChanged();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackHelper.onPostCreate();
    }

    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);
        // The null check covers lookups made during super.onCreate, before the helper exists.
        if (v == null && swipeBackHelper != null) {
            return swipeBackHelper.findViewById(id);
        }
        return v;
    }

    /** The view that holds the screen's content; the tablet screens return their sized root. */
    public ViewGroup getSwipeContentView() {
        return (ViewGroup) findViewById(android.R.id.content);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackHelper.getSwipeBackLayout();
    }

    public void setGestureEnabled(boolean isGestureEnabled) {
        getSwipeBackLayout().setEnableGesture(isGestureEnabled);
    }

    protected void enableEdgeTracking() {
        onSelectionCountChanged(SwipeBackLayout.EDGE_LEFT);
    }

    private void onSelectionCountChanged(int dragEdge) {
        getSwipeBackLayout().setEdgeTrackingEnabled(dragEdge);
    }

    public void registerListener(GoBackTracker.DismissMethod method) {
        // The dismiss method is stored before trackGoBack runs, so trackGoBack is called with the
        // new method already in place.
        listenerRegistry.setDismissMethod(method);
        listenerRegistry.trackGoBack();
    }

    /** The screens call registerListener under these names too. */
    public void trackDismiss(GoBackTracker.DismissMethod method) {
        registerListener(method);
    }

    public void trackGoBack(GoBackTracker.DismissMethod method) {
        registerListener(method);
    }

    public void setDismissMethod(GoBackTracker.DismissMethod method) {
        registerListener(method);
    }
}
