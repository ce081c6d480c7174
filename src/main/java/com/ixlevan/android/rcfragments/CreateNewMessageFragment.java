/*
 * A screen for composing a new text message. The user builds a recipient list in an expandable
 * field, with suggestions from a fuzzy contact search, and types a body capped at 1000 characters.
 * Contact lookups run on worker threads and hand their results to editContactHandler as message
 * codes 1, 2 and 3, where the recipient chips are added and group status is recomputed. Sending
 * sends one of four ways: through the special-number SMS path, as one group draft, as one single
 * draft, or as a batch of per-conversation drafts. Unless a send or cancel clears
 * shouldClearOnDestroy, the current fields are saved as a draft when the fragment is destroyed.
 */
package com.ixlevan.android.rcfragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewConfigurationCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.dialog.TipDialog;
import com.lorsatec.android.fragment.RCListFragment;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.lorsatec.android.utils.AndroidVersion;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.contacts.ContactGroupHelper;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.contacts.device.Contact.ContactType;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.messages.ChooseFromNumberDialog;
import com.ixlevan.android.messages.MessageDraftUtils;
import com.ixlevan.android.messages.MessageProjection;
import com.ixlevan.android.messages.MessageRecord;
import com.ixlevan.android.messages.MessageSendRunnable;
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.messages.MessageValidator;
import com.ixlevan.android.messages.MessagesQuery;
import com.ixlevan.android.messages.TextMessageUtils;
import com.ixlevan.android.messages.TextMessages;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.SpecialNumberCache;
import com.ixlevan.android.search.ContactSearchHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.status.AccountPhoneNumbers;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.IntentUtils;
import com.ixlevan.android.utils.SyncStatus;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;
import com.ixlevan.android.utils.ui.widget.InputMethodImageView;
import com.ixlevan.android.utils.ui.widget.SMSEditText;
import com.ixlevan.phoneparser.PhoneParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The ExpandableEditText listener interfaces let the recipient field call back into this fragment
 * for its Next action, chip deletion, taps, the back key and the after-show-all event.
 */
