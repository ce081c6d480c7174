/*
 * Adds floating action button handling to a swipe-back activity base. The button is inflated from
 * a stub on the first showFab call, and its clicks go to onFabClick. Helper methods show, hide,
 * enable or re-icon the button. They check visibility first so that show and hide act only on a
 * real state change. replaceFabIcon picks one of three paths: an animated icon swap, showing a
 * hidden button with its new icon, or hiding the button when the icon is null.
 */
package com.ixlevan.android.mms;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewStub;

import com.lorsatec.android.activity.SwipeBackAppCompactActivity;
import com.lorsatec.android.logging.Logger;
import com.ixlevan.android.R;
import com.ixlevan.android.mms.fab.FabAnimator;
import com.ixlevan.android.mms.fab.FloatingButtonControl;
import com.ixlevan.android.mms.fab.OnFabClickListener;
import com.ixlevan.android.mms.fabspeeddial.FabSpeedDial;

public abstract class AbstractMmsSwipeBaseActivity extends SwipeBackAppCompactActivity {
    private static final String TAG = AbstractMmsSwipeBaseActivity.class.getSimpleName();
    private FloatingButtonControl fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void showFab(int resId, Drawable icon) {
        // Only the first call inflates the stub with resId. Later calls ignore resId and just
        // update the icon.
        if (fab == null) {
            ViewStub fabStub = (ViewStub) findViewById(R.id.stub_fab_view);
            fabStub.setLayoutResource(resId);
            fab = (FloatingButtonControl) fabStub.inflate();
            fab.setOnFabClickListener(new OnFabClickListener() {
                @Override
                public void onClick(View v) {
                    AbstractMmsSwipeBaseActivity.this.onFabClick();
                }
            });
        }
        updateFab(icon);
    }

    protected void onFabClick() {
    }

    /**
     * Change FAB icon.
     *
     * @param icon If not null, the FAB will be shown.
     *             If null, the FAB will be made invisible.
     */
    private void updateFab(Drawable icon) {
        if (fab != null) {
            fab.setImageDrawable(icon);
            fab.setVisibility(icon != null ? View.VISIBLE : View.GONE);
        } else {
            Logger.error(TAG, "mFab is not inflated yet.");
        }
    }
    
    protected void setFabDescription(String description) {
        // Call this only after showFab, because fab is dereferenced here without a check.
        fab.setContentDescription(description);
    }
    
    protected void animateFabShow(boolean animate) {
        // Acts only when the button exists and is not visible, so repeated calls do not restart
        // the show animation. When animate is false, the visibility simply flips with no
        // animation.
        if (fab != null && fab.getVisibility() != View.VISIBLE) {
            if (animate)
                fab.show();
            else
                fab.setVisibility(View.VISIBLE);
        }
    }

    protected void animateFabHide(boolean animate) {
        // Mirrors animateFabShow. It acts only on a visible button, and when not animating it
        // hides the button as GONE.
        if (fab != null && fab.getVisibility() == View.VISIBLE) {
            if (animate)
                fab.hide();
            else
                fab.setVisibility(View.GONE);
        }
    }

    protected void setFabEnabled(boolean enabled) {
        if (fab != null) {
            fab.setEnabled(enabled);
        }
    }

    /**
     * Example: a visible plain FloatingActionButton given a new icon gets an animated icon change
     * in place. A hidden button gets the icon set and is shown. A null icon hides the button if it
     * is visible.
     */
    protected void replaceFabIcon(int resId, Drawable icon) {
        if (fab == null) { // from hidden status
            showFab(resId, icon);
            // showFab has just inflated the button and applied the icon, and show then runs on the
            // new button.
            fab.show();
        } else {
            if (icon != null) {
                if (fab.getVisibility() == View.VISIBLE) {
                    FloatingActionButton newFab;
                    // The animator needs a FloatingActionButton. A speed dial animates its main
                    // button, and any other FloatingButtonControl is left unchanged.
                    if (fab instanceof FloatingActionButton) { // plain FAB
                        newFab = (FloatingActionButton) fab;
                    } else if (fab instanceof FabSpeedDial) { // main button of the speed dial
                        newFab = ((FabSpeedDial) fab).getMainFab();
                    } else {
                        Logger.error(TAG, "animateFab: invalid fab instance.");
                        return;
                    }
                    // On a visible button the new icon is applied through FabAnimator rather than
                    // through setImageDrawable.
                    FabAnimator.animateIconChange(newFab, icon);
                } else { // from hidden status
                    fab.setImageDrawable(icon);
                    fab.show();
                }
            } else {
                if (fab.getVisibility() == View.VISIBLE) {
                    fab.hide();
                }
            }
        }
    }

    protected FloatingButtonControl getFab() {
        return fab;
    }
}
