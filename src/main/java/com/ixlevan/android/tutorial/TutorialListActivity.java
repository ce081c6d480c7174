/*
 * ListActivity base that attaches an ActivityTutorial and forwards lifecycle, key, touch and
 * hotspot events to it. The controller is built in onCreate and its receiver released in
 * onDestroy.
 */
package com.ixlevan.android.tutorial;

import android.app.ListActivity;
import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.lorsatec.android.logging.diagnostics.DeviceInfo;
import com.ixlevan.android.utils.reporting.AppdynamicsReporter;

public class TutorialListActivity extends ListActivity implements ComponentCallbacks2, HotspotListener, TutorialOverlay {

    private TutorialBase tutorialController;

    protected boolean shouldDisableTips() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tutorialController = new ActivityTutorial(this);
    }

    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_MODERATE:
                // Only the three running-level trim signals log memory details; all other levels
                // fall to default and are ignored.
                AppdynamicsReporter.logEvent(DeviceInfo.getMemoryDetails());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!shouldDisableTips()) {
            tutorialController.showTips();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        tutorialController.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        tutorialController.onActivityFinish();
    }

    @Override
    protected void onDestroy() {
        tutorialController.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to the tutorial first; the activity's own handling runs only if no showing
            // tip consumed it.
            return tutorialController.onBackPressed() || super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return tutorialController.isShowing() || shouldDisableMenuTips();
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean shouldDisableMenuTips() {
        return false;
    }

    @Override
    public void onHotspotTap(String id) {
        tutorialController.onHotspotTap(id);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is reported before normal dispatch; ActivityTutorial's onTouch is empty, so
        // dispatch itself is unchanged.
        tutorialController.onTouch();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public ViewGroup getContainerView() {
        // The window's decor view serves as the container for overlays.
        return (ViewGroup) getWindow().getDecorView();
    }

    @Override
    public void removeOverlay() {
        // Removing the overlay re-runs showTips so the next tip can be offered.
        tutorialController.showTips();
    }
}