public class CreateNewMessageFragment extends RCListFragment
	  implements LorsaTecTitleBar.TitleBarCallback, ExpandableEditText.OnAfterShowAllItemsListener,
	             ExpandableEditText.OnBeforeHideAllItemsListener, ExpandableEditText.OnClickNextListener,
	             ExpandableEditText.OnContactEditClickListener, ExpandableEditText.OnDeleteContactListener,
	             ExpandableEditText.OnDispatchKeyBackListener {
	/**
	 * Dialog ids for activity.showDialog and dismissDialog. createDialog switches on the same
	 * values, and refreshRecipients passes the literal 10 for the tip dialog.
	 */
	private final int tipDialogId = 10;
	private final int waitingDialogId = 11;
	private ExpandableEditText contactEditArea;
	private SMSEditText messageEditText;
	private TextView charCounterView;
	private ImageButton sendButton;
	/**
	 * Sender entries for SMS. The from-number chooser row is shown only when there is more than
	 * one.
	 */
	private Collection<AccountPhoneNumbers.SenderEntry> fromAccounts;
	private ChooseFromNumberDialog fromInfoController;
	private RelativeLayout fromInfoLayout;
	private TextView fromNumberView;
	private ViewGroup hintContainer;
	private Dialog dialog;
	/**
	 * Draft row that is loaded on start, saved on destroy and written by sendMessage. It is
	 * replaced with a fresh draft URI after each send.
	 */
	private Uri messageUri;
	/**
	 * When true, onDestroy saves the current fields as a draft. The send paths and the waiting
	 * dialog's cancel set it to false so no draft is written.
	 */
	private boolean shouldClearOnDestroy = true;
	/**
	 * Set by the Cancel button. collectRecipients then returns an empty list, and the flag is also
	 * passed to saveDraftRecipients.
	 */
	private boolean skipRecipients = false;
	private String createFromSource = "Tap Send Text Button in Tool Bar";
	/**
	 * Set from intent extras in applyIntentExtras. When true, the stored draft is not loaded and
	 * incoming text longer than 1000 characters is truncated.
	 */
	private boolean fromScheme = false;
	/**
	 * Holds the result of loadFromMessage, which is true when no draft from number was found.
	 * saveDraft stores the from number only if the user chose one or this is false.
	 */
	private boolean notYetSet = true;
	private long lastActionTime = 0L;
	private ContactSuggestAdapter suggestAdapter;
	private Toast moreCharToast;
	private InputMethodManager inputMethodManager;
	private View textMessageInputLayout;
	// Listen to the input method events, so we known if there is a IME opened
	private InputMethodImageView transparentImageView;
	/**
	 * Receives lookup results. Code 1 carries a LookupResult from ContactLookupTask, code 2 a
	 * suggestion cursor from ContactSuggestAdapter, and code 3 a contact list from
	 * RecipientLookupTask. onDestroy sets the field to null, and the tasks check for null before
	 * posting.
	 */
	private Handler editContactHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				LookupResult result = (LookupResult) message.obj;
				ExpandableEditTextContact contact = null;
				// A found row becomes a contact through getContactFromCursor, which closes the
				// cursor. Otherwise the cursor is closed here and a chip is built from the raw
				// number: one that fails validation is shown in local canonical form and flagged
				// invalid, and one that passes uses the number as both name and number.
				if (result.cursor != null && result.cursor.moveToFirst()) {
					contact = getContactFromCursor(result.cursor);
				} else {
					if (result.cursor != null) {
						result.cursor.close();
					}
					String number = result.number;
					if (MessageValidator.isFailureCode(
							  MessageValidator.getValidationResult(activity, number, false))) {
						contact = new ExpandableEditTextContact(activity, PhoneParserProvider.formatLocalCanonical(number), number, true);
					} else {
						contact = new ExpandableEditTextContact(activity, number, number, false);
					}
				}
				// After the chip is added, control falls through to the case 0 break.
				addContact(contact);
			case 0:
			default:
				break;
			case 2:
				// Code 2 shows the suggestion list only for an open cursor with at least one row.
				// Any other cursor hides the list and is not given to the adapter.
				Cursor cursor = (Cursor) message.obj;
				if (cursor != null && !cursor.isClosed()) {
					if (cursor.getCount() > 0) {
						setResultsVisible(true);
						suggestAdapter.changeCursor(cursor);
					} else {
						setResultsVisible(false);
					}
				} else {
					setResultsVisible(false);
				}
				break;
			case 3:
				// Code 3 is the end of a RecipientLookupTask started together with the waiting
				// dialog. Dismissing a dialog that is not showing throws, so the error is only
				// logged. The chips are set one by one and refreshRecipients runs once at the end
				// instead of once per contact.
				try {
					activity.dismissDialog(waitingDialogId);
				} catch (Throwable throwable) {
					Logger3.info("[RC]CreateNewMessageFragment", "onDismiss "
						  + "waiting dialog error occured " + throwable.toString());
				}
				ArrayList<ExpandableEditTextContact> contacts = (ArrayList<ExpandableEditTextContact>) message.obj;
				for (ExpandableEditTextContact contact1 :
					  contacts) {
					contactEditArea.setContact(contact1);
				}
				refreshRecipients();
				break;				
			}
		}
	};

	/**
	 * Resets both fields and the hint for a new compose. Called from onResultHandled before new
	 * extras are applied.
	 */
	private void clearInputs() {
		messageEditText.setText("");
		messageEditText.clearFocus();
		contactEditArea.setText("");
		contactEditArea.removeAllContacts();
		contactEditArea.showInput();
		hintContainer.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
		Logger3.verbose("[RC]CreateNewMessageFragment", "onCreateView()");
		return inflater.inflate(R.layout.create_new_message_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger3.verbose("[RC]CreateNewMessageFragment", "onViewCreated()");
		// Order matters here. setupListeners runs before any text is set so that the watchers
		// update the send button. applyIntentExtras must run before the fromScheme check, because
		// it sets that flag and so decides whether the stored draft is loaded.
		searchResultView = view.findViewById(R.id.searchResult);
		paddingHeadView = view.findViewById(R.id.paddingHead);
		sendButton = (ImageButton) view.findViewById(R.id.send_sms_btn);
		// The send button stays disabled until canSend is true. The body and recipient watchers
		// and onDeleteContact re-evaluate it.
		sendButton.setEnabled(false);
		sendButton.setClickable(false);
		messageEditText = (SMSEditText) view.findViewById(R.id.message_edittext);
		charCounterView = (TextView) view.findViewById(R.id.char_counter_text_view);
		fromInfoLayout = (RelativeLayout) view.findViewById(R.id.from_info_layout);
		fromNumberView = (TextView) view.findViewById(R.id.from_number_info);
		transparentImageView = (InputMethodImageView) view.findViewById(R.id.transparent);
		fromAccounts = AccountPhoneNumbers.getInstance().getSmsSenders(activity);
		fromInfoController = new ChooseFromNumberDialog(activity, fromNumberView, false);
		g.a(fromInfoLayout, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fromInfoController.show();
			}
		});
		hintContainer = (ViewGroup) view.findViewById(R.id.hint_container);
		moreCharToast = Toast.makeText(activity, R.string.toast_of_more_char, Toast.LENGTH_SHORT);
		// The default text number is shown only when senders exist. The chooser row becomes
		// visible only with two or more senders.
		if (!fromAccounts.isEmpty()) {
			if (fromAccounts.size() > 1) {
				fromInfoLayout.setVisibility(View.VISIBLE);
			}
			String fromNumber = RcmProviderHelper.getDefaultTextDid(activity);
			fromNumberView.setTag(fromNumber);
			fromNumberView.setText(PhoneParserProvider.formatLocalCanonical(fromNumber));
		}
		contactEditArea = (ExpandableEditText) view.findViewById(R.id.edit_contact_area);
		contactEditArea.setOnClickNextListener(this);
		contactEditArea.setOnDeleteContactListener(this);
		contactEditArea.setOnContactEditClickListener(this);
		contactEditArea.setOnDispatchKeyBackListener(this);
		contactEditArea.setEditTextImeOptionsNext();
		contactEditArea.setOnAfterShowAllItemsListener(this);
		// The cap of 50 recipients matches the limit of 50 numbers that loadFromMessage reads from
		// a multi-recipient draft.
		contactEditArea.setMaxRecipientsCount(50);
		suggestAdapter = new ContactSuggestAdapter(activity);
		setListAdapter(suggestAdapter);
		AndroidVersion.configureListView(getListView(), "[RC]CreateNewMessageFragment");
		titleBar = (RCMainTitleBar) view.findViewById(R.id.create_new_message_top);
		titleBar.setButtonsClickCallback(this);
		titleBar.setLeftText(R.string.messages_header_cancel);
		titleBar.hideRightButton();
		titleBar.setCurrentScreenName("New Text");
		textMessageInputLayout = view.findViewById(R.id.text_message_input_layout);
		inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
		setupListeners();
		messageUri = MessageDraftUtils.getInstance().getNewMsgDraftUri(activity);
		Bundle arguments = getArguments();
		Intent intent = null;
		if (arguments != null) {
			// An Intent passed in the fragment arguments takes precedence over the hosting
			// activity's intent.
			intent = (Intent) arguments.getParcelable("FRAGMENT_ARGUMENT_INTENT");
		}
		if (intent == null) {
			intent = activity.getIntent();
		}
		applyIntentExtras(intent);
		contactEditArea.showInput();
		String fromNumberExtra = intent.getStringExtra("com.ixlevan.android.intent.extra.MESSAGES_FROM_NUMBER");
		// Mode 2 opens the from-number chooser at once. Otherwise an explicit from-number extra
		// replaces the default and is marked as chosen, so saveDraft will store it.
		if (intent.getIntExtra("com.ixlevan.android.intent.extra.MESSAGES_MODE", 0) == 2) {
			fromInfoLayout.performClick();
		} else if (!TextUtils.isEmpty(fromNumberExtra)) {
			fromNumberView.setTag(fromNumberExtra);
			fromNumberView.setText(PhoneParserProvider.formatLocalCanonical(fromNumberExtra));
			fromInfoController.setNumberChosen(true);
		}
		if (!fromScheme) {
			notYetSet = loadFromMessage(activity, messageUri, contactEditArea, messageEditText, fromNumberView);
		}
		setResultsVisible(false);
		itemsScrollView = (ScrollView) view.findViewById(R.id.itemsScrollView);
		itemContainer = view.findViewById(R.id.itemContiner);
		// onResume reads this flag once, to schedule the first character-counter update.
		initialized = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 comes from the add-recipient button's contact selector. Missing ids
		// default to -1, and a missing contact type becomes UNKNOW.
		if (requestCode == 0) {
			if (data != null) {
				long contactId = data.getLongExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_ID", -1L);
				long contactPhoneId = data.getLongExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_PHONE_ID", -1L);
				String name = data.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NAME");
				String number = data.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER");
				String lookupKey = data.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY");

				ContactType type = (ContactType) data.getSerializableExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_TYPE");
				if (type == null) {
					type = ContactType.UNKNOW;
				}
				int errorCode = MessageValidator.getValidationResult(activity, number, false);
				ExpandableEditTextContact contact = new ExpandableEditTextContact
					  (activity, name, number, MessageValidator.isFailureCode(errorCode));
				contact.setContactInfo(contactPhoneId, contactId, type, lookupKey);
				// Only result codes 0 and 1 add the selected contact. Any other code discards it.
				if (resultCode == 0 || resultCode == 1) {
					FlurryEvents.logEventWithNamedParam("Add Text Message Recipients",
						  "Methods", "Add by Taping Add Recipient Button");
					addContact(contact);
				}
			}
		}
		// toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown. It
		// runs here when the recipient input still has focus after returning from the selector.
		if (contactEditArea != null
			  && contactEditArea.isInputFocused() && inputMethodManager != null) {
			inputMethodManager.toggleSoftInput(0, 2);
		}
	}

	@Override
	public void onAfterShowAllItems() {
		// Scrolls to the bottom of the chip container so that the most recently added recipients
		// are visible.
		itemsScrollView.setSmoothScrollingEnabled(true);
		itemsScrollView.smoothScrollTo(0, itemContainer.getMeasuredHeight());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger3.verbose("[RC]CreateNewMessageFragment", "onAttach()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger3.verbose("[RC]CreateNewMessageFragment", "onAttach()");
		// Re-armed on every creation, so a new instance saves its draft on destroy unless a send
		// clears it.
		shouldClearOnDestroy = true;

		int paddingInDP = getResources().getDimensionPixelSize(R.dimen.text_message_input_padding) * 2;
		int heightDiff = getResources().getDimensionPixelSize(R.dimen.footbar_height);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The draft is saved at most once. Pending messages on both handlers are then dropped and
		// the fields set to null, so worker threads that finish later find no handler and post
		// nothing.
		if (shouldClearOnDestroy) {
			saveDraft();
			shouldClearOnDestroy = false;
		}
		if (editContactHandler != null) {
			try {
				editContactHandler.removeCallbacksAndMessages(null);
			} catch (Throwable e) {
				Logger3.errorWithStack("[RC]CreateNewMessageFragment", "EditContactHandler removeCallbacksAndMessages", e);
			}
			editContactHandler = null;
		}
		
		if(hideKeyboardHandler != null) {
			try {
				hideKeyboardHandler.removeCallbacksAndMessages(null);
			} catch (Throwable e) {
				Logger3.errorWithStack("[RC]CreateNewMessageFragment", "HideKeyboardHandler removeCallbacksAndMessages", e);
			}
			hideKeyboardHandler = null;
		}
		
	}

	/**
	 * Full display metrics. adjustHeight compares heightPixels with the bottom of the visible
	 * window frame.
	 */
	private DisplayMetrics getScreenMetrics() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics;
	}

	@Override
	public boolean handleKeyEvent(KeyEvent event) {
		// A back press on key down returns canGoBack's result directly, so a back press with
		// nothing to close returns false without reaching super. Enter is consumed only when
		// handleEnterKey reports the recipient input was focused.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return canGoBack();
			}
			break;
		case KeyEvent.KEYCODE_ENTER:
			if (event.getAction() == KeyEvent.ACTION_DOWN && handleEnterKey()) {
				return true;
			}
			break;
		default:
			break;
		}
		return super.handleKeyEvent(event);
	}
	// Checks whether the device is a Samsung SM-N900 model
	private boolean isSamsungSm900() {
		// Build.MANUFACTURER and MODEL are read through reflection. Empty values or any exception
		// give false. The model match ignores case and allows suffixes, so a model of "SM-N9005"
		// lowercased contains "sm-n900" and matches.
		try {
			Class<?> build = Class.forName("android.os.Build");
			String manufacturer = null;
			String model = null;
			Field field = null;
			if (build != null) {
				field = build.getField("MANUFACTURER");
				if (field != null) {
					manufacturer = (String) field.get(null);
				}
				field = build.getField("MODEL");
				if (field != null) {
					model = (String) field.get(null);
				}
			}
			if (TextUtils.isEmpty(manufacturer) || TextUtils.isEmpty(model)) {
				return false;
			} else if (manufacturer.compareToIgnoreCase("Samsung") == 0) {
				if (model.toLowerCase().contains("SM-N900".toLowerCase())) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			Logger3.error("[RC]CreateNewMessageFragment", " get deveice information error: " + e.toString());
		}
		return false;
	}
	private View searchResultView;
	private View paddingHeadView;
	private View itemContainer;
	private ScrollView itemsScrollView;
	/**
	 * The counter appears only once the body wraps beyond one line, and it shows the total
	 * character count.
	 */
	private void updateCharCounter() {
		if (messageEditText.getLineCount() > 1) {
			charCounterView.setVisibility(View.VISIBLE);
			charCounterView.setText(getString(R.string.count_of_character, messageEditText.getText().length()));
		} else {
			charCounterView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true when it closed the suggestion list or hid the keyboard. The path that calls
	 * activityCallbacks.canGoBack() returns false; that result is not used.
	 */
	@Override
	public boolean canGoBack() {
		boolean hasBack = false;
		// The first case that applies wins: a visible, non-empty suggestion list is closed first,
		// then an open keyboard is hidden, and only then does the activity callback run.
		if (getListView().getVisibility() == View.VISIBLE && getListView().getCount() > 0) {
			setResultsVisible(false);
			this.contactEditArea.showInput();
			hasBack = true;
		} else if (keyboardState == 1) {
			hideKeyboard();
			hasBack = true;
		} else if (activityCallbacks.canGoBack()) {
		}
		return hasBack;
	}

	@Override
	public void onRightButtonClick() {}

	@Override
	public void onRightSecondaryButtonClick() {}

	@Override
	public void onTitleClick() {}

	@Override
	public void onLeftButtonClick() {
		restorePreviousMenu();
	}

	/**
	 * skipRecipients makes the later draft save keep the body but no recipients, and
	 * shouldClearOnDestroy makes sure that save happens. Control returns to the tab stored under
	 * previous_state, which defaults to the Messages tab.
	 */
	private void restorePreviousMenu() {
		if (keyboardState == 1) {
			hideKeyboard();
		}
		skipRecipients = true;
		shouldClearOnDestroy = true;
		SharedPreferences prefs = activity.getSharedPreferences("com.ixlevan.android.main_menu_state", 0);
		int selectedTab = prefs.getInt("previous_state", IxleVanMain.MenuTab.Messages.ordinal());
		activityCallbacks.handleResult(selectedTab, null);
	}

	private void setupListeners() {
		g.a(sendButton, new View.OnClickListener() {			   
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
		contactEditArea.setAddButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent("com.ixlevan.android.intent.action.LIST_ALL_CONTACTS");
				intent.setClass(activity, ContactSelectorActivity.class);
				intent.putExtra("com.ixlevan.android.intent.extra.CONTACT_SELECTOR_TYPE", 1);
				// Request code 0 is the value onActivityResult checks for.
				startActivityForResult(intent, 0);
			}
		});
		messageEditText.addTextChangedListener(new TextWatcher() {
			// Text reported by beforeTextChanged, compared with the limit in afterTextChanged.
			private CharSequence previousText;
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence text, int s, int count, int after) {
				previousText = text;
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateCharCounter();
				selectionStart = messageEditText.getSelectionStart();
				selectionEnd = messageEditText.getSelectionEnd();
				// Over the 1000-character limit, the range from one before the selection start to
				// the selection end is deleted, the text is set back and the cursor restored. For
				// example, with the cursor at 1002 after typing at the end, positions 1001 to 1002
				// are removed. The toast shows unless isToastShown is true, and the flag is then
				// reset.
				if (previousText.length() > 1000) {
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					messageEditText.setText(s);
					messageEditText.setSelection(tempSelection);
					if (!messageEditText.isToastShown())
					{
						// Below SDK 14 the toast is cancelled before show is called again.
						if (AndroidVersion.getSdkVersion() < 14 ) {
							moreCharToast.cancel();
						}
						moreCharToast.show();
					}
					messageEditText.setIsShowToast(false);
				}
				sendButton.setEnabled(canSend());
			}
			
		});
		contactEditArea.setTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Filtering runs ContactSuggestAdapter.runQueryOnBackgroundThread, which posts the
				// resulting cursor as code 2. Selecting position 0 keeps the list scrolled to its
				// top.
				if (s != null) {
					suggestAdapter.getFilter().filter(s);
					suggestAdapter.notifyDataSetChanged();
					int count = suggestAdapter.getCount();
					if (count > 0) {
						getListView().setSelection(0);
					}
				}
				sendButton.setEnabled(canSend());
			}
		});
		
		contactEditArea.setFocusChangedListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus with text pending re-runs the suggestion filter. Losing focus with
				// text pending resolves that text on a VerifyContact thread, which posts code 1 to
				// add it as a chip.
				if(hasFocus && !TextUtils.isEmpty(contactEditArea.getInputText())) {
					suggestAdapter.getFilter().filter(contactEditArea.getInputText());
					suggestAdapter.notifyDataSetChanged();
				}
				if(!hasFocus && !TextUtils.isEmpty(contactEditArea.getInputText())) {
					FlurryEvents.logEventWithNamedParam("Add Text Message Recipients", "Methods", "Add by Input Recipient Directly");
					new Thread(new ContactLookupTask(contactEditArea.getInputText()), "VerifyContact").start();
				}
			}
		});

		// Dragging the suggestion list past the paging touch slop hides the keyboard.
		getListView().setOnTouchListener(new RecipientTouchListener(activity));

		transparentImageView.setOnInputMethodUIChangeListener(new InputMethodImageView.InputMethodUIChangeListener() {
	
			@Override
			public int adjustHeight(int height) {
				// The returned height is the gap below the visible frame, taken as the keyboard
				// height. For example, a screen of 1920 pixels with a frame bottom at 1100 gives
				// 820 and sets keyboardState to 1.
				DisplayMetrics metrics = getScreenMetrics();
				Rect rect = new Rect();
				activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
				
				// a visible frame reaching the screen bottom means no keyboard is shown
				if(rect.bottom == metrics.heightPixels) {
					keyboardState = 0;
					contactEditArea.setKeyboardVisible(false);
				} else {
					keyboardState = 1;
					contactEditArea.setKeyboardVisible(true);
				}
				
				return metrics.heightPixels - rect.bottom;
			}

			@Override
			public void onInputMethodChanged(final boolean isOpen, final int height) {
			}
		});
	}

	private void showKeyboard() {
		// Acts only when keyboardState is not 1. The state is set before toggling, so a repeated
		// call does not toggle the keyboard closed again.
		if (keyboardState != 1 && inputMethodManager != null) {
			keyboardState = 1;
			contactEditArea.setKeyboardVisible(true);
			inputMethodManager.toggleSoftInput(0, 2);
		}
	}

	private boolean sendSmsViaRingout(String message) {
		// Returns true only when an SMS intent to the cached special number was started. An empty
		// number logs and returns false. When no activity can handle the intent, an error dialog
		// naming the number is shown and false is returned.
		String smsSpecialNumber = SpecialNumberCache.getSmsSpecialNumber();
		if(StringUtils.isEmpty(smsSpecialNumber)) {			
			Logger3.error("[RC]CreateNewMessageFragment", "sms number is empty");
			return false;
		}
		Intent i = MessageUtils.createSmsIntent(activity, smsSpecialNumber, message);
		if (i != null && IntentUtils.isIntentAvailable(activity, i)) {
			startActivity(i);
			return true;
		} else {
			MessageValidator.createErrorDialog(
				  activity, 
				  getString(R.string.send_sms_e911_error_message_title),
				  getString(R.string.send_sms_to_special_number_message, smsSpecialNumber, smsSpecialNumber), 
				  contactEditArea).show();
		}
		return false;
	}

	/**
	 * Row view cache. newView stores it as the row's tag and bindView reads it back.
	 */
	class ContactViewHolder {
		public TextView nameView;
		public TextView typeView;
		public TextView numberView;
	}

	/**
	 * Hides the keyboard once a drag passes the paging slop. lastTouchY is set only on
	 * ACTION_DOWN, so the distance is measured from where the finger went down, not from the
	 * previous move event.
	 */
	class RecipientTouchListener implements View.OnTouchListener {
		private int touchSlop;
		private float lastTouchY = 0.0F;

		
		public RecipientTouchListener(Context context) {
			ViewConfiguration config = ViewConfiguration.get(context);
			touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(config);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Masking with 0xFF drops the pointer-index bits, so multi-touch actions still match
			// the basic cases. Returning false leaves scrolling and clicks to the list.
			switch (event.getAction() & 0xFF) {
				case MotionEvent.ACTION_DOWN :
					lastTouchY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE :
					float delta = Math.abs(lastTouchY - event.getY());
					if (delta > touchSlop) {
						hideKeyboard();
					}
					break;
				case MotionEvent.ACTION_CANCEL :
				case MotionEvent.ACTION_UP :
					default :
						break;
				
			}
			return false;
		}
		
	}
	
	private void sendMessage() {
		// Passing true turns any typed but uncommitted recipient text into a chip before sending.
		ArrayList<ExpandableEditTextContact> recipients = collectRecipients(true);
		if (recipients == null || recipients.size() == 0) {
			Logger3.warn("[RC]CreateNewMessageFragment", "Sending message when recipients is empty");
			return;
		}
		final String text = messageEditText.getText().toString();
		ExpandableEditTextContact e911Contact = MessageValidator.findRingOutContact(recipients);
		// A special recipient takes over the whole send, and the method returns whatever
		// sendSmsViaRingout reports. If it was the only recipient, the screen is left without
		// saving a draft. Otherwise only that chip is removed and the rest stay for another send.
		if (e911Contact != null) {
			if (sendSmsViaRingout(text)) {
				if (recipients.size() == 1) {
					shouldClearOnDestroy = false;
					activityCallbacks.handleResult(IxleVanMain.MenuTab.Messages.ordinal(), null);
				} else {
					contactEditArea.removeContact(e911Contact);
					refreshRecipients();
					contactEditArea.refreshItems();
				}
			}
			return;
		}
		
		int count = recipients.size();
		// Stops when recipient validation fails or checkEmptyContent reports an empty body.
		if (!MessageValidator.validateRecipients(activity, 
			  recipients, contactEditArea, false) || MessageValidator.checkEmptyContent(activity, text)) {
			return;
		}
		String mFrom = "";
		if (fromNumberView != null && fromNumberView.getTag() != null) {
			mFrom = fromNumberView.getTag().toString();
		}
		
		// drop the user's own extension from the recipients of a group message
		if(isGroupMessage && removeSelfRecipient(recipients)) {
			// removeSelfRecipient removes only from lists of two or more, so get(0) always has an
			// element. A single remaining recipient that is not type 1 ends group mode.
			if (recipients.size() <= 1 && recipients.get(0).recipientType != 1) {
				isGroupMessage = false;
			}
			count = recipients.size();
		}
		
		if(isGroupMessage && removeSelfRecipient(recipients)) {
			if (recipients.size() <= 1 && recipients.get(0).recipientType != 1) {
				isGroupMessage = false;
			}
			count = recipients.size();
		}
		
		// A group saves one draft keyed by the joined sorted contact ids and opens the
		// conversation screen. A single recipient saves a plain draft and opens the screen with no
		// statistics event. More recipients are split into per-conversation drafts that are each
		// sent in the background.
		if (isGroupMessage) {
			String groupId = ContactGroupHelper.joinSortedIds(getContactIds(recipients));
			MessageDraftUtils.getInstance().saveDraftsForGroup(activity, messageUri, text, recipients, mFrom, 0L, groupId);
			Intent intent = new Intent(activity, TextMessages.class);
			intent.setData(messageUri);	
			intent.putExtra("com.ixlevan.android.intent.extra.TextMessaes_from", 14);
			intent.putExtra("com.ixlevan.android.intent.extra.create_new_message_from", createFromSource);
			intent.putExtra("com.ixlevan.android.messages.is_from_create_new_message", true);
			
			reportSendStatistics(recipients, text, true);
			startActivity(intent);
		} else if (count <= 1) {
			MessageDraftUtils.getInstance().saveDrafts(activity, messageUri, text, recipients, mFrom, "");
			Intent intent = new Intent(activity, TextMessages.class);
			intent.setData(messageUri);	
			intent.putExtra("com.ixlevan.android.intent.extra.TextMessaes_from", 14);
			intent.putExtra("com.ixlevan.android.intent.extra.create_new_message_from", createFromSource);
			intent.putExtra("com.ixlevan.android.messages.is_from_create_new_message", true);
			startActivity(intent);
		} else {
			// One draft per conversation, each sent on its own.
			HashMap<Uri, MessageDraftUtils.ConversationRef> drafts = MessageDraftUtils.getInstance().saveDraftsBatch(activity, messageUri, text, recipients, mFrom, null);
			reportSendStatistics(recipients, text, false);
			for (Map.Entry<Uri, MessageDraftUtils.ConversationRef> entry : drafts.entrySet()) {
				// Each draft is queued through SyncStatus.execute with its conversation id and
				// attachment path.
				SyncStatus.execute(new MessageSendRunnable(entry.getKey(), entry.getValue().conversationId, entry.getValue().attachPath));
			}
		}
		// Cleared so that onDestroy does not save over the draft that was just sent. The next send
		// starts from empty fields and a fresh draft.
		shouldClearOnDestroy = false;
		messageUri = MessageDraftUtils.getInstance().getNewMsgDraftUri(activity);
		// The empty Intent has no extras, so after clearInputs applyIntentExtras changes nothing.
		onResultHandled(true, new Intent());
		returnToMessages();
	}

	private void reportSendStatistics(ArrayList<ExpandableEditTextContact> recipients, String text, boolean isGroupMessage) {
		// Recipients of any other type are counted in none of the three totals. Group sends report
		// all three as zero, and no event is logged for an empty body.
		int smsCount = 0;
		int pPagerCount = 0;
		int dPagerCount = 0;
		// recipient types: 1 department pager, 2 personal pager, 3 SMS
		for (ExpandableEditTextContact contact : recipients) {
			switch (contact.recipientType) {
				case 1 :
					dPagerCount++;
					break;
				case 2 :
					pPagerCount++;
					break;
				case 3 :
					smsCount++;
					break;
			}
		}
		HashMap<String, String> params = new HashMap<String, String>();
		int recipientCount = recipients.size();
		params.put("Entries", createFromSource);
		params.put("Recipients Count", String.valueOf(recipientCount));
		params.put("Length", String.valueOf(text.length()));
		params.put("Length Bucket", 
			  TextMessageUtils.getCountRange(text.length()));
		if (isGroupMessage) {
			params.put("SMS Count", "0");
			params.put("Department Pager", "0");
			params.put("Personal Pager", "0");
		} else {
			params.put("SMS Count", String.valueOf(smsCount));
			params.put("Department Pager", String.valueOf(dPagerCount));
			params.put("Personal Pager", String.valueOf(pPagerCount));
		}
		if (text.length() > 0) {
			FlurryEvents.logEventWithProperties("Send Text Message", params);
		}
	}

	/**
	 * Supplies the suggestion rows under the recipient field. The search cursor columns used here
	 * are 1 name, 2 number, 3 type label, 4 contact id, 5 phone data id, 6 lookup key and 7
	 * contact type ordinal.
	 */
	class ContactSuggestAdapter extends ResourceCursorAdapter {
		public ContactSuggestAdapter(Context context) {
			super(context, R.layout.quick_search_contact_item, null);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			Uri uri = UriHelper.buildSearchUri("fuzzy_search_all");
			ContactSearchHelper resolver = new ContactSearchHelper(getActivity());
			Cursor cursor = resolver.query(uri, null, contactEditArea.getInputText(), null, null);
			Message message = editContactHandler.obtainMessage(2, cursor);
			editContactHandler.sendMessage(message);
			return cursor;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = (LayoutInflater) activity
				  .getSystemService("layout_inflater");
			View v = inflater.inflate(R.layout.quick_search_contact_item, parent, false);
			ContactViewHolder holder = new ContactViewHolder();
			holder.nameView = (TextView) v.findViewById(R.id.contac_namet);
			holder.typeView = (TextView) v.findViewById(R.id.phone_type);
			holder.numberView = (TextView) v.findViewById(R.id.phone_number);
			v.setTag(holder);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ContactViewHolder holder = (ContactViewHolder) view.getTag();
			String number = cursor.getString(2);
			// A number is shown in local canonical form unless it parses as empty or as an
			// extension, in which case the stored string is kept.
			if (!TextUtils.isEmpty(number)) {
				PhoneParser parser = PhoneParserProvider.createParser(number);
				if (!parser.isEmpty() && !parser.isRCExtension()) {
					number = parser.getLocalCanonical();
				}
			}
			holder.nameView.setText(cursor.getString(1));
			// The label is trimmed and one trailing colon removed, so "Mobile:" is shown as
			// "Mobile".
			String type = cursor.getString(3).trim();
			if (type.endsWith(":")) {
				type = type.substring(0, type.length() - 1);
			}
			holder.typeView.setText(type);
			holder.numberView.setText(number);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The list is scrolled back to the top and hidden before the clicked row is read from the
		// adapter.
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		if (firstVisiblePosition > 0) {
			getListView().setSelection(0);
		}
		setResultsVisible(false);
		Cursor cursor = (Cursor) suggestAdapter.getItem(position);
		// The adapter still owns this cursor, so the wrapper keeps it open.
		ExpandableEditTextContact contact = getContactFromCursor(new CursorWrapper(cursor) {
			@Override
			public void close() {
			}
		});
		addContact(contact);
		FlurryEvents.logEventWithNamedParam("Add Text Message Recipients", "Methods", "Add from Suggest List");
		// With keyboardState 0 the toggle shows the keyboard again after the pick.
		if (keyboardState == 0 && inputMethodManager != null) {
			inputMethodManager.toggleSoftInput(0, 2);
		}
	}

	private boolean canSend() {
		// Only committed chips count, so text still being typed in the recipient field does not
		// enable sending.
		return !contactEditArea.isContactListEmpty() && !TextUtils.isEmpty(messageEditText.getText());
	}

	private void saveDraft() {
		String mFrom = "";
		// && binds tighter than ||, so the from number is stored when the controller exists and a
		// number was chosen, or when the loaded draft already had a from number.
		if (fromInfoController != null && fromInfoController.isNumberChosen() || !notYetSet) {
			if (fromNumberView.getTag() != null) {
				mFrom = fromNumberView.getTag().toString();
			}
		}
		try {
			// The application context is used because this can run from onDestroy. Any save error
			// is swallowed.
			MessageDraftUtils.getInstance().saveDraftRecipients(
				  IxleVanApp.getAppContext(), collectRecipients(false), mFrom, 
				  messageEditText, messageUri, skipRecipients);
		} catch (Exception ex) {
			// ignore this exception
		}

		// force the title bar to be laid out and redrawn on SM-N900 devices
		if (titleBar != null) {
			boolean isSamsungSm900 = isSamsungSm900();
			if(isSamsungSm900) {
				titleBar.requestLayout();
				titleBar.setSelected(true);
				titleBar.setSelected(false);
				titleBar.requestFocus();
				titleBar.invalidate();
			}
		}
	}

	private ArrayList<ExpandableEditTextContact> collectRecipients(boolean addLastContact) {
		ArrayList<ExpandableEditTextContact> recipients;
		ExpandableEditTextContact newContact;
		// With skipRecipients the result is always empty. Otherwise the chips are copied, the
		// input is committed, and any remaining text is resolved by an exact search on the calling
		// thread, with the same invalid-number fallback as handler code 1.
		if (skipRecipients) {
			recipients = new ArrayList<ExpandableEditTextContact>();
		} else {
			ArrayList<ExpandableEditTextContact> contacts = contactEditArea.getContacts();
			recipients = new ArrayList<ExpandableEditTextContact>();
			if (contacts != null && !contacts.isEmpty()) {
				recipients.addAll(contacts);
			}
			contactEditArea.commitInput();
			if (!TextUtils.isEmpty(contactEditArea.getInputText())) {
				ContactSearchHelper resolver = new ContactSearchHelper(getActivity());
				Cursor cursor = resolver.query(UriHelper.buildSearchUri("exact_search_all"), null, 
					  contactEditArea.getInputText(), null, null);
				if (cursor != null && cursor.moveToFirst()) {
					newContact = getContactFromCursor(cursor);
				} else {
					if (cursor != null) {
						cursor.close();
					}
					String text = contactEditArea.getInputText();
					if (MessageValidator.isFailureCode(
						  MessageValidator.getValidationResult(activity, text, false))) {
						newContact = new ExpandableEditTextContact(activity,
							  PhoneParserProvider.formatLocalCanonical(text), text, true);
					} else {
						newContact = new ExpandableEditTextContact(activity, text, text, false);
					}
				}
				recipients.add(newContact);
				// Only the send path adds the resolved contact as a chip. The draft path leaves
				// the field unchanged.
				if (addLastContact) {
					addContact(newContact);
				}
			}
		}
		return recipients;
	}

	private void setResultsVisible(boolean isVisible) {
		if (isVisible) {
			searchResultView.setVisibility(View.VISIBLE);
			
			// The padding header is sized to the recipient field's measured height so that the
			// list starts below it. A width of -1 is MATCH_PARENT.
			ViewGroup.LayoutParams layoutParams = paddingHeadView.getLayoutParams();
			layoutParams.height = contactEditArea.getMeasuredHeight();
			layoutParams.width = -1;
			paddingHeadView.setLayoutParams(layoutParams);
			
			getListView().setVisibility(View.VISIBLE);
			

			hintContainer.setVisibility(View.GONE);
			// A visibility of 0 is View.VISIBLE. While suggestions are shown, the hint, the
			// chooser row and the body input are hidden.
			if (fromInfoLayout.getVisibility() == 0) {
				fromInfoLayout.setVisibility(View.GONE);
			}
			if (textMessageInputLayout.getVisibility() == 0) {
				textMessageInputLayout.setVisibility(View.GONE);
			}
		} else {
			searchResultView.setVisibility(View.GONE);
			// On hiding, the hint returns only for a non-group list of two or more chips once the
			// tip dialog has been seen. The chooser row returns only with two or more senders.
			if (!isGroupMessage && contactEditArea.getContacts() != null && contactEditArea.getContacts().size() > 1) {
				if (RcmProviderHelper.isCreateMessageTipDialogShown(activity)) {
					hintContainer.setVisibility(View.VISIBLE);
				}
			}
			getListView().setVisibility(View.GONE);
			if (fromInfoLayout.getVisibility() != 0 && fromAccounts.size() > 1) {
				fromInfoLayout.setVisibility(View.VISIBLE);
			}
			if (textMessageInputLayout.getVisibility() != 0) {
				textMessageInputLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private ExpandableEditTextContact getContactFromCursor(Cursor c) {
		ExpandableEditTextContact contact = null;
		// Reads the current row using the column layout above. Any read error, including a contact
		// type ordinal outside ContactType.values(), is logged and gives null. The cursor is
		// closed in every case.
		try {
			String rName = c.getString(1);
			String rNumber = c.getString(2);
			String rLookupKey = c.getString(6);
			long rContactId = c.getLong(4);
			long rContactPhoneId = c.getLong(5);
			ContactType rContactType = 
				  ContactType.values()[c.getInt(7)];
			int errorCode = MessageValidator.getValidationResult(activity, rNumber, false);
			contact = new ExpandableEditTextContact(
				  activity, rName, rNumber, MessageValidator.isFailureCode(errorCode));
			contact.setContactInfo(rContactId, rContactPhoneId, rContactType, rLookupKey);
		} catch (Exception e) {
			Logger3.error("[RC]CreateNewMessageFragment", "Error in getContactFromCursor: " + e.toString());
		} finally {
			// close cursor at finally, make sure it will close
			try {
				c.close();
				c = null;
			} catch (Exception e) {
				Logger3.error("[RC]CreateNewMessageFragment", "Error in clos cursor: " + e.toString());
			}
		}
		return contact;
	}

	private boolean handleEnterKey() {
		boolean handled = false;
		// Consumed only when the recipient input is focused. On KitKat and above, non-empty valid
		// text is resolved on a new thread and anything else moves focus to the body. Below
		// KitKat, run() executes the lookup on the calling thread, skips the validity check, and
		// still delivers its result as handler message 1.
		if (contactEditArea.isInputFocused()) {
			handled = true;
			setResultsVisible(false);
			FlurryEvents.logEventWithNamedParam("Add Text Message Recipients", "Methods", "Add by Input Recipient Directly");
			
			if (DeviceUtils.isKitKatOrAbove()) {
			    if (!TextUtils.isEmpty(contactEditArea.getInputText())
			    			&& contactEditArea.isInputValid()) {
					
					new Thread(new ContactLookupTask(contactEditArea.getInputText()), "VerifyContact").start();
				}else {
					messageEditText.requestFocus();
				}
	        } else {
	        	if (!TextUtils.isEmpty(contactEditArea.getInputText())) {
					
					new Thread(new ContactLookupTask(contactEditArea.getInputText()), "VerifyContact").run();
				}else {
					messageEditText.requestFocus();
				}
	        }
		}
		return handled;
	}
	
	/**
	 * onResume posts the delayed character-counter update here. onDestroy clears it.
	 */
	private Handler hideKeyboardHandler = new Handler();
	private void hideKeyboard() {
		// keyboardState drops to 0 only when a focused view provides a window token, but the
		// recipient field is told the keyboard is hidden either way.
		if (inputMethodManager != null && activity.getCurrentFocus() != null) {
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			keyboardState = 0;
		}
		contactEditArea.setKeyboardVisible(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The counter depends on the text layout's line count, so the first update runs 100 ms
		// after resume instead of immediately.
		if(initialized) {
			initialized = false;
			hideKeyboardHandler.postDelayed(new Runnable()
			{
				@Override
				public void run() {
					updateCharCounter();
				}			
			}, 100);
			
		}
		
		// The keyboard is reopened 400 ms after resume for a focused recipient input, unless the
		// last created dialog is showing. This Handler is separate and is not cleared in
		// onDestroy.
		if(contactEditArea != null && contactEditArea.isInputFocused()) {
			if(dialog == null || !dialog.isShowing()) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showKeyboard();
					}
				}, 400);
			}
		}
	}
	
	@Override
	public void onResultHandled(boolean isInternalCall, Intent data) {
		super.onResultHandled(isInternalCall, data);
		// For internal calls the fields are reset and the extras of the new Intent applied, as
		// sendMessage does with an empty Intent.
		if(isInternalCall) {
			clearInputs();
			applyIntentExtras(data);
		}
	}
	
	@Override
	public void onStop() {
		hideKeyboard();
		super.onStop();
	}

	@Override
	public void onClickNext() {
		handleEnterKey();
	}

	@Override
	public void onBeforeHideAllItems() {
		
	}

	/**
	 * 1 means the keyboard is taken as shown and 0 as hidden. adjustHeight, showKeyboard,
	 * hideKeyboard and onContactEditClick write it.
	 */
	private int keyboardState = 0;
	@Override
	public void onContactEditClick() {
		// A tap on the recipient field is treated as opening the keyboard, and any pending text
		// re-runs the suggestion filter.
		keyboardState = 1;
		if(!TextUtils.isEmpty(contactEditArea.getInputText())) {
			suggestAdapter.getFilter().filter(contactEditArea.getInputText());
			suggestAdapter.notifyDataSetChanged();
		}
	}
	private void returnToMessages() {
		if (keyboardState == 1) {
			hideKeyboard();
		}
		activityCallbacks.handleResult(IxleVanMain.MenuTab.Messages.ordinal(), null);
	}

	@Override
	public boolean onDispatchKeyBack() {
		return canGoBack();
	}

	@Override
	public void onDeleteContact() {
		sendButton.setEnabled(canSend());
		refreshRecipients();
	}

	private long[] getContactIds(ArrayList<ExpandableEditTextContact> contacts) {
		// Null for fewer than two contacts. Otherwise the ids are in list order with duplicates
		// kept, so chips for contacts 9, 7 and 9 give {9, 7, 9}.
		long[] contactIds = null;
		if (contacts != null && contacts.size() > 1) {
			contactIds = new long[contacts.size()];
			for (int i = 0; i < contacts.size(); i++) {
				contactIds[i] = contacts.get(i).contactId;
			}
		}
		return contactIds;
	}

	private void addContact(ExpandableEditTextContact contact) {
		contactEditArea.setContact(contact);
		refreshRecipients();
	}

	private void refreshRecipients() {
		ArrayList<ExpandableEditTextContact> contacts = contactEditArea.getContacts();
		// The list counts as a group only while every chip is a CLOUD_COMPANY contact with
		// phoneDataId above 0. The first chip that fails ends the scan as non-group. For example,
		// company chips for contacts 7 and 9 give two distinct ids and a group.
		if (contacts != null && contacts.size() > 0) {
			boolean isGroup = false;
			ArrayList<Long> contactIds = new ArrayList<Long>();
			ExpandableEditTextContact lastContact = null;
			for (int i = 0; i < contacts.size(); i++) {
				ExpandableEditTextContact contact = contacts.get(i);
				lastContact = contact;
				if (contact.contactType != ContactType.CLOUD_COMPANY || contact.phoneDataId <= 0) {
					isGroup = false;
					break;
				}
				if (!contactIds.contains(contact.contactId)) {
					contactIds.add(contact.contactId);
				}
				isGroup = true;
			}

			// With only one distinct contact, the list is a group only when it is a single chip
			// whose recipientType is 1.
			if (isGroup && contactIds.size() <= 1) {
				isGroup = false;
				int type = lastContact != null ? lastContact.recipientType : 0;
				if (type == 1) {
					isGroup = contacts.size() <= 1;
				}
			}

			if (isGroup && contactIds.size() > 1) {
				contactIds.clear();
				ArrayList<ExpandableEditText.InnerTextView> transTextViews = new ArrayList<ExpandableEditText.InnerTextView>();
				// The first pass collects the contact ids of pager chips, types 1 and 2. The
				// second pass turns each type 3 chip of a contact not yet seen into an extension
				// chip, typed 1 for a department extension and 2 otherwise. A type 3 chip of a
				// contact already present is removed, so a contact with both a type 2 and a type 3
				// chip keeps only the first.
				for (int i = 0; i < contacts.size(); i++) {
					ExpandableEditTextContact contact = contacts.get(i);
					int type = contact.recipientType;
					if (type == 2 || type == 1) {
						long contactId = contact.contactId;
						contactIds.add(contactId);
					}
				}

				for (int i = 0; i < contacts.size(); i++) {
					ExpandableEditTextContact contact = contacts.get(i);
					int type = contact.recipientType;
					if (type == 3) {
						long contactId = contact.contactId;
						if (!contactIds.contains(contactId)) {
							String number = ContactGroupHelper.getExtensionNumber(activity, contactId);
							contact.number = number;
							if (RcmProviderHelper.isDepartmentExtension(activity, number)) {
								contact.recipientType = 1;
							} else {
								contact.recipientType = 2;
							}
							contactIds.add(contactId);
						} else {
							transTextViews.add(this.contactEditArea.getContactView(i));
						}
					}
				}
				contactEditArea.removeContactViews(transTextViews);
			}

			isGroupMessage = isGroup;
			updateHeaderText(isGroupMessage);
			// For a non-group list of two or more, the tip dialog is shown until it has been
			// marked seen, and after that the inline hint is shown instead.
			if (!isGroupMessage && contacts.size() > 1) {
				if (!RcmProviderHelper.isCreateMessageTipDialogShown(activity)) {
					activity.showDialog(10);
				} else if (contacts.size() > 1) {
					hintContainer.setVisibility(View.VISIBLE);
				}
			} else {
				if (contacts.size() <= 1) {
					hintContainer.setVisibility(View.GONE);
				}
			}
		} else {
			isGroupMessage = false;
			updateHeaderText(isGroupMessage);
		}
	}
	
	private boolean removeSelfRecipient(ArrayList<ExpandableEditTextContact> contacts) {
		// Checked only for two or more recipients. The first chip whose number equals the account
		// PIN is removed, and true reports that a chip was removed.
		if(contacts.size() > 1) {
			String pin = RcmProviderHelper.getPin(activity);
			int index = -1;
			for(int i = 0; i < contacts.size(); i++) {
				if (TextUtils.equals(contacts.get(i).number, pin)) {
					index = i;
					break;
				}
			}
			
			if(index >= 0) {
				contacts.remove(index);
				return true;
			}
		}
		
		return false;
	}

	@Override
	public Dialog createDialog(int id) {
		switch (id) {
		case 10:
			// The dialog is placed 1.5 header heights down. Both its button and a cancel mark the
			// tip as seen and reveal the inline hint, so it is not shown again.
			dialog = new TipDialog(
				  activity,
				  getString(R.string.create_messages_tip_dialog_title),
				  getString(R.string.create_messages_tip_dialog_content), 
				  (int)(getResources().getDimension(R.dimen.header_hight) * 1.5),
				  new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							activity.dismissDialog(tipDialogId);
							RcmProviderHelper.setCreateMessageTipDialogShown(activity, true);
						} catch (Throwable throwable) {
							Logger3.info("[RC]CreateNewMessageFragment", "onDismissDialog "
									+ tipDialogId + " error occured " + throwable.toString());
						}
						if (hintContainer != null) {
							hintContainer.setVisibility(View.VISIBLE);
						}
					}
				  });

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						RcmProviderHelper.setCreateMessageTipDialogShown(activity, true);
					} catch (Throwable throwable) {
						Logger3.info("[RC]CreateNewMessageFragment", "onCancel "
							+ tipDialogId + " error occured " + throwable.toString());
					}
					if (hintContainer != null) {
						hintContainer.setVisibility(View.VISIBLE);
					}
				}
			});
			break;
		case 11:
			// The waiting dialog for recipient lookups cannot be dismissed by an outside touch.
			// Cancelling it with back leaves the screen without saving a draft.
			ProgressDialog progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getString(R.string.clear_call_log_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					shouldClearOnDestroy = false;
					returnToMessages();
				}
			});
			// dialog always holds the last created dialog. Any other id returns that previous
			// value unchanged, and onResume checks whether it is showing.
			dialog = progressDialog;
			break;
		}
		return dialog;
	}

	/**
	 * Set by refreshRecipients and possibly cleared in sendMessage after the user's own number is
	 * removed. It selects the group send path.
	 */
	private boolean isGroupMessage = false;
	private void updateHeaderText(boolean isGroup) {
		if (isGroup) {
			titleBar.setText(R.string.create_new_group_message);
			messageEditText.setHint(R.string.tap_to_enter_group_message);
			hintContainer.setVisibility(View.GONE);
		} else {
			titleBar.setText(R.string.create_new_message);
			messageEditText.setHint(R.string.tap_to_enter_message);
		}
	}

	private void applyIntentExtras(Intent intent) {
		// Nothing changes when the Intent has no extras. Otherwise createFromSource is overwritten
		// even when its extra is absent.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			createFromSource = intent.getStringExtra("com.ixlevan.android.intent.extra.create_new_message_from");
			fromScheme = intent.getBooleanExtra("com.ixlevan.android.intent.extra.EXTRA_CREATE_NEW_MESSAGE_FROM_SCHEME", false);
			String text;
			String recipients = intent.getStringExtra("com.ixlevan.android.intent.extra.MESSAGES_TO_NUMBER");
			if (!TextUtils.isEmpty(recipients)) {
				// Numbers are separated by semicolons, so "1001;1002" gives two. A value of ";"
				// splits into an empty array and starts no lookup. The waiting dialog opens before
				// the thread starts and is dismissed when code 3 arrives.
				String[] numbers = recipients.split(";");
				if (numbers.length > 0) {
					activity.showDialog(waitingDialogId);
					new Thread(new RecipientLookupTask(numbers), "VerifyContactList").start();
				}
			}
			text = truncateMessage(intent.getStringExtra("com.ixlevan.android.intent.extra.SEND_CONTENT"));
			if (!TextUtils.isEmpty(text)) {
				messageEditText.setText(text);
				messageEditText.setSelection(text.length());
			}
		}
	}

	/**
	 * Set again by onViewCreated and cleared by the next onResume.
	 */
	private boolean initialized = true;
	
	private String truncateMessage(String text) {
		// Only text from a scheme intent is cut. For example, 1200 characters are reduced to the
		// first 1000 with a long toast, and text from other sources is returned unchanged.
		if (fromScheme && !TextUtils.isEmpty(text) && text.length() > 1000) {
			Toast.makeText(activity, R.string.sms_truncate_message, Toast.LENGTH_LONG).show();
			text = text.substring(0, 1000);
		}
		return text;
	}

	private boolean loadFromMessage(Context context, Uri messageUri, 
		  ExpandableEditText recipientsEditText, EditText subjectEditText, TextView fromNumberView) {
		// Returns true when the draft row is missing or has no from number. The caller stores this
		// as notYetSet.
		boolean noFromNumberSaved = true;
		Cursor cursor = context.getContentResolver().query(
			  messageUri, MessageProjection.COLUMNS, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			MessageRecord message = MessagesQuery.parseMessage(context, cursor);
			String draftFromPhone = message.draftFromPhone;
			noFromNumberSaved = TextUtils.isEmpty(draftFromPhone);
			if (MessageInfo.MessageType.MULTIPLE.equals(message.messageType)) {
				Cursor c = null;
				String[] numbers = null;
				try {
					// For a multi-recipient draft, numbers are read from the current mailbox's
					// message_recipients rows whose RCM_REST_MSG_TYPE is 6. Read errors are
					// ignored.
					c = activity.getContentResolver().query(
						  UriHelper.buildProviderUriForMailbox("message_recipients", 
							  UserSettings.getInstance().getCurrentMailboxId()), 
						  new String[] {"REST_PHONE_NUMBER", 
									   "REST_NAME", 
									   "RCM_NUMBER_IS_VALID"}, 
						  "RCM_REST_MSG_TYPE = ?", 
						  new String[] {String.valueOf(6)}, null);
		
					if (c == null || !c.moveToNext()) {
					} else {
						// The array holds at most 50 numbers. The loop stops when the rows run out
						// or 50 have been read, so 3 rows give an array of 3, all filled.
						numbers = new String[Math.min(c.getCount(), 50)];
						for (int i = 0, length = numbers.length; i < length; i++) {
							String number = c.getString(0);
							numbers[i] = number;
							boolean v = c.moveToNext();
							if (!v || i + 1 >= 50) {
								break;
							}
						}
					}
				} catch (Exception ex) {
					// ignore
				} finally {
					// close cursor at finally, make sure it will close
					try {
						if (c != null && !c.isClosed()) {
							c.close();
							c = null;
						}
					} catch (Exception ex) {
						// ignore
					}
				}
				if (numbers != null && numbers.length > 0) {
					activity.showDialog(waitingDialogId);
					new Thread(new RecipientLookupTask(numbers), "VerifyContactList").start();
				}
			} else {
				// A single-recipient draft resolves draftToPhone on a worker thread, which adds
				// the chip through handler code 1.
				if(!TextUtils.isEmpty(message.toName) || !TextUtils.isEmpty(message.draftToPhone)) {
					new Thread(new ContactLookupTask(message.draftToPhone), "VerifyContact").start();
				}
			}
			recipientsEditText.requestFocus();
			if (!TextUtils.isEmpty(message.subject) && subjectEditText != null) {
				subjectEditText.setText(message.subject);
			}
			
			// A saved from number is shown only if it is still an SMS sender. Otherwise, with two
			// or more senders, the login number is preferred when it differs from the main account
			// number and can send, and the first sender is used as a fallback. With fewer senders
			// the label set in onViewCreated stays.
			if (!noFromNumberSaved && fromNumberView != null) {
				AccountPhoneNumbers smsSenderController = AccountPhoneNumbers.getInstance();
				boolean containsSender = smsSenderController.isSmsSender(context, draftFromPhone);
				if (containsSender) {
					fromNumberView.setText(PhoneParserProvider.formatLocalCanonical(draftFromPhone));
					fromNumberView.setTag(draftFromPhone);
				} else {
					Collection<AccountPhoneNumbers.SenderEntry> fromAccounts = smsSenderController.getSmsSenders(context);
					if (fromAccounts.size() > 1) {
						String loginNumber = RcmProviderHelper.getLoginNumber(context);
						String mainNumber = RcmProviderHelper.getAccountNumber(context);
						if (!mainNumber.equals(loginNumber) && smsSenderController.isSmsSender(context, loginNumber)) {
							fromNumberView.setTag(loginNumber);
							fromNumberView.setText(PhoneParserProvider.formatLocalCanonical(loginNumber));
						} else {
							AccountPhoneNumbers.SenderEntry entry = 
								fromAccounts.iterator().next();
							fromNumberView.setTag(entry.phoneNumber);
							fromNumberView.setText(PhoneParserProvider.formatLocalCanonical(entry.phoneNumber));
						}
					}
				}
			}
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
		return noFromNumberSaved;
	}

	/**
	 * Runs an exact search for one number. The cursor is handed to editContactHandler inside a
	 * LookupResult, and handler case 1 closes it.
	 */
	private class ContactLookupTask implements Runnable {
		private String contactNumber;

		public ContactLookupTask(String number) {
			this.contactNumber = number;
		}

		@Override
		public void run() {
			ContactSearchHelper resolver = new ContactSearchHelper(getActivity());
			Cursor cursor = resolver.query(UriHelper.buildSearchUri("exact_search_all"),
				  null, contactNumber, null, null);
			LookupResult result = new LookupResult(cursor, contactNumber);
			if (editContactHandler != null) {
				Message message = editContactHandler.obtainMessage(1, result);
				editContactHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Resolves each number to a contact in order. It stops without posting if the activity starts
	 * finishing before, during or after the loop. A number whose lookup throws is skipped. The
	 * list is posted once as code 3.
	 */
	private class RecipientLookupTask implements Runnable {
		String[] numbers;

		public RecipientLookupTask(String[] numbers) {
			this.numbers = numbers;
		}

		@Override
		public void run() {
			
			if(activity != null && activity.isFinishing())
				return;
			
			ArrayList<ExpandableEditTextContact> contacts = new ArrayList<ExpandableEditTextContact>();
			Cursor cursor = null;
			for (String number : numbers) {
				
				if(activity != null && activity.isFinishing())
					return;
				
				try {
					ContactSearchHelper resolver = new ContactSearchHelper(getActivity());
					cursor = resolver.query(UriHelper.buildSearchUri("exact_search_all"),
						  null, number, null, null);
					ExpandableEditTextContact contact = null;
					// getContactFromCursor closes a found cursor, and the finally block closes the
					// cursor on the fallback path.
					if (cursor != null && cursor.moveToFirst()) {
						contact = getContactFromCursor(cursor);
					} else {
						if (MessageValidator.isFailureCode(
							  MessageValidator.getValidationResult(activity, number, false))) {
							contact = new ExpandableEditTextContact(activity, 
								  PhoneParserProvider.formatLocalCanonical(number), number, true);
						} else {
							contact = new ExpandableEditTextContact(activity, 
								  number, number, false);
						}
					}
					contacts.add(contact);
				} catch (Exception ex) {
				} finally {
					try {
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
					} catch (Exception ex) {
					}
				}
			}
			
			if(activity != null && activity.isFinishing())
				return;
			
			Handler handler = editContactHandler;
			if (handler != null) {
				Message message = handler.obtainMessage(3, contacts);
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Pairs the search cursor, which may be null, with the number searched, so handler case 1 can
	 * fall back to the raw number.
	 */
	private class LookupResult {
		Cursor cursor;
		String number;

		public LookupResult(Cursor cursor, String number) {
			this.cursor = cursor;
			this.number = number;
		}
	}
}
