/*
 * Shared core of the per-activity tutorial controllers. It owns the TipManager, passing itself as
 * that manager's callbacks, and a PermissionObserver whose receiver is registered at construction
 * and undone only through release. Hotspot taps, the next and previous actions and the back key
 * each mark the tapped or current tip as shown and flush the held tip view through
 * TipManager.show. Each also logs an analytics event named by the tip when that name is non-empty.
 */
package com.ixlevan.android.tutorial;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.ixlevan.android.statistics.FlurryEvents;

/**
 * Base class for the per-activity controllers which manage tutorial tips
 */
public abstract class TutorialBase implements LayoutListener, HotspotListener, TutorialCallbacks {

    protected TipManager tipManager;
    protected Fragment fragment;

    private PermissionObserver permissionObserver;

    public TutorialBase(Activity context) {
        tipManager = new TipManager(context, this);

        permissionObserver = new PermissionObserver(context, this);
        permissionObserver.registerReceiver();
    }

    public abstract void setFragment(Fragment fragment);

    public abstract void onActivityFinish();

    public abstract void showTips();

    public abstract void onPause();

    public abstract void onTouch();

    public TipManager getTipManager() {
        return tipManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLayoutChanged() {
        tipManager.onLayoutChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHotspotTap(String viewId) {
        // Read before showTipForView, because its call to show() releases the tip view and
        // isShowing would then report false.
        boolean wasShowing = tipManager.isShowing();
        TipInfo tipShown = tipManager.showTipForView(viewId);

        // Logs only when a tip was on screen at the tap and some tip matches viewId.
        if (wasShowing && tipShown != null) {
            if (!tipShown.getEventName().isEmpty()) {
                FlurryEvents.logEventWithNamedParam(tipShown.getEventName(), "Action", "Tap Hotspot");
            }
        }
    }

    @Override
    public void onSkip() {
    }

    @Override
    public void onFinish() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNext() {
        TipInfo tip = tipManager.markCurrentShown();
        tipManager.show();
        if (tip != null) {
            if (!tip.getEventName().isEmpty()){
                FlurryEvents.logEventWithNamedParam(tip.getEventName(), "Action", "Tap Close");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrevious() {
        // Same flow as onNext; only the logged action label differs.
        TipInfo tip = tipManager.markCurrentShown();
        tipManager.show();
        if (tip != null) {
            if (!tip.getEventName().isEmpty()){
                FlurryEvents.logEventWithNamedParam(tip.getEventName(), "Action", "Tap Tooltip");
            }
        }
    }

    /**
     * handle the hardware back key while a tip is showing
     * @return true if the key was consumed by the tutorial
     */
    public boolean onBackPressed() {
        boolean result = false;

        // Back is consumed only when tips exist and a tip view is showing; a true result makes the
        // activity skip its own back handling.
        if (tipManager.hasTips() && tipManager.isShowing()) {
            TipInfo tip = tipManager.markCurrentShown();
            tipManager.show();
            result = true;
            if (tip != null) {
                if (!tip.getEventName().isEmpty()){
                    FlurryEvents.logEventWithNamedParam(tip.getEventName(), "Action", "Click Hardware Back");
                }
            }
        }

        return result;
    }

    /**
     * release resources held by the tutorial
     */
    public final void release() {
        if (permissionObserver != null) {
            permissionObserver.unregisterReceiver();
        }
    }

    /**
     * check if tool tip is showing
     * @return true if tool tip is showing
     */
    public boolean isShowing() {
        return tipManager.isShowing();
    }
}
