package com.lorsatec.android.fragment;

import android.view.KeyEvent;

/**
 * Contract for objects that can be given key events and later released.
 */
public interface KeyEventHandler {
	boolean handleKeyEvent(KeyEvent event);
	void release();
}
