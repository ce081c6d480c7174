/*
 * Runs a settings screen that chooses how calls go out: VoIP on every network, VoIP under the
 * Wi-Fi option, or cellular RingOut. For RingOut it also chooses whether the call rings this
 * device first or another number picked from a list. onCreate picks a layout, and
 * initSettingsState decides which sections appear from the VoIP feature, RingOut availability and
 * network state. bindVoipSection and bindPhoneNumbers cache views and wire the rows, and they must
 * run before applyCallMode or the select methods read those cached fields. Row clicks write
 * through RcmProviderHelper, then redraw the screen through applyCallMode. The device-number and
 * custom-number dialogs also rebind the number list after they save.
 */
package com.ixlevan.android.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.AndroidVersion;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.ibo.IboUtils;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.phone.PhoneFormatter;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutCall;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.voip.RuntimeAppInstallChecker;
import com.ixlevan.phoneparser.PhoneParser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Of the header callbacks, only the back button does any work; the right, left, title and extra
 * button callbacks are empty.
 */
public class RingOutMode extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

	/**
	 * Filled in by bindVoipSection from the stored user VoIP flag; resolveCallMode falls back to
	 * cellular while it is false.
	 */
	private boolean voipEnabled = false;
	/**
	 * Holds RcmProviderHelper.isUser3g4gVoipEnabled as read by bindVoipSection; resolveCallMode
	 * uses it to choose between the two VoIP modes.
	 */
	private boolean wifiOnlyVoip = false;
	/**
	 * Filled in from the 911 terms acceptance for the brand, and read again each time the
	 * emergency dialog closes; handleModeChange saves VoIP at once only while this is true.
	 */
	private boolean deviceNumberConfirmed = true;

	/**
	 * modeSubtext, secondarySubtext and belowDivider are set only in bindVoipSection, so they stay
	 * null on screens where VoIP is not available.
	 */
	private TextView modeSubtext;
	private TextView secondarySubtext;
	/**
	 * ringOutSubtext and ringOutDivider are set only in bindPhoneNumbers; applyCallMode writes to
	 * ringOutSubtext, so it must not run before a bind.
	 */
	private TextView ringOutSubtext;
	private View belowDivider;
	private View ringOutDivider;
	/**
	 * Looked up in initSettingsState before bindVoipSection reads its child views.
	 */
	private View subtextView;

	/**
	 * Holds the most recent device-number dialog; its save, cancel and key handlers refer to this
	 * field, and onDestroy dismisses it if it is still showing.
	 */
	private AlertDialog deviceNumberDialog = null;

	/**
	 * The three mode radios are set together in bindVoipSection, and selectVoip, selectWifi and
	 * selectCellular touch all three.
	 */
	private RadioButton voipRadio;
	private RadioButton wifiRadio;
	private RadioButton cellularRadio;
	/**
	 * Assigned in initSettingsState rather than bindVoipSection, because the offline branch hides
	 * it even though VoIP is bound.
	 */
	private View cellularRow;

	private HeaderViewBase header;
	private Button changeNumberButton;

	/**
	 * Each toast is made on first use and reused after that, so repeated bad input does not build
	 * up new Toast objects.
	 */
	private Toast emptyNumberToast = null;
	private Toast invalidNumberToast = null;

	/**
	 * One worker thread runs the VoIP preference writes one at a time, in the order they were
	 * submitted; onDestroy shuts it down.
	 */
	private ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		// The extra defaults to true, so the fill-screen layout is used unless the caller passes
		// false.
		if (intent.getBooleanExtra("EXTRA_RINGOUT_MODE_FILL_SCREEN", true)) {
			setContentView(R.layout.ringout_mode);
		} else {
			setContentView(R.layout.ringout_mode_for_settings);
		}

		this.header = (HeaderViewBase) findViewById(R.id.header);
		header.setButtonsClickCallback(this);
		header.setTitleLayoutOnClickListener(null);
		// Flag 0 is the initial binding mode that bindPhoneNumbers expects.
		initSettingsState(0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Each row's radio state is saved; isRowChecked returns false when the row or
		// its radio is missing.
		outState.putBoolean("state_use_voip_checked", isRowChecked(R.id.use_voip_row));
		outState.putBoolean("state_use_wifi_checked", isRowChecked(R.id.use_wifi_row));
		outState.putBoolean("state_use_cellular_checked", isRowChecked(R.id.use_cellular_row));
		outState.putBoolean("state_my_android_checked", isRowChecked(R.id.my_android_row));
		outState.putBoolean("state_another_phone_checked", isRowChecked(R.id.another_phone_row));

		// save phone numbers radio buttons
		LinearLayout anotherNumbersView = (LinearLayout) findViewById(R.id.another_phone_numbers_view);
		if (anotherNumbersView != null) {
			boolean[] buttonsChecked = new boolean[anotherNumbersView.getChildCount()];
			for (int i = 0; i < anotherNumbersView.getChildCount(); i++) {
				RadioButton selectedButton = (RadioButton) anotherNumbersView.getChildAt(i).findViewById(R.id.radiobox);
				buttonsChecked[i] = selectedButton.isChecked();
			}
			outState.putBooleanArray("state_phones_checked", buttonsChecked);
		}

	}

	/**
	 * Returns false when the row or its radio is missing, instead of throwing.
	 */
	private boolean isRowChecked(int parentId) {
		View parent = findViewById(parentId);
		boolean isChecked = false;
		if (parent != null) {
			RadioButton radioBox = (RadioButton) parent.findViewById(R.id.radiobox);
			if (radioBox != null) {
				isChecked = radioBox.isChecked();
			}
		}
		return isChecked;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Android calls this after onCreate, so the rows rebuilt by initSettingsState already
		// exist here and their radios get overwritten with the saved selection.
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("state_use_voip_checked")) {
				setRowChecked(R.id.use_voip_row, savedInstanceState.getBoolean("state_use_voip_checked"));
			}
			if (savedInstanceState.containsKey("state_use_wifi_checked")) {
				setRowChecked(R.id.use_wifi_row, savedInstanceState.getBoolean("state_use_wifi_checked"));
			}
			if (savedInstanceState.containsKey("state_use_cellular_checked")) {
				setRowChecked(R.id.use_cellular_row, savedInstanceState.getBoolean("state_use_cellular_checked"));
			}
			if (savedInstanceState.containsKey("state_my_android_checked")) {
				setRowChecked(R.id.my_android_row, savedInstanceState.getBoolean("state_my_android_checked"));
			}
			if (savedInstanceState.containsKey("state_another_phone_checked")) {
				setRowChecked(R.id.another_phone_row, savedInstanceState.getBoolean("state_another_phone_checked"));
			}
			if (savedInstanceState.containsKey("state_phones_checked")) {
				LinearLayout anotherPhoneView = (LinearLayout) findViewById(R.id.another_phone_numbers_view);
				if (anotherPhoneView != null) {
					boolean childrenStateToRestore[] = savedInstanceState.getBooleanArray("state_phones_checked");
					// The loop stops at the shorter of the saved array and the current list; if
					// the list was rebuilt with a different row count, extra entries are dropped
					// and an index can point at a different number than before.
					for (int i = 0; i < anotherPhoneView.getChildCount() && i < childrenStateToRestore.length; i++) {
						RadioButton radioBox = (RadioButton) anotherPhoneView.getChildAt(i).findViewById(R.id.radiobox);
						radioBox.setChecked(childrenStateToRestore[i]);
					}

				}
			}
		}

	}

	/**
	 * Does the reverse of isRowChecked and quietly does nothing when the row or its radio is
	 * absent.
	 */
	private void setRowChecked(int rowId, boolean isChecked) {
		View useVoipLayout = findViewById(rowId);
		if (useVoipLayout != null) {
			RadioButton rb = (RadioButton) useVoipLayout.findViewById(R.id.radiobox);
			if (rb != null) {
				rb.setChecked(isChecked);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 1:
			// direct RingOut to a toll-free server number is not allowed
			dialog = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog)
			.setTitle(R.string.dialog_title_warning)
			.setMessage(R.string.ringout_mode_alert_login_using_direct_number)
			.setIcon(R.drawable.symbol_exclamation)
			.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Mode 0 selects the device ("My Android") leg, and any other value is treated as the
	 * another-phone leg. Both row labels are refreshed from the stored numbers on every call, so
	 * the screen shows the latest saved values. Needs ringOutSubtext and changeNumberButton from
	 * bindPhoneNumbers.
	 */
	private void applyCallMode(int mode) {
		TextView myAndroidLabel = (TextView) findViewById(R.id.my_android_row).findViewById(R.id.label);
		myAndroidLabel.setText(PhoneParserProvider.formatLocalCanonical(DeviceUtils.getDeviceNumber(this)));

		TextView anotherPhoneLabel = (TextView) findViewById(R.id.another_phone_row).findViewById(R.id.label);
		anotherPhoneLabel.setText(PhoneParserProvider.formatLocalCanonical(RcmProviderHelper.getRingoutAnotherPhone(this)));

		// For example, mode 0 checks My Android, hides the another-phone list and shows the
		// change-number button; mode 1 does the opposite and shows the one-leg or two-leg subtext
		// to match.
		if (mode == 0) {
			setRowAccessibilityState(findViewById(R.id.my_android_row), true);
			setRowAccessibilityState(findViewById(R.id.another_phone_row), false);

			RadioButton myAndroidRb = (RadioButton) findViewById(R.id.my_android_row).findViewById(R.id.radiobox);
			myAndroidRb.setChecked(true);
			RadioButton anotherPhoneRb = (RadioButton) findViewById(R.id.another_phone_row).findViewById(R.id.radiobox);
			anotherPhoneRb.setChecked(false);

			ringOutSubtext.setText(R.string.ring_out_subtext_one_leg);
			findViewById(R.id.another_phone_layout).setVisibility(View.GONE);
			findViewById(R.id.another_phone_row).findViewById(R.id.radiobox_header).setBackgroundResource(R.drawable.bg_list_item_selector);
			changeNumberButton.setVisibility(View.VISIBLE);
		} else {
			setRowAccessibilityState(findViewById(R.id.my_android_row), false);
			setRowAccessibilityState(findViewById(R.id.another_phone_row), true);

			RadioButton myAndroidRb = (RadioButton) findViewById(R.id.my_android_row).findViewById(R.id.radiobox);
			myAndroidRb.setChecked(false);
			RadioButton anotherPhoneRb = (RadioButton) findViewById(R.id.another_phone_row).findViewById(R.id.radiobox);
			anotherPhoneRb.setChecked(true);

			ringOutSubtext.setText(R.string.ring_out_subtext_two_leg);
			findViewById(R.id.another_phone_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.another_phone_row).findViewById(R.id.radiobox_header).setBackgroundResource(R.drawable.bg_list_item_selector);
			changeNumberButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Writes the mode only when it differs from the stored one, but always redraws, so clicking
	 * the row that is already selected still refreshes the labels.
	 */
	private void setCallMode(int mode) {
		final boolean isConfigurationChanged = RcmProviderHelper.getRingoutMode(this) != mode;
		if (isConfigurationChanged) {
			RcmProviderHelper.setRingoutMode(this, mode);
		}
		applyCallMode(mode);
	}

	/**
	 * bindPhoneNumbers always appends the device row, so the list is never empty after a bind. The
	 * last row is the custom row when a valid custom number exists, and the device row otherwise.
	 */
	private boolean isLastNumberChecked() {
		final LinearLayout anotherNumbersView = (LinearLayout) findViewById(R.id.another_phone_numbers_view);
		final RadioButton addCustom = (RadioButton) anotherNumbersView.getChildAt(anotherNumbersView.getChildCount() - 1).findViewById(R.id.radiobox);
		return addCustom.isChecked();
	}

	/**
	 * There are three cases. With VoIP, both sections appear when online, and only the VoIP rows
	 * appear when offline. With only RingOut, the VoIP layout is hidden. With the first-launch
	 * extra, the number list is bound so that its device-number dialog can open. If none of these
	 * holds, nothing is bound or shown.
	 */
	private void initSettingsState(int flags) {
		final boolean isVoipAvailable = UserInfoUtils.isLocalFeatureEnabled(this);
		final boolean isRingOutAvailable = RcmProviderHelper.isRingoutEnabled(this, UserSettings.getInstanceFor(this).getCurrentMailboxId());
		final View voipLayout = findViewById(R.id.layout_voip_calling);
		final View ringOutLayout = findViewById(R.id.layout_ringout_settings);

		cellularRow = findViewById(R.id.use_cellular_row);
		subtextView = findViewById(R.id.subtext_view);

		if (isVoipAvailable) {
			// has voip
			bindVoipSection();
			// RingOut settings and the cellular option are offered only with a network connection.
			if (NetworkUtils.isNetworkConnected(this)) {
				bindPhoneNumbers(flags);
				// RingOut mode
				final int mode = RcmProviderHelper.getRingoutMode(this);
				setCallMode(mode);
			} else {
				// Offline, the RingOut block and cellular row are hidden, and the Wi-Fi row's
				// header background is cleared in place of the cellular row's.
				secondarySubtext.setVisibility(View.GONE);
				// not changeable
				belowDivider.setVisibility(View.GONE);
				ringOutLayout.setVisibility(View.GONE);
				cellularRow.setVisibility(View.GONE);
				subtextView.setVisibility(View.GONE);
				findViewById(R.id.use_wifi_row).findViewById(R.id.radiobox_header)
				.setBackgroundResource(R.drawable.transparent);
				findViewById(R.id.cellular_divider).setVisibility(View.VISIBLE);
			}
			header.setText(R.string.call_settings);
		} else if (isRingOutAvailable) {
			// only ringout
			bindPhoneNumbers(flags);
			header.setText(R.string.ringout_settings);
			voipLayout.setVisibility(View.GONE);
			// RingOut mode
			final int mode = RcmProviderHelper.getRingoutMode(this);
			setCallMode(mode);
		} else if (getIntent().getBooleanExtra("com.ixlevan.android.intent.extra.EXTRA_SHOW_DEVICE_NUMBER_DIALOG_AND_FINISH", false)) {
			voipLayout.setVisibility(View.GONE);
			bindPhoneNumbers(flags);
			setCallMode(RcmProviderHelper.getRingoutMode(this));
		}
	}

	/**
	 * Reads the three VoIP flags first, then wires the mode rows, and ends with applyCurrentMode.
	 * That call only reflects the stored mode in the UI and writes nothing back.
	 */
	private void bindVoipSection() {
		voipEnabled = RcmProviderHelper.isUserVoipEnabled(this);
		deviceNumberConfirmed = GeneralSettings.getInstance().isTos911Accepted(UserInfoUtils.getBrandId2(this));
		wifiOnlyVoip = RcmProviderHelper.isUser3g4gVoipEnabled(this);
		subtextView.findViewById(R.id.tv_subtext_two).setVisibility(View.VISIBLE);

		modeSubtext = (TextView) subtextView.findViewById(R.id.tv_subtext_one);
		secondarySubtext = (TextView) subtextView.findViewById(R.id.tv_subtext_two);
		belowDivider = subtextView.findViewById(R.id.below_divider);

		// use voip row
		final View useVoipRow = findViewById(R.id.use_voip_row);
		voipRadio = (RadioButton) useVoipRow.findViewById(R.id.radiobox);
		final TextView useVoipLabel = (TextView) useVoipRow.findViewById(R.id.label);
		useVoipLabel.setVisibility(View.GONE);
		final TextView useVoipName = (TextView) useVoipRow.findViewById(R.id.name);
		useVoipName.setText(R.string.calling_use_voip);

		// In each mode row's onClick, the select method updates the UI first and handleModeChange
		// then saves or asks for confirmation; the timing log holds the elapsed milliseconds.
		g.a(useVoipRow, new OnClickListener() {
			@Override
			public void onClick(View v) {
				long l = System.currentTimeMillis();
				selectVoip();
				handleModeChange();
				Logger3.error("[RC]RingOutMode", "time 1:" + (System.currentTimeMillis() - l));
				FlurryEvents.logEventWithNamedParam("Call Settings Selection", "Option", "Always Use VoIP");
			}
		});

		// use wifi row
		final View useWifiRow = findViewById(R.id.use_wifi_row);
		wifiRadio = (RadioButton) useWifiRow.findViewById(R.id.radiobox);
		final TextView useWifiLabel = (TextView) useWifiRow.findViewById(R.id.label);
		useWifiLabel.setVisibility(View.GONE);
		final TextView useWifiName = (TextView) useWifiRow.findViewById(R.id.name);
		useWifiName.setText(R.string.calling_use_wifi);

		g.a(useWifiRow, new OnClickListener() {
			@Override
			public void onClick(View v) {
				long l = System.currentTimeMillis();
				selectWifi();
				handleModeChange();
				Logger3.error("[RC]RingOutMode", "time 2:" + (System.currentTimeMillis() - l));
				FlurryEvents.logEventWithNamedParam("Call Settings Selection", "Option", "Use VoIP Only on Wi-Fi");
			}
		});

		// use cellular row
		cellularRadio = (RadioButton) cellularRow.findViewById(R.id.radiobox);
		final TextView useCellularLabel = (TextView) cellularRow.findViewById(R.id.label);
		useCellularLabel.setVisibility(View.GONE);

		final View separator = cellularRow.findViewById(R.id.radiobox_header);
		separator.setBackgroundResource(R.drawable.transparent);

		final TextView useCellularName = (TextView) cellularRow.findViewById(R.id.name);
		useCellularName.setText(R.string.calling_use_cellular);

		g.a(cellularRow, new OnClickListener() {
			@Override
			public void onClick(View v) {
				long l = System.currentTimeMillis();
				selectCellular();
				handleModeChange();
				Logger3.error("[RC]RingOutMode", "time 3:" + (System.currentTimeMillis() - l));
				FlurryEvents.logEventWithNamedParam("Call Settings Selection", "Option", "Always Use Cellular Voice (RingOut)");
			}
		});
		// Must run after all three radios are assigned above, because every select method sets all
		// of them.
		applyCurrentMode();
	}

	// flags: 0 - initial binding, 1 - custom number saved, 2 - custom number deleted
	private void bindPhoneNumbers(int flags) {
		// The button reads "edit" when a valid custom number is stored, and "add" otherwise.
		final Button addNumberButton = (Button) findViewById(R.id.another_phone_add_button);
		addNumberButton.setText(RcmProviderHelper.getCustomNumber(this) != null && PhoneFormatter.isValidPhoneNumber(RcmProviderHelper.getCustomNumber(this))
				? R.string.another_phone_edit_number : R.string.another_phone_add_number);

		// ringout extra texts
		final View ringOutSubtextView = findViewById(R.id.ringout_subtext_view);
		ringOutSubtext = (TextView) ringOutSubtextView.findViewById(R.id.tv_subtext_one);
		ringOutDivider = ringOutSubtextView.findViewById(R.id.below_divider);

		TextView mToggleName = (TextView) findViewById(R.id.another_phone_requires_you_to_enter_1).findViewById(
				R.id.toggle_name);
		mToggleName.setText(R.string.confirm_connection);

		final TextView myAndroidName = (TextView) findViewById(R.id.my_android_row).findViewById(R.id.name);
		myAndroidName.setText(R.string.my_android);

		// Cached so that applyCallMode and the row handlers can show the button only in mode 0.
		changeNumberButton = (Button) findViewById(R.id.change_my_android_number);
		g.a(changeNumberButton, new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeviceNumberDialog(false, true);
				FlurryEvents.logEventWithNamedParam("RingOut Settings Selection", "Option", "Change My Android Number");
			}
		});

		// In the My Android row's onClick, mode 0 is written first. When
		// RingOutCall.isDirectDialAllowed returns true, dialog 1 is shown and a click on the
		// another-phone row is simulated, which writes mode 1 over it straight away.
		g.a(findViewById(R.id.my_android_row), new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger3.info("[RC]RingOutMode", "User: My Android");

				setCallMode(0);
				FlurryEvents.logEventWithNamedParam("RingOut Settings Selection", "Option", "My Android");

				changeNumberButton.setVisibility(View.VISIBLE);
				ringOutDivider.setVisibility(View.GONE);
				if (RingOutCall.isDirectDialAllowed(RingOutMode.this)) {
					Logger3.warn("[RC]RingOutMode", "DirectRO to toll-free server number is forbidden.");
					showDialog(1);
					// return back to "Another Phone" mode, choosing This
					// Phone is not allowed
					findViewById(R.id.another_phone_row).performClick();
				}
			}
		});

		final TextView anotherPhoneName = (TextView) findViewById(R.id.another_phone_row).findViewById(R.id.name);
		anotherPhoneName.setText(R.string.another_phone);

		// In the another-phone row's onClick, mode 1 is written and the another-phone divider is
		// shown.
		g.a(findViewById(R.id.another_phone_row), new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger3.info("[RC]RingOutMode", "User: Another phone");

				setCallMode(1);
				FlurryEvents.logEventWithNamedParam("RingOut Settings Selection", "Option", "Another Phone");

				changeNumberButton.setVisibility(View.GONE);
				ringOutDivider.setVisibility(View.VISIBLE);
			}
		});

		// Reads the forwarding numbers of the current mailbox; a null cursor just skips the list
		// part below.
		final Cursor c = getContentResolver().query(
				UriHelper.buildProviderUriForMailbox("forwarding_number",
						UserSettings.getInstance().getCurrentMailboxId()), null, null, null, null);

		LinearLayout anotherPhoneView = (LinearLayout) findViewById(R.id.another_phone_numbers_view);
		// Rows are rebuilt from scratch on every call, in a fixed order: forwarding numbers, then
		// the device number, then the custom number if it is valid. isLastNumberChecked and the flags 1
		// loop below both rely on the custom row coming last.
		anotherPhoneView.removeAllViewsInLayout();

		boolean isDirectNumberLabeled = false;
		boolean isAnotherInTheList = false;
		final String deviceNumber = DeviceUtils.getDeviceNumber(this);
		// Compared with equalsIgnoreCase below, so a null stored another number would throw here.
		final String currentAnotherNumber = RcmProviderHelper.getRingoutAnotherPhone(this);
		final String customNumber = RcmProviderHelper.getCustomNumber(this);

		if (c != null) {
			// Moves to before the first row so the loop starts from the first record whatever the
			// cursor position was.
			c.moveToPosition(-1);
			while (c.moveToNext()) {
				final View rowLayout = View.inflate(this, R.layout.list_row_btn_radiobox, null);

				// The tag keeps the raw number, and numberRowClickListener saves it as the another
				// number when the row is clicked.
				final String direct = c.getString(c.getColumnIndex("REST_NUMBER"));
				final TextView name = (TextView) rowLayout.findViewById(R.id.name);
				name.setText(PhoneParserProvider.formatLocalCanonical(direct));

				final String label = c.getString(c.getColumnIndex("REST_LABEL"));
				final TextView labelView = (TextView) rowLayout.findViewById(R.id.label);
				labelView.setText(label);

				// save direct number in ringOut entry
				rowLayout.setTag(direct);
				// Only the first forwarding row whose number equals the stored another number gets
				// checked, so a duplicate entry further down stays unchecked.
				if (!isAnotherInTheList && (currentAnotherNumber.equalsIgnoreCase(direct))) {
					// A home, mobile, work or other label marks the match as a labeled direct
					// number, which the device-row logic below treats as already settled.
					if ("home".equalsIgnoreCase(label)
							|| "mobile".equalsIgnoreCase(label)
							|| "work".equalsIgnoreCase(label)
							|| "other".equalsIgnoreCase(label)) {
						isDirectNumberLabeled = true;
					}
					final RadioButton rb = (RadioButton) rowLayout.findViewById(R.id.radiobox);
					rb.setChecked(true);
					isAnotherInTheList = true;
				}

				g.a(rowLayout, numberRowClickListener);
				anotherPhoneView.addView(rowLayout);
			}
			c.close();
		}

		/*
		 * There are 3 potential entries in this screen:
		 * 1. device number;
		 * 2. number for remote ringout;
		 * 3. Add phone number for remote ringout.
		 * We need to make sure:
		 * a) if no "Another phone" number then device number is used as default;
		 * b) for 2d leg numbers (direct numbers and custom number, stored in local DB),
		 * label should explicitly determine which number is selected. In the same time,
		 * if there is no 2d leg common number, selected value will be device number.
		 * But still, if we should select 2d leg real number - it is quite obvious, because
		 * 2d leg phone number is declared as "another" in DB and user expects
		 * this number to be used.
		 */
		boolean isDefaultUsed = false;
		// isCustomSelected means a valid custom number is stored; isCustomChecked also needs the
		// custom phone value to match it, ignoring case.
		boolean isCustomSelected = customNumber != null && PhoneFormatter.isValidPhoneNumber(customNumber);
		boolean isCustomChecked = false;
		if (isCustomSelected) {
			isCustomChecked = RcmProviderHelper.getCustomPhoneNumber(this).equalsIgnoreCase(customNumber);
		}

		View rowLayout = View.inflate(this, R.layout.list_row_btn_radiobox, null);
		TextView name = (TextView) rowLayout.findViewById(R.id.name);
		name.setText(PhoneParserProvider.formatLocalCanonical(deviceNumber));
		TextView labelView = (TextView) rowLayout.findViewById(R.id.label);
		labelView.setText(R.string.my_android_phone_number);
		rowLayout.setTag(deviceNumber);

		g.a(rowLayout, numberRowClickListener);
		// The first match wins. A device number equal to the stored another number is checked and
		// re-saved. Flag 1 leaves the row unchecked. Flag 2 falls back to the device number only
		// when no forwarding row matched. A labeled direct match sets isDefaultUsed but leaves the
		// radio as inflated. A matching custom number unchecks it, and with no match at all the
		// device number becomes the default.
		if (currentAnotherNumber.equalsIgnoreCase(deviceNumber)) {
			RcmProviderHelper.saveRingoutAnotherPhone(this, deviceNumber);
			((RadioButton) rowLayout.findViewById(R.id.radiobox)).setChecked(true);
			isDefaultUsed = true;
		} else if (flags == 1) {
			// no selection is required
			((RadioButton) rowLayout.findViewById(R.id.radiobox)).setChecked(false);
		} else if (flags == 2) {
			if (!isAnotherInTheList) {
				// set default number
				RcmProviderHelper.saveRingoutAnotherPhone(this, deviceNumber);
				((RadioButton) rowLayout.findViewById(R.id.radiobox)).setChecked(true);
				isDefaultUsed = true;
			} else {
				((RadioButton) rowLayout.findViewById(R.id.radiobox)).setChecked(false);
			}
		} else if (isDirectNumberLabeled) {
			// For example, with flag 0, a stored another number equal to a forwarding number
			// labeled "work" lands here. isDefaultUsed then unchecks the custom row below and
			// blocks refreshAnotherPhone, so the stored number is left alone.
			isDefaultUsed = true;
		} else if (isCustomSelected
				&& customNumber.equalsIgnoreCase(currentAnotherNumber)
				&& (isCustomChecked || !isAnotherInTheList)) {
			((RadioButton) rowLayout.findViewById(R.id.radiobox)).setChecked(false);
		} else if (!isAnotherInTheList) {
			// set default number
			RcmProviderHelper.saveRingoutAnotherPhone(this, deviceNumber);
			((RadioButton) rowLayout.findViewById(R.id.radiobox)).setChecked(true);
			isDefaultUsed = true;
		} else {
			((RadioButton) rowLayout.findViewById(R.id.radiobox)).setChecked(false);
		}
		anotherPhoneView.addView(rowLayout);

		// The custom row is added last, which the flag 1 loop and isLastNumberChecked depend on.
		if (isCustomSelected) {
			rowLayout = View.inflate(this, R.layout.list_row_btn_radiobox, null);
			name = (TextView) rowLayout.findViewById(R.id.name);
			name.setText(PhoneParserProvider.formatLocalCanonical(customNumber));
			labelView = (TextView) rowLayout.findViewById(R.id.label);
			labelView.setText(R.string.another_phone_custom_number);
			rowLayout.setTag(customNumber);

			g.a(rowLayout, numberRowClickListener);
			if (flags == 0) {
				boolean isChecked = false;
				// The custom row has not been added yet, so getChildCount() - 1 stops before the
				// device row and only the forwarding rows are checked.
				for (int i = 0; i < anotherPhoneView.getChildCount() - 1; i++) {
					isChecked = ((RadioButton)anotherPhoneView.getChildAt(i).findViewById(R.id.radiobox)).isChecked();
					if (isChecked) {
						break;
					}
				}
				if (isChecked) {
					((RadioButton) rowLayout.findViewById(R.id.radiobox)).setChecked(false);
				} else if(!isDefaultUsed) {
					((RadioButton) rowLayout.findViewById(R.id.radiobox)).setChecked(true);
				}
				// Inside the flag 0 branch, flags != 1 always holds, so any isDefaultUsed result
				// unchecks the custom row here.
				if (isDefaultUsed && flags != 1) {
					((RadioButton) rowLayout.findViewById(R.id.radiobox)).setChecked(false);
				}
			} else {
				((RadioButton) rowLayout.findViewById(R.id.radiobox)).setChecked(isCustomChecked || !isAnotherInTheList);
				if (isDefaultUsed && flags != 1) {
					((RadioButton) rowLayout.findViewById(R.id.radiobox)).setChecked(false);
				}
			}
			// The custom number becomes the stored another number when it is the chosen custom
			// phone or nothing else matched, and either it was just saved (flag 1) or the device
			// number was not picked as default.
			final boolean refreshAnotherPhone = (RcmProviderHelper.getCustomPhoneNumber(this).equalsIgnoreCase(customNumber)
							|| !isAnotherInTheList)
					&& (flags == 1 || !isDefaultUsed);
			if (refreshAnotherPhone) {
				RcmProviderHelper.saveRingoutAnotherPhone(this, customNumber);
			}
			anotherPhoneView.addView(rowLayout);
		}

		// After a save with flag 1, every row except the last is unchecked, so only the newly
		// saved custom row can stay selected.
		if (flags == 1) {
			for (int i = 0; i < anotherPhoneView.getChildCount() - 1; i++) {
	            ((RadioButton)anotherPhoneView.getChildAt(i).findViewById(R.id.radiobox)).setChecked(false);
	        }
		}

		// With TalkBack on, each number row's content description is rebuilt to say whether it is
		// selected.
		if (DeviceUtils.isTalkBackEnabled()) {
			for (int i = 0; i < anotherPhoneView.getChildCount(); i++) {
				RadioButton radio = (RadioButton)anotherPhoneView.getChildAt(i).findViewById(R.id.radiobox);
				final boolean rbChecked = radio.isChecked();
				setRowAccessibilityState(anotherPhoneView.getChildAt(i), rbChecked);
			}
		}
		final Button addButton = (Button)findViewById(R.id.another_phone_add_button);
		g.a(addButton, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger3.info("[RC]RingOutMode", "User: Add Custom Number");
				showAddCustomNumberDialog(RcmProviderHelper.getCustomNumber(RingOutMode.this));
			}
		});
		
        // CompoundButton flips its state before onClick runs, so isChecked() in the handler below
        // is the new value that gets saved.
        final ToggleButton toggle = (ToggleButton) findViewById(R.id.another_phone_requires_you_to_enter_1).findViewById(R.id.toggle);
        toggle.setChecked(RcmProviderHelper.isConfirmConnection(this));

        g.a(findViewById(R.id.another_phone_requires_you_to_enter_1)
				.findViewById(R.id.toggle), new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger3.info("[RC]RingOutMode", "User: Confirm Connection");
				FlurryEvents.logEventWithNamedParam("RingOut Settings. Confirm Connection Changed", ((ToggleButton)v.findViewById(R.id.toggle)).isChecked() ? "ON" : "OFF");

				RcmProviderHelper.setConfirmConnection(RingOutMode.this, ((ToggleButton)v.findViewById(R.id.toggle)).isChecked());
			}
		});

		// This check runs on every bind, including rebinds after a custom number is saved or
		// deleted, not only on the first launch. With the first-launch extra, an offline device
		// closes the screen instead of asking for the number. Without the extra, the dialog
		// appears only when online and when either the SIM changed or no device number is stored.
		if (getIntent().getBooleanExtra("com.ixlevan.android.intent.extra.EXTRA_SHOW_DEVICE_NUMBER_DIALOG_AND_FINISH", false)) {
			Logger3.info("[RC]RingOutMode", "First launch; show Device Number dialog");
			if (NetworkUtils.isNetworkConnected(this)) {
				showDeviceNumberDialog(true, false);
			} else {
				finish();
			}
		} else if (!DeviceUtils.isSimUnchanged(this)
				|| TextUtils.isEmpty(DeviceUtils.getDeviceNumber(this))) {
			Logger3.info("[RC]RingOutMode", "SIM card changed or no device number in DB; show Device Number dialog");
			if (NetworkUtils.isNetworkConnected(this)) {
				showDeviceNumberDialog(false, false);
			}
		}
	}

	/**
	 * Changes only the radios and texts; unlike the row handlers, it never calls handleModeChange.
	 */
	private void applyCurrentMode() {
		CallMode currentMode = resolveCallMode(voipEnabled, deviceNumberConfirmed, wifiOnlyVoip);
		if (currentMode == CallMode.USE_RINGOUT) {
			selectCellular();
		} else if (currentMode == CallMode.USE_VOIP_ONLY_WIFI) {
			selectWifi();
		} else {
			selectVoip();
		}
	}
	
	/**
	 * If VoIP is off or the 911 terms are not accepted, the result is USE_RINGOUT. Otherwise
	 * wifiOnlyVoip decides: false gives USE_VOIP_ONLY_WIFI and true gives USE_VOIP_ALAYWAYS. For
	 * example, (true, true, false) gives USE_VOIP_ONLY_WIFI.
	 */
	public static CallMode resolveCallMode(boolean voipEnabled, boolean deviceNumberConfirmed, boolean wifiOnlyVoip) {
		CallMode currentMode;
		if (!voipEnabled || !deviceNumberConfirmed) {
			currentMode = CallMode.USE_RINGOUT;
		} else if (!wifiOnlyVoip) {
			currentMode = CallMode.USE_VOIP_ONLY_WIFI;
		} else {
			currentMode = CallMode.USE_VOIP_ALAYWAYS;
		}
        return currentMode;
    }

	/**
	 * Each of the three select methods sets the accessibility text, the subtext and exactly one
	 * checked radio, and saves nothing.
	 */
	private void selectVoip() {
		setModeSelection(true, false, false);
		modeSubtext.setText(R.string.calling_use_voip_subtext);
		voipRadio.setChecked(true);
		cellularRadio.setChecked(false);
		wifiRadio.setChecked(false);
	}

	private void selectWifi() {
		setModeSelection(false, true, false);
		modeSubtext.setText(R.string.calling_use_wifi_subtext);
		voipRadio.setChecked(false);
		cellularRadio.setChecked(false);
		wifiRadio.setChecked(true);
	}

	private void selectCellular() {
		setModeSelection(false, false, true);
		modeSubtext.setText(R.string.calling_use_cellular_subtext);
		voipRadio.setChecked(false);
		cellularRadio.setChecked(true);
		wifiRadio.setChecked(false);
	}

	/**
	 * Works from the radio state the select methods just set. With neither VoIP radio checked,
	 * VoIP is turned off. If the terms are not accepted, the emergency dialog decides. Otherwise
	 * VoIP is saved straight away.
	 */
	private void handleModeChange() {
		if (!voipRadio.isChecked() && !wifiRadio.isChecked()) {
			// use cellular
			Logger3.info("[RC]RingOutMode", "onCheckedChanged()... set false");
			saveCallPreferences(wifiRadio.isChecked(), true);
		} else if (!deviceNumberConfirmed) {
			// get confirmation
			final Dialog dialog = TermsWebViewDialog.createEmergencyDialog(RingOutMode.this, true);
			// When the dialog closes, acceptance is read again. On acceptance the chosen VoIP mode
			// is saved; on refusal only the UI moves back to cellular, and nothing is written.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					deviceNumberConfirmed = GeneralSettings.getInstance().isTos911Accepted(UserInfoUtils.getBrandId2(RingOutMode.this));
					if (deviceNumberConfirmed) {
						// use VoIP
						saveCallPreferences(wifiRadio.isChecked(), false);
					} else {
						selectCellular();
					}
				}
			});
			dialog.show();
		} else if (deviceNumberConfirmed) {
			// use VoIP
			Logger3.info("[RC]RingOutMode", "onCheckedChanged()... set true");
			saveCallPreferences(wifiRadio.isChecked(), false);
		}
	}

	/**
	 * All writes run on backgroundExecutor in the order given. Disabling clears the VoIP switch
	 * and sends a notification. Enabling sets the VoIP switch, then the 3G/4G flag for the chosen
	 * option, then the Wi-Fi switch, sends a notification, and finally sets incoming calls.
	 */
	private void saveCallPreferences(final boolean wifiSelected, final boolean disableVoip) {
		backgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (disableVoip) {
					RcmProviderHelper.setVoipSwitchedOnUserVoip(RingOutMode.this, false);
					RcmProviderHelper.notifyUserVoipFlagsChanged(RingOutMode.this, false);
				} else {
					RcmProviderHelper.setVoipSwitchedOnUserVoip(RingOutMode.this, true);
					if (wifiSelected) {
						RcmProviderHelper.setUser3g4gVoipFlag(RingOutMode.this, false, true);
					} else {
						RcmProviderHelper.setUser3g4gVoipQuiet(RingOutMode.this, true);
					}
					RcmProviderHelper.setVoipSwitchedOnUserWifi(RingOutMode.this, true);
					RcmProviderHelper.notifyUserVoipFlagsChanged(RingOutMode.this, true);
					RcmProviderHelper.setVoipSwitchedOnUserIncomingCalls(RingOutMode.this, true);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Attaches the header callback again each time the screen resumes.
		HeaderViewBase header = (HeaderViewBase)findViewById(R.id.header);
		header.setButtonsClickCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog here avoids the leaked-window error Android reports when an
		// Activity is destroyed while its dialog is still showing.
		if (deviceNumberDialog != null && deviceNumberDialog.isShowing()) {
			deviceNumberDialog.dismiss();
		}
		// shutdown lets any queued preference writes finish but refuses new ones.
		backgroundExecutor.shutdown();
	}

	/**
	 * The dialog cannot be cancelled, so Cancel, Delete or a valid Save is the only way to close
	 * it.
	 */
	private void showAddCustomNumberDialog(String currentNumber) {
	    FlurryEvents.logEventWithDefaults(RcmProviderHelper.getCustomNumber(this) != null && PhoneFormatter.isValidPhoneNumber(RcmProviderHelper.getCustomNumber(this)) ? "RingOut Settings. Custom Phone Changed" : "RingOut Settings. Custom Phone Added");
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.add_custom_number_dialog, null);
		final TextView input = (TextView) textEntryView.findViewById(R.id.username_edit);

		if (currentNumber != null) {
			input.setText(currentNumber);
		}
		// With TalkBack on, focus moves to the input after 600 ms and a focus event is sent, so
		// the field is announced.
		if (DeviceUtils.isTalkBackEnabled()) {
			input.postDelayed(new Runnable() {
				@Override
				public void run() {
					input.requestFocus();
					input.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}
			}, 600);
		}
		final AlertDialog dialog = AppAlertDialog.createKeyBlockingBuilder(this)
				.setTitle(R.string.add_new_phone)
				.setView(textEntryView)
				.setCancelable(false)
				.create();
		g.a(textEntryView.findViewById(R.id.cancelBtn), new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger3.info("[RC]RingOutMode", "User: Add Custom Number: Cancel");
				dialog.dismiss();
			}
		});
		// In the Delete handler, if the last row is checked (the custom row whenever one exists),
		// the stored another number falls back to the device number before the custom number is
		// cleared. The list is then rebuilt with flag 2.
		g.a(textEntryView.findViewById(R.id.deleteBtn), new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger3.info("[RC]RingOutMode", "User: Add Custom Number: Delete");

				if (isLastNumberChecked()) {
					RcmProviderHelper.saveRingoutAnotherPhone(RingOutMode.this, DeviceUtils.getDeviceNumber(RingOutMode.this));
				}
				RcmProviderHelper.saveCustomPhoneNumber(RingOutMode.this, "");

				bindPhoneNumbers(2);
				applyCallMode(RcmProviderHelper.getRingoutMode(RingOutMode.this));

				dialog.dismiss();
			}
		});
		g.a(textEntryView.findViewById(R.id.saveBtn), new OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger3.info("[RC]RingOutMode", "User: Add Custom Number: Save");

				// Input is trimmed only when it is not empty, and the parser and validator then
				// see the trimmed text.
				String normalizing = input.getText().toString();
				if (!TextUtils.isEmpty(normalizing)) {
					normalizing = normalizing.trim();
				}
				final PhoneParser parser = PhoneParserProvider.createParser(normalizing);
				// A missing parser, an empty parse or a failed validation keeps the dialog open
				// and shows the empty or invalid toast, depending on whether the text was empty.
				if ((parser == null) || parser.isEmpty() || !PhoneFormatter.isValidPhoneNumber(normalizing.trim())) {
					Logger3.verbose("[RC]RingOutMode", "showAddCustomNumberDialog:warning (empty|invalid) number");
					showNumberToast(TextUtils.isEmpty(normalizing));
				} else {
					// Compares the trimmed input with the stored value, which is saved in E.164
					// form; the same number typed in another format therefore counts as a change
					// and is saved again.
					if (!RcmProviderHelper.getCustomNumber(RingOutMode.this).equals(normalizing)) {
						RcmProviderHelper.saveCustomPhoneNumber(RingOutMode.this, parser.getE164WithoutExtended());
						bindPhoneNumbers(1);
						applyCallMode(RcmProviderHelper.getRingoutMode(RingOutMode.this));
					}
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	/**
	 * forceFinishing closes the Activity after a successful save, while forced marks a change the
	 * user asked for. forced also shows Cancel and makes the dialog cancelable; otherwise a valid
	 * save is the only way out.
	 */
	protected void showDeviceNumberDialog(final boolean forceFinishing, boolean forced) {
		final LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.alert_dialog_device_number, null);
		final TextView input = (TextView) textEntryView.findViewById(R.id.username_edit);
		final Button cancel = (Button) textEntryView.findViewById(R.id.cancelBtn);
		final Button save = (Button) textEntryView.findViewById(R.id.saveBtn);
		// Starts by filling in the SIM number in E.164 form. The branch below can overwrite it
		// with the stored device number: raw when forced, or formatted when not forced and a
		// number is stored.
		if (DeviceUtils.getPhoneNumber(this) != null) {
			String phoneNumber = DeviceUtils.getPhoneNumber(this);
			Logger3.verbose("[RC]RingOutMode", "Display sim card number " + " " + phoneNumber +" " + " in E164 formatted for user to confirm" );
			input.setText(PhoneParserProvider.formatE164WithoutExtended(phoneNumber));
			
            // tries to focus on save button
			save.requestFocus();
			save.requestFocusFromTouch();
		}
		if (DeviceUtils.isTalkBackEnabled()) {
			input.postDelayed(new Runnable() {
				@Override
				public void run() {
					input.requestFocus();
					input.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}
			}, 600);
		}

		if (forced) {
			input.setText(DeviceUtils.getDeviceNumber(this));
			cancel.setVisibility(View.VISIBLE);
		} else {
			String prevDeviceNumber = DeviceUtils.getDeviceNumber(this);
			if (!TextUtils.isEmpty(prevDeviceNumber)) {
			    Logger3.verbose("[RC]RingOutMode", "Display previous device number " + prevDeviceNumber + " in E164 formatted for user to confirm" );
				input.setText(PhoneParserProvider.formatE164WithoutExtended(prevDeviceNumber));
			}
			cancel.setVisibility(View.GONE);
			View v = textEntryView.findViewById(R.id.postCancelBtnDivider);
			v.setVisibility(View.GONE);
		}
		input.requestFocus();
		deviceNumberDialog = AppAlertDialog.createKeyBlockingBuilder(this)
				.setTitle(forced ? R.string.change_my_android_number : R.string.phone_number_not_found)
				.setMessage(R.string.enter_phone_number)
				.setView(textEntryView)
				.setIcon(forced ? 0 : R.drawable.symbol_exclamation)
				.setCancelable(forced)
				.create();
		// set soft input mode: show the keyboard
		deviceNumberDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// In the Save handler, an empty or invalid number only shows a toast and leaves the dialog
		// open.
		g.a(save, new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					final String deviceNumber = ((TextView) textEntryView.findViewById(R.id.username_edit))
							.getText().toString().trim();
					final String previousAnotherNumber = RcmProviderHelper.getRingoutAnotherPhone(RingOutMode.this);
					final String previousDeviceNumber = DeviceUtils.getDeviceNumber(RingOutMode.this);
					if ((deviceNumber.length() > 0) && PhoneFormatter.isValidPhoneNumber(deviceNumber)) {
						DeviceUtils.setDeviceNumber(RingOutMode.this, deviceNumber);
						Logger3.verbose("[RC]RingOutMode", "Current another number:" + previousAnotherNumber + " before" +
						        " device number: " + previousDeviceNumber + " current device number: " + deviceNumber);
						// If the another number was following the device number (equal, or equal
						// once the first plus sign is removed from both), it follows the new
						// device number too. For example, a plus sign on only one side still
						// counts as a match.
						if (previousAnotherNumber.equals(previousDeviceNumber) ||
								previousAnotherNumber.replaceFirst("\\+", "").equals(previousDeviceNumber.replaceFirst("\\+", ""))) {
							RcmProviderHelper.saveRingoutAnotherPhone(RingOutMode.this, deviceNumber);
						}
						applyCallMode(RcmProviderHelper.getRingoutMode(RingOutMode.this));
						deviceNumberDialog.dismiss();
						
						IboUtils.resolveAreaCode(RingOutMode.this);

						// show call intercept dialog if needed
						if (forceFinishing) {
							String packageNameToIntercept = RuntimeAppInstallChecker.getPackageToIntercept(RingOutMode.this);
							if (GeneralSettings.getInstance().isInterruptDialogDisplayed() || packageNameToIntercept == null) {
								finish();
							} else {
								OnDismissListener dismissListener = new OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										GeneralSettings.getInstance().setNeedCheckCallIntercept(false);
										GeneralSettings.getInstance().setInterruptDialogDisplayed(true);
										finish();
									}
								};
								if (!RuntimeAppInstallChecker.showCallInterceptDialog(RingOutMode.this, packageNameToIntercept, dismissListener)) {
									finish();
								}
							}
						} else {
        					// When not finishing, the list is rebuilt so the device row shows the
        					// new number.
        					bindPhoneNumbers(0);
						}
					} else {
						Logger3.verbose("[RC]RingOutMode", "showEnterDeviceNumberDialog:warning (empty|invalid) number");
						showNumberToast(TextUtils.isEmpty(deviceNumber));
					}
				} catch (Exception e) {
					Logger3.error("[RC]RingOutMode", "showDeviceNumberDialog: save error: " + e);
				}
			}
		});
		g.a(cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				deviceNumberDialog.dismiss();
			}
		});
		deviceNumberDialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Enter acts like Save, Search is swallowed, and every other key falls through to
				// default handling.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					deviceNumberDialog.findViewById(R.id.saveBtn).performClick();
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		deviceNumberDialog.show();
	}

	/**
	 * Toasts are reused. Below API level 14, the previous showing is cancelled before show() is
	 * called again.
	 */
	private void showNumberToast(final boolean emptyNumber) {
		if (emptyNumber) {
			if (emptyNumberToast == null) {
				emptyNumberToast = Toast.makeText(this, getText(R.string.phone_number_empty), Toast.LENGTH_LONG);
			} else if (AndroidVersion.getSdkInt() < 14) {
				emptyNumberToast.cancel();
			}
			emptyNumberToast.show();
		} else {
			if (invalidNumberToast == null) {
				invalidNumberToast = Toast.makeText(this, getText(R.string.phone_number_invalid), Toast.LENGTH_LONG);
			} else if (AndroidVersion.getSdkInt() < 14) {
				invalidNumberToast.cancel();
			}
			invalidNumberToast.show();
		}
	}

	/**
	 * Unchecks every number row, then saves the clicked row's tag as the another number and checks
	 * that row. applyCallMode then runs so the another-phone label shows the new number.
	 */
	private OnClickListener numberRowClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			LinearLayout anotherNumbersView = (LinearLayout) findViewById(R.id.another_phone_numbers_view);
			for (int i = 0; i < anotherNumbersView.getChildCount(); i++) {
				((RadioButton) anotherNumbersView.getChildAt(i).findViewById(R.id.radiobox)).setChecked(false);
				setRowAccessibilityState(anotherNumbersView.getChildAt(i), false);
			}
			RcmProviderHelper.saveRingoutAnotherPhone(RingOutMode.this, (String) v.getTag());
			((RadioButton) v.findViewById(R.id.radiobox)).setChecked(true);

			applyCallMode(RcmProviderHelper.getRingoutMode(RingOutMode.this));
			setRowAccessibilityState(v, true);
		}
	};

	@Override
	public void onBackButtonClick() {
		// Both back paths set RESULT_OK and pass their own dismiss method to registerListener
		// before closing.
		setResult(RESULT_OK);
		registerListener(GoBackTracker.DismissMethod.BACK);
		finish();
	}

	@Override
	public void onRightButtonClick() {
	}

	@Override
	public void onLeftButtonClick() {
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
		super.onBackPressed();
	}

	@Override
	public void onTitleClick() {
	}

	@Override
	public void onExtraButtonClick() {
	}
	
	/**
	 * Updates only the content descriptions of the three mode rows; the radios are set by the
	 * callers.
	 */
	private void setModeSelection(boolean voipSelected, boolean wifiSelected, boolean cellularSelected) {
        setRowAccessibilityState(findViewById(R.id.use_voip_row), voipSelected);
        setRowAccessibilityState(findViewById(R.id.use_wifi_row), wifiSelected);
        setRowAccessibilityState(findViewById(R.id.use_cellular_row), cellularSelected);
    }
	
	/**
	 * The spoken text is the name followed by the label and data, each added only when it is
	 * visible and not empty. A checked row also announces "selected" straight away, so every call
	 * that marks a row checked triggers an announcement.
	 */
	private void setRowAccessibilityState(View ringOutRow, boolean isChecked) {
		String accessibilityString = ((TextView) ringOutRow.findViewById(R.id.name)).getText().toString();
		TextView labelView = ((TextView) ringOutRow.findViewById(R.id.label));
		if (labelView != null && labelView.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(labelView.getText())) {
			accessibilityString += ", " + labelView.getText();
		}
		TextView dataView = ((TextView) ringOutRow.findViewById(R.id.data));
		if (dataView != null && dataView.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(dataView.getText())) {
			accessibilityString += ", " + dataView.getText();
		}
		if (isChecked) {
			ringOutRow.announceForAccessibility(ringOutRow.getContext().getString(
					R.string.accessibility_selected));
			ringOutRow.setContentDescription(ringOutRow.getContext().getString(
					R.string.accessibility_radio_button_selected, accessibilityString));
		} else {
			ringOutRow.setContentDescription(ringOutRow.getContext().getString(
					R.string.accessibility_radio_button_not_selected, accessibilityString));
		}
	}
	
	/**
	 * The values resolveCallMode returns, which applyCurrentMode maps to the cellular, Wi-Fi or
	 * always-VoIP radio.
	 */
	public enum CallMode {
	    USE_RINGOUT,
	    USE_VOIP_ONLY_WIFI,
	    USE_VOIP_ALAYWAYS
	}
}
