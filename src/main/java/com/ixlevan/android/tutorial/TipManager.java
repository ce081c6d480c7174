/*
 * Holds the tips loaded for one activity and walks them in order, picking the next unmarked tip
 * whose target view is fully on screen while keeping at most one TipView. showNextTip picks a tip
 * and builds its view. show() calls the held view's show and then releases it. Marking a tip saves
 * it through TipStorage so later walks skip it. tipIndex is the shared cursor: resetIndex and
 * onLayoutChanged rewind it, and nextUnmarkedTip advances it.
 */
package com.ixlevan.android.tutorial;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.util.List;

import com.ixlevan.android.utils.DeviceUtils;

public class TipManager implements LayoutListener, TutorialController {
    private Activity activity;
    private List<TipInfo> tips = null;
    private TipInfo currentTip = null;
    private int tipIndex = 0;
    private TutorialController tipView = null;
    private boolean hasTips = false;
    private Fragment fragment;
    private TutorialCallbacks listener = null;

    public TipManager(Activity context, TutorialCallbacks listener) {
        this.activity = context;
        this.listener = listener;

        tips = TipStorage.loadTips(context, context.getClass().getSimpleName());

        // Fixed at construction; the tip lookups check it, so a null or empty list turns them into
        // no-ops.
        hasTips = tips != null && tips.size() > 0;
        tipIndex = 0;

        tipView = null;
    }

    @Override
    public void onLayoutChanged() {
        if (hasTips) {
            tipIndex = 0;

            if (currentTip != null) {
                ViewTarget viewTarget = new ViewTarget(currentTip.getViewId(), activity, fragment, currentTip.isFragment());
                if (!viewTarget.isFullyVisible()) {
                    show();
                }
            }
        }
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public TipInfo showTipForView(String viewId) {
        TipInfo tipShown = null;
        if (hasTips) {
            for (TipInfo tip : tips) {
                if (tip.getViewId().equals(viewId)) {
                    tipShown = tip;
                    markAsShown(tip);
                    break;
                }
            }

            if (tipShown != null && isShowing()) {
                show();
            }
        }

        return tipShown;
    }

    public boolean showNextTip() {
        boolean tipShown = false;

        if (!DeviceUtils.isTalkBackEnabled()) {
            TipInfo prevItem = currentTip;
            currentTip = findNextTip();
            if (currentTip == null) {
                tipIndex = 0;
            } else {
                // A tip that differs from the previous one first flushes any held view through
                // show(), which clears tipView, so a fresh TipView is built below for currentTip
                // and then hidden.
                if (!currentTip.equals(prevItem)) {
                    show();
                }

                if (tipView == null) {
                    tipView = new TipView.TipViewBuilder(activity, fragment, currentTip).setEventTrace(listener).build();
                }

                hide();
                tipShown = true;
            }
        }

        return tipShown;
    }

    @Override
    public void show() {
        if (tipView != null) {
            tipView.show();
            // Dropping the reference makes hasTipView and isShowing false until showNextTip builds
            // another view.
            tipView = null;
        }
    }

    @Override
    public boolean isShowing() {
        return (tipView != null) ? tipView.isShowing() : false;
    }

    @Override
    public void hide() {
        if (tipView != null) {
            tipView.hide();
        }
    }

    @Override
    public void dismiss() {
        if (tipView != null) {
            tipView.dismiss();
        }
    }

    public boolean hasTipView() {
        return (tipView != null);
    }

    public boolean hasTips() {
        return hasTips;
    }

    public void resetIndex() {
        tipIndex = 0;
    }

    public TipInfo findNextTip() {
        TipInfo tip = nextUnmarkedTip();

        if (tip != null) {
            ViewTarget viewTarget = new ViewTarget(tip.getViewId(), activity, fragment, tip.isFragment());
            if (!viewTarget.isFullyVisible()) {
                // Recursion ends because nextUnmarkedTip always advances tipIndex; e.g. tips [A
                // marked, B off screen, C] from index 0 yield C and leave the index at 3.
                tip = findNextTip();
            }
        }

        return tip;
    }

    public TipInfo nextUnmarkedTip() {
        TipInfo tip = null;

        if (hasTips && tipIndex < tips.size()) {
            tip = tips.get(tipIndex);
            tipIndex += 1;

            if (tip.isMarked()) {
                tip = nextUnmarkedTip();
            }
        }

        return tip;
    }

    public TipInfo markCurrentShown() {

        markAsShown(currentTip);
        return currentTip;
    }

    public TipInfo getCurrentTip() {
        return currentTip;
    }

    private void markAsShown(TipInfo tipShown) {
        // An already marked tip is neither changed nor saved again.
        if (!tipShown.isMarked()) {
            tipShown.setMarked(true);
            TipStorage.saveTip(activity, tipShown);
        }
    }
}
