/*
 * Base fragment that records its host activity, registers the title-bar photo's listeners between
 * onResume and onPause, and reports rotations through an overridable hook. Most other members are
 * empty defaults for subclasses to override. handleActivityResult forwards to onActivityResult2,
 * and setTabBarVisibility forwards to dispatchToActivity, which reaches the host's menu.
 */
package com.lorsatec.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.contacts.AddFavoritesActivity;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.tutorial.TutorialFragment;
import com.ixlevan.android.utils.RCMBanner;
import com.ixlevan.android.utils.ui.widget.HeaderPhotoView;

public class RCFragment extends TutorialFragment implements KeyEventHandler {
	public ActivityCallbacks activityCallbacks;
	public Activity activity;

	protected LorsaTecTitleBar titleBar;
	protected RCMBanner banner;

	private HeaderPhotoView headerPhoto;
	private int orientation = Configuration.ORIENTATION_UNDEFINED;
	private int pendingValue;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// activityCallbacks is assigned only for these three host types; under any other host it
		// is left as it was, so callers must check it for null.
		if (activity instanceof IxleVanMain ||
		    activity instanceof AddFavoritesActivity ||
			activity instanceof ContactSelectorActivity) {

			activityCallbacks = (ActivityCallbacks) activity;
		}

		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records the starting orientation so onConfigurationChanged can tell a rotation from
		// other configuration changes.
		orientation = getResources().getConfiguration().orientation;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (titleBar != null) {
			// The photo view is looked up once and cached; while titleBar is null, which holds
			// until a subclass sets it, nothing is registered.
			if (headerPhoto == null) {
				headerPhoto = (HeaderPhotoView) titleBar.findViewById(R.id.title_bar_photo);
			}
			if (headerPhoto != null) {
				headerPhoto.refreshPresence();
				headerPhoto.registerPresenceListener();
				headerPhoto.registerProfileImageReceiver();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Undoes exactly the two registrations made in onResume, keeping them paired across each
		// pause.
		if (headerPhoto != null) {
			headerPhoto.unregisterPresenceListener();
			headerPhoto.unregisterProfileImageReceiver();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Example: started in portrait, a change to landscape calls onOrientationChanged once, and
		// a later change such as locale, with no rotation, calls nothing.
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
			onOrientationChanged();
		}
	}

	public void onResultHandled(boolean result, Intent intent) {

	}

	public void setPendingValue(int type) {
		pendingValue = type;
	}
	public void onOrientationChanged() {
	}

	@Override
	public boolean handleKeyEvent(KeyEvent event) {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	public void release() {

	}
	public void setBanner(RCMBanner banner) {
		this.banner = banner;
	}

	public void dispatchToActivity(int type) {

		// The cast throws ClassCastException under a host that is not IxleVanMain; while detached
		// getActivity() is null and nothing happens.
		IxleVanMain root = ((IxleVanMain)getActivity());

		if (root != null) {
			root.setMenuVisibility(type);
		}

	}

	public boolean canGoBack() {
		return false;
	}

	public void handleIntent(Intent intent) {

	}

	public Dialog createDialog(int id) {
		return null;
	}

	public void onRestoreState(Bundle data) {
		
	}

	public void handleNewIntent(Intent intent) {
		
	}

	public void onActivityResult2(int requestCode, int resultCode, Intent data) {
		
	}

	/** A result of an activity that this fragment started through its host. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResult2(requestCode, resultCode, data);
	}

	/** Shows or hides the host's bottom tab menu. */
	public void setTabBarVisibility(int visibility) {
		dispatchToActivity(visibility);
	}

	public void setBannerVisibility(int visibility) {
		// The banner is given through setBanner; until then visibility requests are ignored.
		if (banner != null) {
			banner.setVisibility(visibility);
		}
	}

	public void setHeaderVisibility(int visibility) {
		// titleBar is set by subclasses; until then header visibility requests are ignored.
		if (titleBar != null) {
			titleBar.setVisibility(visibility);
		}
	}

	public void refresh2() {		
		  
	}

	/** The host shows this fragment's tab. */
	public void onTabSelected() {
	}

	/** The host leaves this fragment's tab. */
	public void onTabUnselected() {
	}

	/** The user tapped the tab that is already shown. */
	public void onTabReselected() {
	}

	/** The host's More indicator went on or off. */
	public void onMoreIndicatorChanged() {
	}

	/** The host came back to the foreground (onRestart). */
	public void onFragmentRestart() {
	}

	public void openMainDrawer() {
	}
}
