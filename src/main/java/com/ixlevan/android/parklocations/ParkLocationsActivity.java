/*
 * Hosts the park-locations fragment under a header view. It copies the outgoing VoIP call id
 * extra, or -1 when absent, into the fragment's arguments. The fragment is added only when the
 * container is empty, so recreation reuses the restored fragment instead of stacking another one.
 * A phone-state listener, added in onCreate and removed in onDestroy, closes the screen when a
 * call goes off-hook. Only the back button acts; the other header callbacks are empty.
 */
package com.ixlevan.android.parklocations;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.lorsatec.android.activity.SwipeBackFragmentActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.rcfragments.ParkLocationsFragment;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.wtl.utils.PhoneStateChangedReceiver;

public class ParkLocationsActivity extends SwipeBackFragmentActivity implements HeaderViewBase.HeaderButtons {
	private PhoneStateChangedReceiver.OnPhoneStateListener phoneStateListener = new PhoneStateChangedReceiver.OnPhoneStateListener() {

		@Override
		public void onPhoneStateChanged(int phoneState) {
			// Only the off-hook state closes the screen; ringing and idle are ignored.
			if (phoneState == TelephonyManager.CALL_STATE_OFFHOOK) {
				Logger3.verbose("[RC]ParkLocationsActivity",
						"onPhoneStateChanged() finish the park a call screen due to accept a native call");
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.park_locations_layout);
		HeaderViewBase headerView = (HeaderViewBase) findViewById(R.id.header);
		headerView.setButtonsClickCallback(this);
		headerView.setTitleLayoutOnClickListener(null);
		if (getSupportFragmentManager().findFragmentById(R.id.layout_fragment) == null) {
			addParkLocationsFragment();
		}
		PhoneStateChangedReceiver.addListener(phoneStateListener);
	}

	private void addParkLocationsFragment() {
		Intent incomingIntent = getIntent();
		long callId = incomingIntent.getLongExtra("com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID", -1L);
		Bundle args = new Bundle();
		args.putLong("com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID", callId);
		ParkLocationsFragment fragment = new ParkLocationsFragment();
		fragment.setArguments(args);
		// commitAllowingStateLoss lets the add succeed even after state has been saved, at the
		// cost of the transaction possibly being lost on restore.
		getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, fragment).commitAllowingStateLoss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PhoneStateChangedReceiver.removeListener(phoneStateListener);
	}

	@Override
	public void onRightButtonClick() {
	}

	@Override
	public void onBackButtonClick() {
		finish();
	}

	@Override
	public void onExtraButtonClick() {
	}

	@Override
	public void onRightSecondButtonClick() {
	}

	@Override
	public void onTitleClick() {
	}
}
