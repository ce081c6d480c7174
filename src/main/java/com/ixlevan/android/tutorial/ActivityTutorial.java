/*
 * Decides on each resume whether to offer this activity's next tutorial tip, pacing retries with a
 * per-activity counter shared across the process. If TipManager already holds a tip view, that
 * view is shown and the next tip is chosen. Otherwise the counter rises and a tip is sought only
 * when the counter allows, and a tip that is found resets the count to zero. Finishing while the
 * current tip is unmarked drops the count.
 */
package com.ixlevan.android.tutorial;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.util.HashMap;

public class ActivityTutorial extends TutorialBase {
    private static final int MAX_TIMES_TO_SHOW_TIP = 10;
    private String activityName;

    /**
     * Static, so counts outlive each activity instance; keyed by fully qualified class name, so
     * all instances of one activity share one count.
     */
    private static HashMap<String, Integer> shownCounts = new HashMap<String, Integer>();

    public ActivityTutorial(Activity context) {
        super(context);

        activityName = context.getClass().getName();
    }

    @Override
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
        tipManager.setFragment(fragment);
    }

    @Override
    public void onActivityFinish() {
        TipInfo tip = getTipManager().getCurrentTip();
        if (tip != null && !tip.isMarked()) {
            clearShownCount();
        }
    }

    @Override
    public void showTips() {
        TipManager tl = getTipManager();
        if (tl.hasTips()) {
            tl.resetIndex();
            if (tl.hasTipView()) {
                tl.show();
                tl.showNextTip();
            } else {
                incrementShownCount();
                tl.dismiss();
                // Example: after a reset the count is 0 and each later call raises it first, so
                // the tenth call sees 10 and tries again; if no tip is found, the count keeps
                // growing and every later call tries.
                if (shouldShowTip() && tl.showNextTip()) {
                    resetShownCount();
                }
            }
        }
    }

    @Override
    public void onPause() {
        if (getTipManager().hasTips()) {
            getTipManager().dismiss();
        }
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * a tip may be shown when no count is kept for this screen or the count reached the limit
     */
    private boolean shouldShowTip() {
        return !shownCounts.containsKey(activityName) || shownCounts.get(activityName) >= MAX_TIMES_TO_SHOW_TIP;
    }

    /**
     * increment shown count for the current screen, if one is kept
     */
    private void incrementShownCount() {
        if (shownCounts.containsKey(activityName)) {
            int count = shownCounts.get(activityName);
            shownCounts.put(activityName, count + 1);
        }
    }

    /**
     * clear counts for this screen
     */
    private void clearShownCount() {
        if (shownCounts.containsKey(activityName)) {
            shownCounts.remove(activityName);
        }
    }

    private void resetShownCount() {
        shownCounts.put(activityName, 0);
    }


    @Override
    public void onTouch() {
    }
}
