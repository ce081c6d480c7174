/*
 * Lets the user pick a conference dial-in number from the current mailbox's stored conference
 * record. The constructor builds the adapter and an AlertDialog only when that record exists;
 * otherwise dialog stays null and show, enableCancelOnTouchOutside and setDismissListener do
 * nothing. A row tap records the number's original form and its position for the caller to read
 * through the getters. Each row shows a location label, the number, and a radio button marking the
 * record's default.
 */
package com.ixlevan.android.conference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.conference.ConferencePhoneNumbers;
import com.lorsatec.android.restapi.conference.ConferenceRecord;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.conference2.ConferenceDataStore;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.utils.PhoneNumberUtils2;

import java.util.ArrayList;
import java.util.HashMap;

public class ConferencePhoneNumbersDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

	private final static String TAG = "[RC]ConferencePhoneNumbersDialog";

	private static final class ViewHolder {
		public TextView locationView;
		public TextView phoneView;
		public RadioButton selectButton;
	}

	private String selectedNumber;
	private int selectedIndex;
	private Context context;

	private AlertDialog dialog;
	private PhoneNumberAdapter adapter;
	/**
	 * Maps composed location text, such as "location, state", to a string resource shown in its
	 * place; the constructor replaces this map with the one passed in.
	 */
	private HashMap<String, Integer> locationLabels = new HashMap<String, Integer>();

	public ConferencePhoneNumbersDialog(Context context, HashMap<String, Integer> locationLabels) {
		this.context = context;
		this.locationLabels = locationLabels;

		ConferenceRecord mRecord = ConferenceDataStore.getConferenceRecord(context, UserSettings.getInstanceFor(context)
				.getCurrentMailboxId(), true);
		// Without a record, the constructor returns before adapter and dialog are built.
		if (mRecord == null) {
			Logger3.warn(TAG, "in ConferencePhoneNumbersDialog mRecord = null");
			return;
		}
		adapter = new PhoneNumberAdapter(mRecord.mConferencePhoneNumbersList);

		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View titleView = factory.inflate(R.layout.fcc_select_default_number_dialog_tilte, null);
		((TextView) titleView.findViewById(R.id.title)).setText(R.string.select_default_dial_in_number_dialog_title);

		dialog = AppAlertDialog.createKeyBlockingBuilder(context).setAdapter(adapter, this).setCustomTitle(titleView)
				.create();
		
		// A failure to set the list selector is caught and only logged, and the dialog is still
		// usable without it.
		try {
			dialog.getListView().setSelector(R.drawable.bg_list_item_selector);
		} catch (Throwable e) {
			Logger3.debugWithException(TAG, "setListView failed:", e);
		}
	}

	public void enableCancelOnTouchOutside() {
		if (dialog != null) {
			dialog.setCanceledOnTouchOutside(true);
		}
	}

	public void setDismissListener(DialogInterface.OnDismissListener listener) {
		if (dialog != null) {
			dialog.setOnDismissListener(listener);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Negative values are DialogInterface button constants, not list positions, so only row
		// taps change the selection.
		if (which >= 0) {
			// This stores oriPhoneNumber, not the phoneNumber shown in the row.
			selectedNumber = ((ConferencePhoneNumbers) adapter.getItem(which)).oriPhoneNumber;
			selectedIndex = which;
		}
	}

	/**
	 * Returns 0 until a row is tapped, while getSelectedNumber returns null until then.
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	public String getSelectedNumber() {
		return selectedNumber;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dismisses the held dialog, if it was built, whichever dialog reported the dismissal.
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
	}

	public void show() {
		if (dialog != null) {
			dialog.show();
		}
	}

	private class PhoneNumberAdapter extends BaseAdapter {
		ArrayList<ConferencePhoneNumbers> numbers;

		PhoneNumberAdapter(ArrayList<ConferencePhoneNumbers> numbers) {
			this.numbers = numbers;
		}

		@Override
		public int getCount() {
			return numbers.size();
		}

		@Override
		public Object getItem(int i) {
			return numbers.get(i);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view;

			// Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_single_choice, parent,
						false);
				holder = new ViewHolder();
				holder.locationView = (TextView) view.findViewById(android.R.id.text2);
				holder.phoneView = (TextView) view.findViewById(android.R.id.text1);
				holder.selectButton = (RadioButton) view.findViewById(R.id.btnSelect);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			ConferencePhoneNumbers number = numbers.get(position);
			String location = null;

			boolean isValid = false;

			// The comma is added only when both parts are present. For example, location "A" and
			// state "B" give "A, B"; only "A" gives "A"; only "B" gives "B"; and neither gives "".
			if (!TextUtils.isEmpty(number.location) && !TextUtils.isEmpty(number.stateInfo)) {
				isValid = true;
			}

			if (!TextUtils.isEmpty(number.location)) {
				location = "" + number.location;
				if (isValid) {
					location += ", ";
				}
			} else {
				location = "";
			}
			if (!TextUtils.isEmpty(number.stateInfo)) {
				location += number.stateInfo;
			}

			// The lookup uses the composed text, and a match replaces it with that string
			// resource.
			if (locationLabels.containsKey(location)) {
				location = context.getString((int) locationLabels.get(location));
			}

			holder.locationView.setText(location);
			holder.phoneView.setText(number.phoneNumber);
			// The digits are spaced out by PhoneNumberUtils2.spaceOutDigits and set as the
			// number's content description.
			holder.phoneView.setContentDescription(PhoneNumberUtils2.spaceOutDigits(number.phoneNumber));
			// The radio button shows the record's default flag, not the row the user last tapped.
			holder.selectButton.setChecked(number.isDefault);

			return view;
		}
	}
}
