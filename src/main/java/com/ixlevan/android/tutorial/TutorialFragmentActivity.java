/*
 * FragmentActivity base that attaches an ActivityTutorial and forwards lifecycle, key, touch and
 * hotspot events to it. The controller exists from onCreate, and its receiver is released in
 * onDestroy. It adds hooks for fragment hosts. setFragment points tip target lookups at a
 * fragment's view, and showKeypadTip marks the keypad tip directly.
 */
package com.ixlevan.android.tutorial;

import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.lorsatec.android.logging.diagnostics.DeviceInfo;
import com.ixlevan.android.utils.reporting.AppdynamicsReporter;

public class TutorialFragmentActivity extends FragmentActivity implements ComponentCallbacks2, HotspotListener, TutorialOverlay {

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
            // Subclasses return true from shouldDisableTips to skip tips on every resume.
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
        // If the current tip is still unmarked here, the activity's retry count is cleared, so a
        // tip is tried on the next visit.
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
            return tutorialController.onBackPressed() || super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu key: returns true while a tip shows or menu tips are disabled, otherwise false,
            // and never reaches super.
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
        tutorialController.onTouch();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public ViewGroup getContainerView() {
        return (ViewGroup) getWindow().getDecorView();
    }

    @Override
    public void removeOverlay() {
        tutorialController.showTips();
    }

    public boolean canGoBack() {
        // True while a tip is showing, the same state in which the back key is consumed.
        return tutorialController.isShowing();
    }

    public void setFragment(Fragment fragment) {
        tutorialController.setFragment(fragment);
    }

    public void showKeypadTip() {
        // Marks the tip whose view id matches this entry name and flushes a showing tip view; with
        // no matching tip it does nothing.
        tutorialController.getTipManager().showTipForView("navigation_bar_bottom_keypad_item");
    }
}
