package com.ixlevan.android.tutorial;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Resolves a tip's target view from its resource entry name and reports whether it is on screen.
 */
public class ViewTarget {
    private View view;

    public ViewTarget(String viewId, Activity activity, Fragment fragment, boolean isFragment) {
        // An unknown name gives id 0, which leaves the view null in practice.
        int id = activity.getResources().getIdentifier(viewId, "id", activity.getPackageName());

        if (fragment != null && isFragment) {
            View view = fragment.getView();
            // A fragment whose view is not yet created falls back to searching the whole activity.
            if (view == null) {
                this.view = activity.findViewById(id);
            } else {
                this.view = view.findViewById(id);
            }
        } else {
            this.view = activity.findViewById(id);
        }
    }

    public ViewTarget(View v) {
        view = v;
    }

    /**
     * Get view
     *
     * @return view to be targeted by hotspot tip
     */
    public View getView() {
        return view;
    }


    /**
     * Indicates whether the view exists and is visible
     *
     * @return true if the view is set and its visibility is VISIBLE
     */
    public boolean isVisible() {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Indicates whether the view is fully visible (all sides...)
     *
     * @return true if the local visible rect covers the whole view
     */
    public boolean isFullyVisible() {
        // A view counts only if no edge is clipped. Example: a 200x80 view scrolled 40px off the
        // top gives top 40 and height 40, so it is not fully visible.
        boolean isFullyVisible = false;
        if (view != null) {
            Rect bounds = new Rect();
            view.getLocalVisibleRect(bounds);
            isFullyVisible = isVisible()
                    && bounds.left == 0
                    && bounds.top == 0
                    && bounds.width() == view.getWidth()
                    && bounds.height() == view.getHeight();
        }
        return isFullyVisible;
    }
}
