/*
 * Callbacks a host activity offers its fragments: intents, activity results, back handling and
 * layout refresh.
 */
package com.lorsatec.android.fragment;

import android.content.Intent;

public interface ActivityCallbacks {
	public void handleIntent(Intent intent);
	public void handleResult(int result, Intent intent);

	public boolean canGoBack();
	public void handleNewIntent(Intent intent);

	public void onLayoutRefresh();


}
