/*
 * Hosts a tutorial controller created in onCreate and forwards lifecycle events, keys and touches
 * to it. Resume shows tips unless a subclass skips it through shouldSkipResume; pause and finish
 * notify the controller, and destroy releases it before the activity itself is destroyed. The
 * decor view serves as the container into which TipViewBuilder adds tip views.
 */
package com.ixlevan.android.tutorial;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ixlevan.android.utils.reporting.AppdynamicsReporter;
import com.lorsatec.android.logging.diagnostics.DeviceInfo;

/**
 * A base class for creating TutorialActivity.
 */
public class TutorialActivity extends Activity implements
		ComponentCallbacks2, HotspotListener, TutorialOverlay {

	private TutorialBase controller;

	static {
		try {
			if (!com.appdynamics.eumagent.runtime.b_2.a) {
				com.appdynamics.eumagent.runtime.b_2.a = true;
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Subclasses return true to keep onResume from showing tips.
	 */
	protected boolean shouldSkipResume() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		com.appdynamics.eumagent.runtime.g.a(this, savedInstanceState);
		super.onCreate(savedInstanceState);
		controller = new ActivityTutorial(this);
	}

	@Override
	public void onTrimMemory(int level) {
		// Logs memory details only for the three running levels; other trim levels are ignored.
		switch (level) {
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
			AppdynamicsReporter.logEvent(DeviceInfo.getMemoryDetails());
			break;
		}
	}

	@Override
	protected void onResume() {
		com.appdynamics.eumagent.runtime.g.b(this);
		super.onResume();
		if (!shouldSkipResume()) {
			controller.showTips();
		}
	}

	@Override
	protected void onPause() {
		com.appdynamics.eumagent.runtime.g.c(this);
		super.onPause();
		controller.onPause();
	}

	@Override
	public void finish() {
		super.finish();
		controller.onActivityFinish();
	}

	@Override
	protected void onDestroy() {
		com.appdynamics.eumagent.runtime.g.e(this);
		controller.release();
		super.onDestroy();
	}

	/**
	 * Back goes to the controller first and reaches default handling only when the controller does
	 * not consume it. Menu is consumed without calling onMenuPressed while a tip is showing,
	 * because the result stays true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (!controller.onBackPressed()) {
				result = super.onKeyDown(keyCode, event);
			}
		} else if (KeyEvent.KEYCODE_MENU == keyCode) {
			if (!controller.isShowing()) {
				result = onMenuPressed();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Called for the menu key when the tutorial does not consume it.
	 * 
	 * @return the result reported for the key event.
	 */
	public boolean onMenuPressed() {
		return false;
	}

	@Override
	public void onHotspotTap(String tag) {
		controller.onHotspotTap(tag);
	}

	/**
	 * The controller sees every touch before normal dispatch, and the dispatch result is returned
	 * unchanged.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		com.appdynamics.eumagent.runtime.g.a(this, ev);
		controller.onTouch();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public ViewGroup getContainerView() {
		return (ViewGroup) getWindow().getDecorView();
	}

	/**
	 * Delegates to showTips, the same call that onResume makes.
	 */
	@Override
	public void removeOverlay() {
		controller.showTips();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		com.appdynamics.eumagent.runtime.g.a(this, newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestart() {
		com.appdynamics.eumagent.runtime.g.f(this);
		super.onRestart();
	}

	@Override
	protected void onStart() {
		com.appdynamics.eumagent.runtime.g.a(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		com.appdynamics.eumagent.runtime.g.d(this);
		super.onStop();
	}

}
