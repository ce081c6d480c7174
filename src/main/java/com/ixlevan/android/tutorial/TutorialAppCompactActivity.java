/*
 * AppCompat activity base that attaches an ActivityTutorial to itself and forwards lifecycle, key,
 * touch and hotspot events to it. The controller is created in onCreate and its receiver is
 * released in onDestroy, so the forwarding methods rely on onCreate having run. Subclasses
 * override shouldDisableTips or shouldDisableMenuTips to opt out. It also reports memory details
 * when the system signals running-level memory pressure.
 */
package com.ixlevan.android.tutorial;

import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.lorsatec.android.logging.diagnostics.DeviceInfo;
import com.ixlevan.android.utils.reporting.AppdynamicsReporter;

public class TutorialAppCompactActivity extends AppCompatActivity implements ComponentCallbacks2, HotspotListener, TutorialOverlay {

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
        // Runs before super.onDestroy, unregistering the receiver the controller registered when
        // it was built.
        tutorialController.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed while a tip is showing; otherwise normal back handling
            // runs.
            return tutorialController.onBackPressed() || super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key returns true while a tip shows or menu tips are disabled, and false
            // otherwise, never reaching super.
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
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public ViewGroup getContainerView() {
        return (ViewGroup) getWindow().getDecorView();
    }

    @Override
    public void removeOverlay() {
        // Closing the overlay re-runs the resume path so the next tip can be offered.
        tutorialController.showTips();
    }
}
