package com.ixlevan.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlevan.android.IxleVanApp;

/**
 * Notifies the application about network state changes.
 */
public class NetworkStateObserver extends BroadcastReceiver {
	/**
	 * The application context must be a IxleVanApp, or the cast throws ClassCastException.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		((IxleVanApp)context.getApplicationContext()).sendNetworkStateChanged();
	}
}
