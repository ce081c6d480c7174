/*
 * Mirror of RCFragment for list screens, built on TutorialListFragment, with the same host
 * capture, photo listener pairing and orientation tracking. handleActivityResult forwards to
 * onActivityResult3 here, and there are no tab or drawer hooks.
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
import com.ixlevan.android.tutorial.TutorialListFragment;
import com.ixlevan.android.utils.RCMBanner;
import com.ixlevan.android.utils.ui.widget.HeaderPhotoView;

public class RCListFragment extends TutorialListFragment implements KeyEventHandler {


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

		if (activity instanceof IxleVanMain ||
		    activity instanceof AddFavoritesActivity ||
			activity instanceof ContactSelectorActivity) {

			// Only these three hosts are kept as activityCallbacks; any other host leaves the
			// field unchanged, so it may be null.
			activityCallbacks = (ActivityCallbacks) activity;
		}

		this.activity = activity;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The starting orientation is the baseline that onConfigurationChanged compares against.
		orientation = getResources().getConfiguration().orientation;
	}


	@Override
	public void onResume() {
		super.onResume();

		
		// titleBar is dereferenced with no null check, so a subclass must set it before the first
		// onResume. The photo view is looked up again on every resume.
		headerPhoto = (HeaderPhotoView) titleBar.findViewById(R.id.title_bar_photo);
		if (headerPhoto != null) {
			headerPhoto.refreshPresence();
			headerPhoto.registerPresenceListener();
			headerPhoto.registerProfileImageReceiver();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters the listeners added in onResume, only when the lookup found a photo view.
		if (headerPhoto != null) {
			headerPhoto.unregisterPresenceListener();
			headerPhoto.unregisterProfileImageReceiver();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only a real orientation change, such as portrait to landscape, reaches
		// onOrientationChanged; other configuration changes are passed to the superclass only.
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

		// Throws ClassCastException under a host other than IxleVanMain. It does nothing while
		// detached, when getActivity() is null.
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

	public void onActivityResult3(int requestCode, int resultCode, Intent data) {
		
	}

	/** A result of an activity that this fragment started through its host. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are forwarded to onActivityResult3, which subclasses override to act on them.
		onActivityResult3(requestCode, resultCode, data);
	}

	public void refresh() {

	}
}
