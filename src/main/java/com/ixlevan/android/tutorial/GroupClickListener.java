/*
 * Wraps a click listener so that a click on a view group first reports each direct TutorialView
 * child to the hosting activity as a hotspot tap, then always passes the click on to the wrapped
 * listener.
 */
package com.ixlevan.android.tutorial;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

/**
 * For use with touchable groups of views: a click on the group is reported
 * for every TutorialView child of the group
 */
public class GroupClickListener implements View.OnClickListener {

    private View.OnClickListener wrappedClickListener;

    public GroupClickListener(View.OnClickListener clickListener) {
        wrappedClickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        if (v instanceof ViewGroup && v.getContext() instanceof HotspotListener) {
            ViewGroup vg = (ViewGroup) v;
            HotspotListener listener = (HotspotListener) v.getContext();
            Resources resources = v.getContext().getResources();
            for (int i = 0; i < vg.getChildCount(); i++) {
                View view = vg.getChildAt(i);
                if (view instanceof TutorialView) {
                    String resourceName = resources.getResourceName(view.getId());
                    // Keeps only the entry name after the last slash, e.g. "pkg:id/send_button"
                    // gives "send_button", the form TipManager compares with tip view ids.
                    listener.onHotspotTap(resourceName.substring(resourceName.lastIndexOf("/") + 1));
                }
            }
        }
        wrappedClickListener.onClick(v);
    }
}
