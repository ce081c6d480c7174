/*
 * Calls the listener's onLayoutChanged each time a broadcast with the permission-changed action
 * arrives, but only between registerReceiver and unregisterReceiver, which both act on the context
 * given at construction.
 */
package com.ixlevan.android.tutorial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * An observer class to the state change of permission.
 */
public class PermissionObserver extends BroadcastReceiver {

	Context context;

	private LayoutListener listener;

	PermissionObserver(Context context, LayoutListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (null != listener) {
			listener.onLayoutChanged();
		}
	}

	public void registerReceiver() {
		IntentFilter filter = new IntentFilter(
				"com.ixlevan.android.intent.action.permission.changed");
		context.registerReceiver(this, filter);
	}

	public void unregisterReceiver() {
		// Must follow registerReceiver; unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		context.unregisterReceiver(this);
	}
}
