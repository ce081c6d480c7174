package com.ixlevan.android.tutorial;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.lorsatec.android.logging.Logger3;

/**
 * Wrapping class which will notify the view's context, if it is a HotspotListener,
 * of the clicked view before passing the click on
 */
public class TutorialClickListener implements View.OnClickListener {

    private View.OnClickListener wrappedClickListener;

    public TutorialClickListener(View.OnClickListener clickListener) {
        wrappedClickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        // Views without a positive id have no resource name, so they are not reported as hotspots.
        if (v.getId() > 0 && context instanceof HotspotListener) {
            try {
                HotspotListener listener = (HotspotListener) context;
                String hotspotId = context.getResources().getResourceName(v.getId());
                // Only the entry name after the last slash is passed on, e.g. "pkg:id/keypad"
                // becomes "keypad". This is the form tip view ids use.
                listener.onHotspotTap(hotspotId.substring(hotspotId.lastIndexOf("/") + 1));
            } catch (Resources.NotFoundException r) {
                Logger3.error("Tutorial", "Resource name not found");
            }
        }

        // The wrapped listener always runs, even if the name lookup failed.
        wrappedClickListener.onClick(v);
    }
}
