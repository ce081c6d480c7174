/*
 * Runs a phone dial pad screen: keypad buttons and hardware keys feed a digit field through
 * DialpadKeyListener, which reformats the text with a PhoneFormatter chosen by country code and
 * places the cursor by counting dial characters rather than raw offsets. Pressing call either
 * handles a fixed service code, fills in the last called number when the field is empty, or checks
 * the caller ID and hands the text to RingOutAgent, with callPending blocking repeated starts. The
 * typed number is saved to GeneralSettings on pause, hide and restore, and refreshDialer writes it
 * back, preferring a number carried by an argument or new intent. The caller ID row is kept
 * current by a ContentObserver attached in onResume and by the static sSuppressRefresh flag. A
 * broadcast receiver lives from onCreate to onDestroy, and setupViews rebuilds the view wiring
 * when the orientation changes.
 */
package com.ixlevan.android.rcfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.fragment.ActivityCallbacks;
import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.logging.LogManager;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.utils.AndroidVersion;
import com.lorsatec.android.utils.AnalyticsTracker;
import com.lorsatec.android.utils.DialogHelper;
import com.lorsatec.android.utils.RCBehaviorHelper;
import com.ixlevan.android.LoggingScreen;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.ContactEditActivity;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.device.PersonalFavorites2;
import com.ixlevan.android.contacts.device.ContactConverter;
import com.ixlevan.android.contacts.device.ContactStore;
import com.ixlevan.android.contacts.data.model.DeviceFavorites;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.MatchedContact;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.phone.GermanPhoneFormatter;
import com.ixlevan.android.phone.NanpPhoneFormatter;
import com.ixlevan.android.phone.PhoneFormatter;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.profile.MeScreenActivity;
import com.ixlevan.android.profile.MeScreenActivityForTablet;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.ringout.SpecialNumberCache;
import com.ixlevan.android.settings.CallerIdDialog;
import com.ixlevan.android.settings.ConfigSettingsActivity;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.status.AccountPhoneNumbers;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.titlebar.RCProfileTitle;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.KeyToneGenerator;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.RestartAppIntentReceiver;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.UiTransformer;
import com.ixlevan.phoneparser.PhoneParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves as the digit field's TextWatcher and as the click and long-click handler for
 * the keypad, title bar and add-contact views, so onClick and onLongClick dispatch on the view id.
 */
public class RingOutFragment extends RCFragment implements TextWatcher, View.OnClickListener, View.OnLongClickListener {

	private static final String LOG_TAG = "[RC]RingOutFragment";
	/**
	 * Static, so every instance shares it. onPause sets it, while onDestroy, a result code of 205
	 * and setSuppressRefresh clear it. While it is set, onResume refreshes the caller ID text only
	 * if the displayed caller ID has expired.
	 */
	private static boolean sSuppressRefresh = false;

	/**
	 * Holds the selection start recorded by a touch outside selection mode. The first touch after
	 * the selection action mode was requested puts the cursor back here, clamped to the text
	 * length.
	 */
	private int cursorPosition = 0;
	private BroadcastReceiver configReceiver;
	private View rootView;
	private LayoutInflater inflater;
	private UiTransformer uiTransformer;
	/**
	 * When set, the next non-empty setDialNumber puts the cursor at the end and clears the flag.
	 * onResultHandled and handleNewIntent set it again so that a number delivered from outside
	 * starts with the cursor after its last digit.
	 */
	private boolean moveCursorToEnd = true;

	/**
	 * Characters the key listener lets through. isDialChar tests the same symbols, and also
	 * accepts any Unicode digit. The cursor arithmetic counts only these characters and skips
	 * everything else, such as separators added by a formatter.
	 */
	private static final char[] dialChars = new char[] {'+', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', ','};

	/**
	 * Cache Caller Id indication
	 */
	private boolean callerIdEnabled = false;
	/**
	 * Its tag holds the raw caller ID, while its text holds the formatted number or the blocked
	 * label. The call path and getCallerIdTag read the tag, not the text.
	 */
	private TextView callerIdText;
	private RelativeLayout callerIdLayout;
	/**
	 * The caller ID last read by updateCallerIdText. CallerIdObserver compares it with the
	 * provider's current value to detect a change.
	 */
	private String callerIdNumber;

	/**
	 * setupViews replaces this field when views are rebuilt, and the other helpers read it each
	 * time they run, so they act on whichever field is current.
	 */
	private EditText digitsInput;
	/** Default number to dial */
	private String defaultNumber;
	/** The backspace button for removing a single digit from the field */
	private View backspaceButton;
	/** The call button for the RingOutView */
	private View callButton;

	/** Blocks repeated call attempts while a call is being started */
	private boolean callPending;

	/** Saved args passed to fragment */
	private Intent argumentIntent;
	/**
	 * Set from an argument intent extra in refreshDialer and overwritten, possibly with null, by
	 * the next argument intent. When it is non-empty it is passed to ringOutAgent before each
	 * call.
	 */
	private String makeCallFrom;

	/** Whether the previously created view is reused */
	private boolean viewRecreated;

	/**
	 * Phone tone generator for DTMF tones
	 */
	private KeyToneGenerator toneGenerator;
	/**
	 * Read from the system DTMF setting on every resume. Together with a non-null toneGenerator it
	 * gates playDtmfTone.
	 */
	private boolean dtmfToneEnabled;

	private RestartAppIntentReceiver restartReceiver;
	private ClipboardManager clipboard;
	private RingOutAgent ringOutAgent;
	private ImageButton addContactButton;

	/**
	 * A single Toast is reused so that a new message replaces the text of the one already on
	 * screen.
	 */
	private Toast toast;
	/**
	 * Chosen in refreshDialer. Null means the text is left as typed, so every place that formats
	 * first checks for null.
	 */
	private PhoneFormatter phoneFormatter;
	private CallerIdObserver callerIdObserver;
	/**
	 * The cursor over caller ID numbers serves as the registration point for callerIdObserver.
	 * onPause closes it, and onDestroy unregisters the observer and closes the cursor again.
	 */
	private Cursor cursor;
	private ActivityCallbacks navigationHost;
	private ImageView moreIndicator;
	/**
	 * The orientation the views were last built for. onFragmentRestart and
	 * handleConfigurationChanged call setupViews only when the new orientation differs from it.
	 */
	private int currentOrientation;
	/**
	 * Set at most once, when the field is clicked while the cursor is away from the end. onDestroy
	 * reports it as "Yes" or "No".
	 */
	private boolean cursorMoved = false;
	/**
	 * Set when the selection action mode is requested and consumed by the next touch on the field.
	 */
	private boolean selectionModeActive = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast throws ClassCastException if the host activity does not implement
		// ActivityCallbacks. navigationHost is later used to switch to the More tab.
		navigationHost = (ActivityCallbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A newly created fragment starts able to call at once.
		callPending = false;
		Bundle args = getArguments();
		if (args != null) {
			// The intent is only stored here. refreshDialer reads the number and call-from values
			// from it once the view exists, and then drops it.
			argumentIntent = args.getParcelable("FRAGMENT_ARGUMENT_INTENT");
		}
		configReceiver = new ConfigChangeReceiver();
		Activity act = activity;
		IntentFilter filter = new IntentFilter("com.ixlevan.android.intent.action.ACTION_CONFIGURATION_CHANGED");
		filter.addAction("com.ixlevan.android.intent.action.ACTION_VOIP_REGISTER");
		filter.addAction("com.ixlevan.android.intent.action.ACTION_SIP_REGISTER");
		filter.addAction("com.ixlevan.android.intent.action.VoIPCallingChange");
		filter.addAction("com.ixlevan.android.intent.action.VOIP_CONFIGURATION_CHANGED");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onDestroy, so the receiver stays active through the
		// whole life of the fragment, not only while it is visible. Of the actions in the filter,
		// ConfigChangeReceiver acts only on the configuration change.
		act.registerReceiver(configReceiver, filter);
		clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		ringOutAgent = new RingOutAgent(act);
		restartReceiver = RestartAppIntentReceiver.register(act);
		// onCreateView inflates with this stored inflater and ignores the one it receives.
		inflater = LayoutInflater.from(act);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		// The root view is kept in a field, so the layout is inflated only the first time, and
		// later calls return the same view. viewRecreated tells onViewCreated and onStart which of
		// the two cases happened.
		if (rootView == null) {
			viewRecreated = false;
			view = this.inflater.inflate(R.layout.ringoutview_fragment, container, false);
		} else {
			viewRecreated = true;
			view = rootView;
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		rootView = view;

		// Views are wired only after the first inflation. A reused view keeps the listeners and
		// field references it already had.
		if (!viewRecreated) {
			setupViews(DeviceUtils.getOrientation(activity), view);

			final View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
			uiTransformer = new UiTransformer(content, activity);
		}

		super.onViewCreated(view, savedInstanceState);

		// Runs on every view creation, so a reused view also receives a pending argument number or
		// the saved number.
		refreshDialer();

		// Sets the accessibility reading order: the more button after the digit field, and the
		// avatar before it. These setters exist only from API 22.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			view.findViewById(R.id.top_menu_more_item).setAccessibilityTraversalAfter(R.id.digits);
			view.findViewById(R.id.layout_photo).setAccessibilityTraversalBefore(R.id.digits);
		}
	}

	@Override
	public void onResultHandled(boolean hasResult, Intent intent) {
		super.onResultHandled(hasResult, intent);
		// A result with data replaces the pending argument intent and is applied immediately, with
		// the cursor placed at the end.
		if (hasResult) {
			argumentIntent = intent;
			moveCursorToEnd = true;
			refreshDialer();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The last called number is the fallback for an empty field. hasDialableInput counts it,
		// so the call button stays enabled with nothing typed, and pressing call then copies this
		// number into the field.
		defaultNumber = RcmProviderHelper.getLastCallNumber(activity);
		callButton.setEnabled(hasDialableInput());

		// The default of 1 treats a missing setting as enabled. The tone generator is created only
		// when tones are on, and onPause releases it.
		dtmfToneEnabled = (Settings.System.getInt(activity.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) != 0);
		if (dtmfToneEnabled) {
			toneGenerator = new KeyToneGenerator(activity, AudioManager.STREAM_SYSTEM, 30);
		}

		String callerIdTag = getCallerIdTag();
		if (callerIdText != null) {
			// Before the first pause, or after sSuppressRefresh is cleared, the caller ID row is
			// refreshed on every resume. After a pause it is refreshed only if the displayed tag
			// has expired.
			if (!sSuppressRefresh || RcmProviderHelper.isCallerIdExpired(activity, callerIdTag)) {
				updateCallerIdText();
				setupCallerId(rootView);
			}
		}
		callerIdObserver = new CallerIdObserver();
		cursor = RcmProviderHelper.queryCallerIdNumbers(activity);
		// A new observer is created on each resume and attached to the freshly queried cursor. Its
		// Handler belongs to the thread running onResume, so onChange runs on the UI thread.
		if (cursor != null && callerIdObserver != null) {
			cursor.registerContentObserver(callerIdObserver);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (toneGenerator != null) {
			toneGenerator.stop();
			toneGenerator = null;
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		// Records that a pause has happened, so the next onResume can skip refreshing a caller ID
		// that has not expired. The typed number is saved so that refreshDialer can restore it.
		sSuppressRefresh = true;
		saveDialNumber();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Reports whether the user ever moved the cursor inside the number during this fragment's
		// life.
		FlurryEvents.logEventWithNamedParam("The cursor on number box", "Status", cursorMoved ? "Yes":"No");

		if (configReceiver != null) {
			activity.unregisterReceiver(configReceiver);
			configReceiver = null;
		}
		if (restartReceiver != null) {
			restartReceiver.unregister();
			restartReceiver = null;
		}
		// Failures while unregistering or closing are logged instead of thrown, so the rest of the
		// teardown still runs.
		if (cursor != null && callerIdObserver != null) {
			try {
				cursor.unregisterContentObserver(callerIdObserver);
				cursor.close();
			} catch (Throwable throwable) {
				Logger3.errorWithStack(LOG_TAG, "onDestroy(): unregisterContentObserver() failed: ", throwable);
			}
			callerIdObserver = null;
		}

		// Cleared so that a later instance refreshes the caller ID on every resume again until it
		// is paused.
		sSuppressRefresh = false;
	}

	private class ConfigChangeReceiver extends BroadcastReceiver {

		/**
		 * Other registered actions, such as connectivity or VoIP changes, reach this method but
		 * are only logged. The configuration change passes its NEW_CONFIG extra to
		 * handleConfigurationChanged, which rebuilds the views only when the orientation differs.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger3.error(LOG_TAG, "mBroadcastReceiver.onReceive: action " + action);
			if (action == null) {
				return;
			}
			if (action.equals("com.ixlevan.android.intent.action.ACTION_CONFIGURATION_CHANGED")) {
				Logger3.verbose(LOG_TAG, "mBroadcastReceiver.onReceive(ACTION_CONFIGURATION_CHANGED)...");
				handleConfigurationChanged((Configuration) intent.getParcelableExtra("com.ixlevan.android.intent.extra.NEW_CONFIG"));
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// onStart runs after onViewCreated. For a reused view, this clears both the saved number
		// and whatever refreshDialer just put in the field.
		if (viewRecreated) {
			clearDialNumber();
		}

		// Half a second after start, a broadcast announces that this tab's view has loaded. It is
		// sent through the application context, so it does not depend on the fragment's activity.
		Handler handler = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent("com.ixlevan.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED");
				Context appContext = IxleVanApp.getAppContext();
				appContext.sendBroadcast(intent);
			}
		};
		handler.postDelayed(r, 500);
	}

	private void setDialNumber(String number) {
		Logger3.verbose(LOG_TAG, "setDialNumber number:" + number);
		// Null or empty numbers leave the field untouched. Otherwise the formatted number replaces
		// the text. The cursor goes to the end if moveCursorToEnd is set, which also clears the
		// flag. If not, the cursor keeps its old raw offset, capped at the new length; that offset
		// is not mapped through dial characters.
		if (!TextUtils.isEmpty(number)) {
			int cursorPos = getCursorPosition();
			digitsInput.setText(phoneFormatter != null ? phoneFormatter.format(number) : number);
			if (moveCursorToEnd) {
				digitsInput.setSelection(digitsInput.length());
				moveCursorToEnd = false;
			} else if (cursorPos <= digitsInput.length()) {
				digitsInput.setSelection(cursorPos);
			} else {
				digitsInput.setSelection(digitsInput.length());
			}
		}
	}

	/**
	 * The cleaned clipboard text is inserted at the cursor, then the whole text is
	 * reformatted.
	 */
	private void pasteFromClipboard() {
		Logger3.verbose(LOG_TAG, "User pressed Paste context menu");
		FlurryEvents.logEventWithDefaults("Paste to Keypad");
		// Runs only from the long-press menu, which offers paste only when the clipboard has text
		// and that text still holds dial characters once cleaned.
		String clipboardText = PhoneFormatter.cleanNumber(clipboard.getText().toString());
		Editable editable = digitsInput.getEditableText();
		// The cursor is read before the insert, so "at end" refers to the text without the
		// pasted characters.
		int cursorPos = getCursorPosition();
		// Inside the text, the cursor is remembered as a count of dial characters before it,
		// because reformatting shifts raw offsets but keeps the order of the digits.
		boolean cursorAtEnd = cursorPos == digitsInput.length();
		int digitsBeforeCursor = 0;
		if (!cursorAtEnd) {
			digitsBeforeCursor = getDigitPosition(cursorPos).digitCount;
		}
		// Inserted at the raw offset, after which the whole text is reformatted so that the
		// separators are computed again.
		editable.insert(cursorPos, PhoneFormatter.cleanNumber(clipboardText));
		digitsInput.setText(phoneFormatter == null ? editable.toString() : phoneFormatter.format(editable.toString()));
		if (cursorAtEnd) {
			digitsInput.setSelection(digitsInput.length());
		} else {
			// Example: text "12 34" with the cursor at offset 3, before the 3, has two dial
			// characters before the cursor. Pasting "56" gives the target 2+2=4. With no
			// formatter, the text becomes "12 5634", the fourth dial character (the 6) is at index
			// 4, and the cursor goes to 5, right after the pasted text.
			int selection = digitsBeforeCursor + clipboardText.length();
			digitsInput.setSelection(findIndexOfDigit(selection) + 1);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only on tablets with a transformer in place are the views laid out again here. On other
		// devices this method only logs; rebuilds there come from handleConfigurationChanged and
		// onFragmentRestart. The portrait and landscape branches run the same two steps.
		if (ActivityUtils.isTablet() && uiTransformer != null) {
			uiTransformer.applyConfiguration(newConfig);
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				layoutPortrait();
			} else {
				layoutLandscape();
			}
		}

		Logger3.verbose(LOG_TAG, "onConfigurationChanged(): orientation = " + newConfig.orientation);
	}

	private void layoutPortrait() {
		setRowMargins();
		setButtonStyles();
	}

	private void layoutLandscape() {
		setRowMargins();
		setButtonStyles();
	}

	/**
	 * Bottom margins come from dimension resources, and the last row gets the call-button margin
	 * instead of the row margin. Right margins go on every key except three, six, nine, pound and
	 * place_holder_right.
	 */
	private void setRowMargins() {
		uiTransformer.setMarginBottom(R.id.tableRow0, R.dimen.dialpad_row_vertical_margin);
		uiTransformer.setMarginBottom(R.id.tableRow1, R.dimen.dialpad_row_vertical_margin);
		uiTransformer.setMarginBottom(R.id.tableRow2, R.dimen.dialpad_row_vertical_margin);
		uiTransformer.setMarginBottom(R.id.tableRow3, R.dimen.dialpad_row_call_button_margin);

		uiTransformer.setMarginRight(R.id.one, R.dimen.dialpad_row_horizontal_margin);
		uiTransformer.setMarginRight(R.id.two, R.dimen.dialpad_row_horizontal_margin);
		uiTransformer.setMarginRight(R.id.four, R.dimen.dialpad_row_horizontal_margin);
		uiTransformer.setMarginRight(R.id.five, R.dimen.dialpad_row_horizontal_margin);
		uiTransformer.setMarginRight(R.id.seven, R.dimen.dialpad_row_horizontal_margin);
		uiTransformer.setMarginRight(R.id.eight, R.dimen.dialpad_row_horizontal_margin);
		uiTransformer.setMarginRight(R.id.star, R.dimen.dialpad_row_horizontal_margin);
		uiTransformer.setMarginRight(R.id.zero, R.dimen.dialpad_row_horizontal_margin);
		uiTransformer.setMarginRight(R.id.place_holder_left, R.dimen.dialpad_row_horizontal_margin);
		uiTransformer.setMarginRight(R.id.btnCall, R.dimen.dialpad_row_horizontal_margin);

	}

	/**
	 * Each digit, star and pound key gets its selector image, the same square side and the round
	 * background. The call button gets its own image and background. The two placeholders get only
	 * the size.
	 */
	private void setButtonStyles() {
		uiTransformer.setImageResourceById(R.id.one, R.drawable.dial_num_1_selector);
		uiTransformer.setSize(R.id.one, R.dimen.dialpad_btn_side_ringout, R.dimen.dialpad_btn_side_ringout);
		uiTransformer.setBackgroundResource(R.id.one, R.drawable.bg_round_btn_selector);

		uiTransformer.setImageResourceById(R.id.two, R.drawable.dial_num_2_selector);
		uiTransformer.setSize(R.id.two, R.dimen.dialpad_btn_side_ringout, R.dimen.dialpad_btn_side_ringout);
		uiTransformer.setBackgroundResource(R.id.two, R.drawable.bg_round_btn_selector);

		uiTransformer.setImageResourceById(R.id.three, R.drawable.dial_num_3_selector);
		uiTransformer.setSize(R.id.three, R.dimen.dialpad_btn_side_ringout, R.dimen.dialpad_btn_side_ringout);
		uiTransformer.setBackgroundResource(R.id.three, R.drawable.bg_round_btn_selector);

		uiTransformer.setImageResourceById(R.id.four, R.drawable.dial_num_4_selector);
		uiTransformer.setSize(R.id.four, R.dimen.dialpad_btn_side_ringout, R.dimen.dialpad_btn_side_ringout);
		uiTransformer.setBackgroundResource(R.id.four, R.drawable.bg_round_btn_selector);

		uiTransformer.setImageResourceById(R.id.five, R.drawable.dial_num_5_selector);
		uiTransformer.setSize(R.id.five, R.dimen.dialpad_btn_side_ringout, R.dimen.dialpad_btn_side_ringout);
		uiTransformer.setBackgroundResource(R.id.five, R.drawable.bg_round_btn_selector);

		uiTransformer.setImageResourceById(R.id.six, R.drawable.dial_num_6_selector);
		uiTransformer.setSize(R.id.six, R.dimen.dialpad_btn_side_ringout, R.dimen.dialpad_btn_side_ringout);
		uiTransformer.setBackgroundResource(R.id.six, R.drawable.bg_round_btn_selector);

		uiTransformer.setImageResourceById(R.id.seven, R.drawable.dial_num_7_selector);
		uiTransformer.setSize(R.id.seven, R.dimen.dialpad_btn_side_ringout, R.dimen.dialpad_btn_side_ringout);
		uiTransformer.setBackgroundResource(R.id.seven, R.drawable.bg_round_btn_selector);

		uiTransformer.setImageResourceById(R.id.eight, R.drawable.dial_num_8_selector);
		uiTransformer.setSize(R.id.eight, R.dimen.dialpad_btn_side_ringout, R.dimen.dialpad_btn_side_ringout);
		uiTransformer.setBackgroundResource(R.id.eight, R.drawable.bg_round_btn_selector);

		uiTransformer.setImageResourceById(R.id.nine, R.drawable.dial_num_9_selector);
		uiTransformer.setSize(R.id.nine, R.dimen.dialpad_btn_side_ringout, R.dimen.dialpad_btn_side_ringout);
		uiTransformer.setBackgroundResource(R.id.nine, R.drawable.bg_round_btn_selector);

		uiTransformer.setImageResourceById(R.id.zero, R.drawable.dial_num_0_selector);
		uiTransformer.setSize(R.id.zero, R.dimen.dialpad_btn_side_ringout, R.dimen.dialpad_btn_side_ringout);
		uiTransformer.setBackgroundResource(R.id.zero, R.drawable.bg_round_btn_selector);

		uiTransformer.setImageResourceById(R.id.star, R.drawable.dial_num_star_selector);
		uiTransformer.setSize(R.id.star, R.dimen.dialpad_btn_side_ringout, R.dimen.dialpad_btn_side_ringout);
		uiTransformer.setBackgroundResource(R.id.star, R.drawable.bg_round_btn_selector);

		uiTransformer.setImageResourceById(R.id.pound, R.drawable.dial_num_pound_selector);
		uiTransformer.setSize(R.id.pound, R.dimen.dialpad_btn_side_ringout, R.dimen.dialpad_btn_side_ringout);
		uiTransformer.setBackgroundResource(R.id.pound, R.drawable.bg_round_btn_selector);

		uiTransformer.setSize(R.id.place_holder_left, R.dimen.dialpad_btn_side_ringout, R.dimen.dialpad_btn_side_ringout);

		uiTransformer.setImageResourceById(R.id.btnCall, R.drawable.btn_call_in_dialpad_selector);
		uiTransformer.setSize(R.id.btnCall, R.dimen.dialpad_btn_side_ringout, R.dimen.dialpad_btn_side_ringout);
		uiTransformer.setBackgroundResource(R.id.btnCall, R.drawable.btn_call_in_bg_dialpad_selector);

		uiTransformer.setSize(R.id.place_holder_right, R.dimen.dialpad_btn_side_ringout, R.dimen.dialpad_btn_side_ringout);
	}

	@Override
	public void onFragmentRestart() {
		super.onFragmentRestart();

		// Compares against the orientation the views were built for, so a rotation while the
		// fragment was away rebuilds the views when it returns.
		int orientation = DeviceUtils.getOrientation(activity);
		if (orientation != currentOrientation) {
			Logger3.verbose(LOG_TAG, "onFragmentRestart(): orientation changed: " + orientation);
			setupViews(orientation, rootView);
		}
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent results) {
		Logger3.verbose(LOG_TAG, "onActivityResult(requestCode=" + requestCode + ", resultCode=" + resultCode + ",...)");
		boolean isCallSuccess = false;
		super.handleActivityResult(requestCode, resultCode, results);
		// For request 100, callPending is cleared whatever the outcome. Any result other than 2 or
		// 0 counts as a successful call: the last-call number is reloaded and the field and its
		// saved copy are cleared.
		if (requestCode == 100) {
			callPending = false;
			if (resultCode != 2 && resultCode != 0) {
				Logger3.verbose(LOG_TAG, "onActivityResult():  Call success");
				defaultNumber = RcmProviderHelper.getLastCallNumber(activity);
				clearDialNumber();
				isCallSuccess = true;
			}
			if (resultCode == 4) {
				isCallSuccess = true;
			}
		}

		// Result 205 from any request clears the shared flag, so the next resume refreshes the
		// caller ID row.
		if (resultCode == 205) {
			sSuppressRefresh = false;
		}

		// After a successful call, if RCBehaviorHelper reports an active behavior, it is unmuted
		// and the activity shows dialog 8888, which createDialog builds.
		if (isCallSuccess && RCBehaviorHelper.isBehaviorActive()) {
			RCBehaviorHelper.setBehaviorMuted(false);
			activity.showDialog(8888);
		}
	}

	@Override
	public Dialog createDialog(int id) {
		switch (id) {
			// Dialog 8888 comes from DialogHelper with a dismiss listener that does nothing. Every
			// other id is passed to the base class.
			case 8888:
				Dialog d = DialogHelper.createVoipAutoTurnOnDialog(activity);
				d.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
				return d;
			default:
				return super.createDialog(id);
		}
	}

	@Override
	public void onClick(final View view) {
		// Digit, star and pound keys give haptic feedback, play a tone with duration argument 100,
		// and send their key through sendKey, so on-screen typing takes the same
		// DialpadKeyListener path as hardware keys. Star plays tone 10 and pound plays tone 11.
		switch (view.getId()) {
			case R.id.one:
				view.performHapticFeedback(0);
				playDtmfTone(1, 100);
				sendKey(KeyEvent.KEYCODE_1);
				break;
			case R.id.two:
				view.performHapticFeedback(0);
				playDtmfTone(2, 100);
				sendKey(KeyEvent.KEYCODE_2);
				break;
			case R.id.three:
				view.performHapticFeedback(0);
				playDtmfTone(3, 100);
				sendKey(KeyEvent.KEYCODE_3);
				break;
			case R.id.four:
				view.performHapticFeedback(0);
				playDtmfTone(4, 100);
				sendKey(KeyEvent.KEYCODE_4);
				break;
			case R.id.five:
				view.performHapticFeedback(0);
				playDtmfTone(5, 100);
				sendKey(KeyEvent.KEYCODE_5);
				break;
			case R.id.six:
				view.performHapticFeedback(0);
				playDtmfTone(6, 100);
				sendKey(KeyEvent.KEYCODE_6);
				break;
			case R.id.seven:
				view.performHapticFeedback(0);
				playDtmfTone(7, 100);
				sendKey(KeyEvent.KEYCODE_7);
				break;
			case R.id.eight:
				view.performHapticFeedback(0);
				playDtmfTone(8, 100);
				sendKey(KeyEvent.KEYCODE_8);
				break;
			case R.id.nine:
				view.performHapticFeedback(0);
				playDtmfTone(9, 100);
				sendKey(KeyEvent.KEYCODE_9);
				break;
			case R.id.zero:
				view.performHapticFeedback(0);
				playDtmfTone(0, 100);
				sendKey(KeyEvent.KEYCODE_0);
				break;
			case R.id.pound:
				view.performHapticFeedback(0);
				playDtmfTone(11, 100);
				sendKey(KeyEvent.KEYCODE_POUND);
				break;
			case R.id.star:
				view.performHapticFeedback(0);
				playDtmfTone(10, 100);
				sendKey(KeyEvent.KEYCODE_STAR);
				break;
			case R.id.add_to_contact:
				view.performHapticFeedback(0);
				if (SharedState.debugEnabled) {
					Logger3.verbose(LOG_TAG, "User pressed User soft btn; phone num: " + digitsInput.getText().toString());
				}
				try {
					showAddContactDialog();
				} catch (Throwable throwable) {
					Logger3.errorWithStack(LOG_TAG, "onUserButtonPress() error: " + throwable.getMessage(), throwable);
				}
				break;
			case R.id.btnCall:
				view.performHapticFeedback(0);
				// Spaces added by formatting are removed before the code checks, so a formatted
				// entry still matches a code.
				String phoneNumber = digitsInput.getText().toString().replaceAll(" ", "");
				if (SharedState.debugEnabled) {
					Logger3.verbose(LOG_TAG, "User pressed Call soft btn; phone num: " + phoneNumber);
				}
				// The codes are checked in this order before any call is placed. A match clears
				// the field and opens the matching screen instead of calling.
				if (LogManager.isUnlockCode(phoneNumber)) {
					clearDialNumber();
					startActivity(new Intent(activity, LoggingScreen.class));
					return;
				} else if (ConfigSettingsActivity.isDevModeCode(phoneNumber)) {
					ReleaseLogger.info(LOG_TAG, "Configuration feature");
					clearDialNumber();
					startActivity(new Intent("start_dev_mode", null, activity, ConfigSettingsActivity.class));
					return;
				} else if (ConfigSettingsActivity.isDebugLogCode(phoneNumber)) {
					ReleaseLogger.info(LOG_TAG, "Configuration debug mode feature");
					clearDialNumber();
					startActivity(new Intent("start_debuglog_mode", null, activity,
							ConfigSettingsActivity.class));
					return;
				} else if (ConfigSettingsActivity.isSecretCode(phoneNumber)) {
					ReleaseLogger.info(LOG_TAG, "Configuration send log feature");
					clearDialNumber();
					startActivity(new Intent("start_sendlog_mode", null, activity,
							ConfigSettingsActivity.class));
					return;
				}
				boolean dscpCodeDetected = false;
				boolean dscpEnable = false;
				// Two fixed strings switch the DSCP setting on or off. They are compared with the
				// space-free text, and a null or empty text skips the switch.
				if (!TextUtils.isEmpty(phoneNumber)) {
					switch (phoneNumber) {
						case "*33284372766#":
							dscpEnable = true;
							dscpCodeDetected = true;
							break;
						case "*332843727633#":
							dscpEnable = false;
							dscpCodeDetected = true;
							break;
					}
				}

				if (dscpCodeDetected) {
					// Only a change of state writes the setting, shows a toast and broadcasts
					// under the internal permission. Entering the current state again does
					// nothing, and in both cases no call is placed.
					if (dscpEnable != RcmProviderHelper.isDscpEnabled(activity)) {
						final String newState = dscpEnable ? " enabled." : "disabled";
						RcmProviderHelper.setDscpEnabled(activity, dscpEnable);
						showToast("DSCP has been " + newState, Toast.LENGTH_LONG);
						try {
							final Intent intent = new Intent("com.ixlevan.android.intent.action.VOIP_DSCP_STATE_CHANGED");
							activity.sendBroadcast(intent, "com.ixlevan.android.INTERNAL_PERMISSION");
						} catch (Throwable throwable) {
							Logger3.errorWithStack(LOG_TAG, "ACTION_VOIP_DSCP_STATE_CHANGED sending failed " +
									": error: " + throwable.toString(), throwable);
						}
					}
					return;
				} else {
					// An ordinary number is dialed by sending KEYCODE_CALL through the key
					// listener, the same path as hardware call and enter keys.
					sendKey(KeyEvent.KEYCODE_CALL);
				}
				break;
			case R.id.backspace:
				view.performHapticFeedback(0);
				sendKey(KeyEvent.KEYCODE_DEL);
				break;
			case R.id.digits:
				// Records, once, that the field was clicked while the cursor was away from the
				// end, for the report sent in onDestroy.
				if (!cursorMoved && getCursorPosition() != digitsInput.length()) {
					Logger3.verbose(LOG_TAG, "change the cursor position");
					cursorMoved = true;
				}
				break;
			case R.id.top_menu_more_item:
				// Asks the host to show the More tab, identified by its ordinal.
				navigationHost.handleResult(IxleVanMain.MenuTab.More.ordinal(), null);
				FlurryEvents.logEventWithNamedParam("More Button Clicked", "Entry",
						IxleVanMain.getTabTitle(IxleVanMain.MenuTab.Ringout.ordinal()));
				break;
			case R.id.layout_photo:
				Intent intent = new Intent();
				if (ActivityUtils.isTablet()) {
					intent.setClass(activity, MeScreenActivityForTablet.class);
				} else {
					intent.setClass(activity, MeScreenActivity.class);
				}
				// Started from the activity with request 203, so the result is delivered to the
				// activity rather than directly to this fragment.
				activity.startActivityForResult(intent, 203);
				FlurryEvents.logEventWithNamedParam("Tap Avatar Icon", "Screen", "Dial Pad");
				break;
		}
	}

	/**
	 * The checks run in order. The text must parse. A lookup by E.164 must find at most one
	 * contact; more than one ends silently. A contact that is found must be matched. The number
	 * must not be a special number. A primary contact already in favorites only gets a toast. Past
	 * these checks, a dialog offers create, add to existing and add to favorites, and which
	 * buttons are enabled depends on whether a primary contact was found.
	 */
	private void showAddContactDialog() {
		String numString = digitsInput.getText().toString();
		PhoneParser phoneParser = PhoneParserProvider.createParser(numString);
		if (phoneParser == null || phoneParser.isEmpty()) {
			if (SharedState.debugEnabled) {
				Logger3.warn(LOG_TAG, "onUserButtonPress(): invalid number: " + numString);
			}
			return;
		}

		Context context = activity;

		final MatchedContact matchedContact;

		// A null list and an empty list both mean that no contact matches.
		List<MatchedContact> list = ContactMatcher.matchContact(context, phoneParser.getE164()).contacts;
		if (list != null) {
			if (list.size() == 1) {
				matchedContact = list.get(0);
			} else if (list.size() > 1) {
				return;
			} else {
				matchedContact = null;
			}
		} else {
			matchedContact = null;
		}

		// A contact that was found but has isMatched false stops the flow with only a debug log.
		if (matchedContact != null && !matchedContact.isMatched) {
			if (SharedState.debugEnabled) {
				Logger3.warn(LOG_TAG, "onUserButtonPress(): invalid binding: " + numString);
			}
			return;
		}

		if (SpecialNumberCache.isInAllNumbers(numString, phoneParser)) {
			Logger3.warn(LOG_TAG, "onUserButtonPress(): special number: " + numString);
			return;
		}

		// A number that already belongs to a primary contact in favorites leaves nothing for the
		// dialog to offer, so only a toast is shown.
		if (matchedContact != null &&
				matchedContact.isPrimary &&
				PersonalFavorites.isFavorite(matchedContact.recordId, matchedContact.sourceType, activity)) {
			if (SharedState.debugEnabled) {
				Logger3.warn(LOG_TAG, "onUserButtonPress(): number is in contacts and favorites: " + numString);
			}
			String msg = context.getResources().getString(R.string.ringout_alert_number_contact_and_favorite);
			showToast(msg, Toast.LENGTH_SHORT);
			return;
		}

		// The builder comes from AppAlertDialog.createKeyBlockingBuilder, and the dialog can be
		// cancelled.
		final AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(context);
		View view = inflater.inflate(R.layout.dialog_dial_add_user, null);
		builder.setView(view);
		builder.setCancelable(true);
		// A primary contact's full name goes before the local canonical number in the title.
		if (matchedContact != null && matchedContact.isPrimary) {
			builder.setTitle(matchedContact.fullName + ": " + phoneParser.getLocalCanonical());
		} else {
			builder.setTitle(phoneParser.getLocalCanonical());
		}

		final AlertDialog dialog = builder.create();

		Button createButton = (Button) view.findViewById(R.id.createbutton);
		com.appdynamics.eumagent.runtime.g.a(createButton, new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger3.verbose(LOG_TAG, "User pressed 'Create New Contact'");
				// Each handler checks the contact state again before acting, matching the enabled
				// states set further down.
				boolean contactExists = matchedContact != null && matchedContact.isPrimary;
				if (contactExists) {
					Logger3.warn(LOG_TAG, "Create New Contact: Contact exists; do nothing");
					return;
				}
				AnalyticsTracker.trackCreateContact("Dial Pad");
				try {
					// If no activity can handle the request, the failure is logged, and the dialog
					// is still dismissed.
					ContactEditActivity.startNewContact(activity, phoneParser.getLocalCanonical(),
							2, phoneParser.getE164());
				} catch (ActivityNotFoundException e) {
					Logger3.error("[RC]RingOutFragment", "create new contact start activity error: " + e.toString());
				}
				dismissDialog(dialog);
			}
		});

		Button addToExistingButton = (Button) view.findViewById(R.id.addtoexistingbutton);
		com.appdynamics.eumagent.runtime.g.a(addToExistingButton, new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger3.verbose(LOG_TAG, "User pressed 'Add To Existing Contact'");
				boolean contactExists = matchedContact != null && matchedContact.isPrimary;
				if (contactExists) {
					Logger3.warn(LOG_TAG, "Add To Existing Contact: number already binded; do nothing");
					return;
				}

				try {
					AnalyticsTracker.trackAddToExistingContact("Add to Existing Contact in Dial Pad", "Phone Number");
					ContactConverter.addToExistingContact(getActivity(), 1, phoneParser.getE164());
				} catch (ActivityNotFoundException e) {
					Logger3.error("[RC]RingOutFragment", "add to existing contact start activity error: " + e.toString());
				}
				dismissDialog(dialog);
			}
		});

		Button addToFavoritesButton = (Button) view.findViewById(R.id.addtofavoritesbutton);
		com.appdynamics.eumagent.runtime.g.a(addToFavoritesButton, new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger3.verbose(LOG_TAG, "User pressed 'Add To Favorites'");
				// Favorites apply only to a primary contact or to a number with no contact at all.
				boolean numberNotBound = matchedContact != null && !matchedContact.isPrimary;
				if (numberNotBound) {
					Logger3.warn(LOG_TAG, "Add To Favorites: number not binded; do nothing");
					return;
				}
				FlurryEvents.logEventWithNamedParam("Add Favorites",
						"Entries",
						"Add Favorites in Dial Pad");
				// With no matched contact, nothing is stored and the dialog simply closes.
				// Otherwise the favorite is written to the store for the contact's source type,
				// and CLOUD_COMPANY entries are keyed by createdAt. Other source types store
				// nothing.
				if (matchedContact != null) {
					if (PersonalFavorites.isFavorite(matchedContact.recordId, matchedContact.sourceType, activity)) {
						Logger3.warn(LOG_TAG, "Add To Favorites: number already in Favorites; do nothing");
						return;
					}
					switch (matchedContact.sourceType) {
						case DEVICE:
							DeviceFavorites.setFavorite(activity, matchedContact.recordId, true);
							break;
						case CLOUD_PERSONAL:
							ContactStore.setFavorite(activity, matchedContact.recordId, true);
							break;
						case CLOUD_COMPANY:
							PersonalFavorites2.setFavorite(activity, matchedContact.createdAt,
									PersonalFavorites2.getFavoriteKey(activity, matchedContact.createdAt), true);
							break;
						default:
							break;
					}
				}
				dismissDialog(dialog);
			}
		});

		// A primary contact can only be added to favorites. Any other case can only create a
		// contact or add to an existing one.
		if (matchedContact != null && matchedContact.isPrimary) {
			setButtonEnabled(createButton, false);
			setButtonEnabled(addToExistingButton, false);
			setButtonEnabled(addToFavoritesButton, true);
		} else {
			setButtonEnabled(createButton, true);
			setButtonEnabled(addToExistingButton, true);
			setButtonEnabled(addToFavoritesButton, false);
		}

		dialog.show();

		// The width is set after show, on the shown window's attributes: a fixed dimension on
		// tablets, full width on phones, with the height wrapping the content.
		if (dialog.getWindow() != null) {
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

			if (ActivityUtils.isTablet()) {
				params.width = getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width);
			} else {
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
			}

			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(params);
		}
	}

	private void setButtonEnabled(Button button, boolean enabled) {
		button.setEnabled(enabled);
	}

	private void dismissDialog(AlertDialog dialog) {
		// A null dialog is ignored, and exceptions from dismiss are logged instead of thrown.
		if (dialog == null) {
			return;
		}
		try {
			dialog.dismiss();
		} catch (Exception e) {
			Logger3.errorWithStack(LOG_TAG, "NumberActionSelectionListAdapter() dismiss error: ", e);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Ids other than zero and backspace return false, so the view's default long-click
		// handling still applies to them.
		boolean handled = true;
		switch (view.getId()) {
			case R.id.zero:
				playDtmfTone(0, 300);
				sendKey(KeyEvent.KEYCODE_PLUS);
				break;
			case R.id.backspace:
				int cursorPos = getCursorPosition();
				boolean isLastPosition = cursorPos == digitsInput.length();

				if (!isLastPosition) {
					// With the cursor inside the text, everything before it is deleted and the
					// rest is reformatted, and the deleted part is announced. For example, "12
					// 345" with the cursor at 3 keeps "345" and announces "12 " spaced out.
					String rightSelection = digitsInput.getEditableText().subSequence(cursorPos, digitsInput.length()).toString();
					String leftSelection = digitsInput.getEditableText().subSequence(0, cursorPos).toString();
					digitsInput.setText(phoneFormatter != null ? phoneFormatter.format(rightSelection) : rightSelection);
					if (!TextUtils.isEmpty(leftSelection)) {
						digitsInput.announceForAccessibility(getString(R.string.accessibility_text_deleted,
								PhoneNumberUtils2.spaceOutDigits(leftSelection)));
					}
				} else {
					// With the cursor at the end, the whole field is cleared. The clearing is
					// announced only when the field does not have focus.
					if(!digitsInput.hasFocus()) {
						digitsInput.announceForAccessibility(getString(R.string.accessibility_all_text_deleted));
					}
					digitsInput.getEditableText().clear();
				}

				backspaceButton.setPressed(false);
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	// Detect user input text length
	@Override
	public void afterTextChanged(Editable s) {

		// Enable Call Button logic
		callButton.setEnabled(hasDialableInput());
		// Update add to contact button visibility.
		addContactButton.setClickable(digitsInput.length() != 0);
		// The add-contact button is hidden but keeps its space when the field is empty, and it is
		// clickable only when there is text.
		addContactButton.setVisibility(digitsInput.length() > 0 ? View.VISIBLE : View.INVISIBLE);

		// Hide the title bar while digits are entered
		titleBar.setVisibility(digitsInput.length() > 0 ? View.GONE : View.VISIBLE);

		// Runs after every edit, including the setText calls made while reformatting, so focus and
		// backspace state always follow the current length.
		updateFocus();
		updateBackspace();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Just comply with interface
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Just comply with interface
	}

	/**
	 * Setup all views configuration
	 */
	private void setupViews(int orientation, View contentView) {
		// Also called again when the orientation changes. The typed text is read from the old
		// field before the new one is looked up, then appended to it with the cursor at the end
		// when it is a different field.
		this.currentOrientation = orientation;

		String digitsInputText = digitsInput != null ? digitsInput.getText().toString(): "";

		// set the title of the dialer
		titleBar = (RCProfileTitle) contentView.findViewById(R.id.dial_title);
		titleBar.setTitleVisibility(View.GONE);
		titleBar.setCurrentScreenName(getString(R.string.menu_list_dialpad));
		com.appdynamics.eumagent.runtime.g.a(titleBar.findViewById(R.id.layout_photo), this);

		moreIndicator = (ImageView) titleBar.findViewById(R.id.top_menu_more_item);
		com.appdynamics.eumagent.runtime.g.a(moreIndicator, this);
		moreIndicator.setContentDescription(getString(R.string.accessibility_more));

		// set the number dialer's input form
		EditText previousInput = digitsInput;
		digitsInput = (EditText) contentView.findViewById(R.id.digits);
		if (digitsInput != previousInput) {
			digitsInput.getEditableText().append(digitsInputText);
		}
		// The cursor moves to the end even when the field was not replaced.
		Selection.setSelection(digitsInput.getEditableText(), digitsInput.length());

		// Input goes through DialpadKeyListener, which limits the accepted characters and
		// reformats after each key. The soft keyboard is suppressed because the keypad supplies
		// the input.
		digitsInput.setKeyListener(new DialpadKeyListener());
		hideSoftInput(digitsInput);

		digitsInput.setFocusable(true);

		// Update the more indicator
		updateMoreIndicator();

		// Removing before adding keeps the watcher from being attached twice when setupViews runs
		// again on the same field.
		digitsInput.removeTextChangedListener(this);
		digitsInput.addTextChangedListener(this);

		if (TextUtils.isEmpty(digitsInput.getText())) {
			titleBar.setVisibility(View.VISIBLE);
		} else {
			titleBar.setVisibility(View.GONE);
		}
		com.appdynamics.eumagent.runtime.g.a(digitsInput, this);

		setupDigitsListeners();

		callerIdLayout = (RelativeLayout) contentView.findViewById(R.id.caller_id_layout);
		// The caller ID row is shown only when caller ID numbers exist and the account is special.
		// CallerIdObserver repeats this check when the data changes.
		callerIdEnabled = RcmProviderHelper.hasCallerIdNumbers(activity);
		if (callerIdEnabled && UserInfoUtils.isSpecialAccount(activity)) {
			if (callerIdLayout.getVisibility() != View.VISIBLE) {
				callerIdLayout.setVisibility(View.VISIBLE);
			}
			setupCallerId(contentView);
		} else if (callerIdLayout.getVisibility() != View.GONE) {
			callerIdLayout.setVisibility(View.GONE);
		}

		backspaceButton = contentView.findViewById(R.id.backspace);
		// Backspace is visible, clickable and long-clickable only while there is text.
		// updateBackspace keeps it that way after each edit.
		backspaceButton.setClickable(digitsInput.length() != 0);
		backspaceButton.setOnLongClickListener(this);
		backspaceButton.setLongClickable(digitsInput.length() != 0);
		backspaceButton.setVisibility(digitsInput.length() > 0 ? View.VISIBLE : View.INVISIBLE);

		// set the dialer call button
		callButton = contentView.findViewById(R.id.btnCall);
		// set the add to contact button
		addContactButton = (ImageButton) contentView.findViewById(R.id.add_to_contact);
		addContactButton.setClickable(digitsInput.length() != 0);
		addContactButton.setVisibility(digitsInput.length() > 0 ? View.VISIBLE : View.INVISIBLE);
		// Only zero and backspace get this fragment as their long-click handler, and these are the
		// only two ids that onLongClick handles.
		contentView.findViewById(R.id.zero).setOnLongClickListener(this);

		// set the rest of the digit buttons
		com.appdynamics.eumagent.runtime.g.a(contentView.findViewById(R.id.zero), this);
		com.appdynamics.eumagent.runtime.g.a(contentView.findViewById(R.id.one), this);
		com.appdynamics.eumagent.runtime.g.a(contentView.findViewById(R.id.two), this);
		com.appdynamics.eumagent.runtime.g.a(contentView.findViewById(R.id.three), this);
		com.appdynamics.eumagent.runtime.g.a(contentView.findViewById(R.id.four), this);
		com.appdynamics.eumagent.runtime.g.a(contentView.findViewById(R.id.five), this);
		com.appdynamics.eumagent.runtime.g.a(contentView.findViewById(R.id.six), this);
		com.appdynamics.eumagent.runtime.g.a(contentView.findViewById(R.id.seven), this);
		com.appdynamics.eumagent.runtime.g.a(contentView.findViewById(R.id.eight), this);
		com.appdynamics.eumagent.runtime.g.a(contentView.findViewById(R.id.nine), this);
		com.appdynamics.eumagent.runtime.g.a(contentView.findViewById(R.id.star), this);
		com.appdynamics.eumagent.runtime.g.a(contentView.findViewById(R.id.pound), this);
		com.appdynamics.eumagent.runtime.g.a(contentView.findViewById(R.id.add_to_contact), this);
		com.appdynamics.eumagent.runtime.g.a(contentView.findViewById(R.id.btnCall), this);
		com.appdynamics.eumagent.runtime.g.a(contentView.findViewById(R.id.backspace), this);
	}

	/**
	 * Attach the touch, selection and long click listeners of the digits field
	 */
	private void setupDigitsListeners() {
		// Only double taps report themselves as handled. Since onTouch returns the detector's
		// result, the event that completes a double tap is consumed and the field's own double-tap
		// handling never sees it.
		GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return true;
			}
		});

		// This listener runs before the field's own touch handling on every touch.
		digitsInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Outside selection mode, each touch records the selection start. After a
				// selection was requested, the next touch puts the cursor back at that position,
				// capped at the text length, and leaves selection mode, so a selection collapses
				// into a cursor.
				if (!selectionModeActive) {
					cursorPosition = digitsInput.getSelectionStart();
				} else {
					if (cursorPosition > digitsInput.length()) {
						digitsInput.setSelection(digitsInput.length());
					} else {
						digitsInput.setSelection(cursorPosition);
					}
					selectionModeActive = false;
				}
				updateFocus();
				return gestureDetector.onTouchEvent(event);
			}
		});

		digitsInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Just comply with the interface
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Returning false from onCreateActionMode stops the action mode from starting, so
				// the system selection toolbar never appears. The flag still marks that a
				// selection was attempted.
				selectionModeActive = true;
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
		});

		digitsInput.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Copy and cut are offered only when the field has text, and paste only when the
				// clipboard holds dialable characters. If the list is empty, no dialog opens, and
				// returning true still consumes the long press.
				List<Map<String, Object>> choices = buildContextMenuItems(digitsInput.length() != 0);
				if (choices.size() != 0) {
					SimpleAdapter choiceListItemAdapter = new SimpleAdapter(activity, choices,
							R.layout.ringout_choice_list_item,
							new String[]{"choice_item"},
							new int[]{R.id.choice_item});

					LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View alertDialogContentView = inflater.inflate(R.layout.caller_id_dialog_layout, null);
					ListView lv = (ListView)alertDialogContentView.findViewById(R.id.listview);
					lv.setAdapter(choiceListItemAdapter);

					final AlertDialog dialog = AppAlertDialog.createKeyBlockingBuilder(activity)
							.setView(alertDialogContentView)
							.setIcon(null)
							.setTitle(R.string.ringout_context_menu_title).create();

					com.appdynamics.eumagent.runtime.g.a(lv, new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// With an empty field, the list holds at most the paste row, so any
							// row pastes. With text, positions follow buildContextMenuItems: 0
							// copies, 1 cuts, 2 pastes. Copy and cut store the cleaned number, not
							// the formatted text.
							if (digitsInput.length() == 0) {
								pasteFromClipboard();
							} else {
								switch (position) {
									case 0:
										Logger3.verbose(LOG_TAG, "User pressed Copy context menu");
										clipboard.setText(PhoneFormatter.cleanNumber(digitsInput.getText().toString()));
										break;
									case 1:
										Logger3.verbose(LOG_TAG, "User pressed Cut context menu");
										clipboard.setText(PhoneFormatter.cleanNumber(digitsInput.getText().toString()));
										digitsInput.getEditableText().clear();
										break;
									case 2:
										pasteFromClipboard();
										break;
								}
							}
							dialog.dismiss();
						}
					});
					dialog.show();
				}

				return true;
			}
		});
	}

	private void updateFocus() {
		// An empty field loses focus and touch focus, so no cursor is shown. A field with text
		// gets touch focus back and requests focus unless TalkBack is on.
		if (digitsInput.length() == 0) {
			digitsInput.clearFocus();
			digitsInput.setFocusableInTouchMode(false);
		} else {
			if (!digitsInput.isFocused()) {
				digitsInput.setFocusableInTouchMode(true);
				boolean talkBack = DeviceUtils.isTalkBackEnabled();
				if (!talkBack) {
					digitsInput.requestFocus();
				}
			}
		}
	}

	/**
	 * Hide the system keyboard for the RingOutView
	 */
	private void hideSoftInput(EditText editText) {
		// The window mode hides the keyboard. The field is also told not to open it on focus,
		// through a method looked up by name because the name depends on the API level.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		String methodName = null;
		// Below API 14 no method is tried, and the input type is set to TYPE_NULL. That fallback
		// is also used when the reflective call fails.
		if (Build.VERSION.SDK_INT >= 16) {
			// 4.1+
			methodName = "setShowSoftInputOnFocus";
		} else if (Build.VERSION.SDK_INT >= 14) {
			// 4.0 +
			methodName = "setSoftInputShownOnFocus";
		}
		if (methodName == null) {
			editText.setInputType(InputType.TYPE_NULL);
		} else {
			try {
				Class<EditText> cls = EditText.class;
				Method setShowSoftInputOnFocus;
				setShowSoftInputOnFocus = cls.getMethod(methodName, boolean.class);
				setShowSoftInputOnFocus.setAccessible(true);
				setShowSoftInputOnFocus.invoke(editText, false);
			} catch (Exception e) {
				Logger3.error(LOG_TAG, "hideSoftInputMethod(): setInputType to NULL");
				editText.setInputType(InputType.TYPE_NULL);
			}
		}
	}

	/**
	 * Helper to map the title for the long menu list
	 */
	private List<Map<String, Object>> buildContextMenuItems(boolean allOptions) {
		// Each entry maps "choice_item" to a label, the key that the adapter binds to
		// R.id.choice_item. Copy and cut come before paste, which fixes the positions read by
		// onItemClick.
		List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
		if (allOptions) {
			Map<String, Object> copyItem = new HashMap<String, Object>();
			copyItem.put("choice_item", getString(R.string.copy));
			menuList.add(copyItem);
			Map<String, Object> cutItem = new HashMap<String, Object>();
			cutItem.put("choice_item", getString(R.string.cut));
			menuList.add(cutItem);
		}

		// Offer paste only when the clipboard holds dialable characters
		Map<String, Object> pasteItem = new HashMap<String, Object>();
		// Paste is offered only if cleaning the clipboard text leaves something behind, so text
		// with no dialable characters adds no row.
		if (clipboard.hasText()) {
			String clipboardText = PhoneFormatter.cleanNumber(clipboard.getText().toString());
			if (clipboardText.length() != 0) {
				pasteItem.put("choice_item", getString(R.string.paste));
				menuList.add(pasteItem);
			}
		}

		return menuList;
	}

	/**
	 * Rebuild the views when a broadcast configuration change alters the orientation
	 */
	private void handleConfigurationChanged(Configuration newConfig) {
		int newOrientation = newConfig.orientation;
		// An undefined orientation is replaced by the screen orientation that DeviceUtils
		// computes, so the comparison with currentOrientation still has a real value.
		if (newOrientation == Configuration.ORIENTATION_UNDEFINED) {
			newOrientation = DeviceUtils.getScreenOrientation(activity);
			Logger3.warn(LOG_TAG, "configurationChanged(): ORIENTATION_UNDEFINED; calculated orientation = " +
					newOrientation);
		}

		if (newOrientation != currentOrientation) {
			Logger3.verbose(LOG_TAG, "configurationChanged(): orientation changed; rebuild");
			//	Rebuild views only when orientation changed
			setupViews(newOrientation, rootView);
		} else {
			Logger3.verbose(LOG_TAG, "configurationChanged(): orientation not changed");
		}
	}

	/**
	 * Update the backspace button
	 */
	private void updateBackspace() {
		// The same rule as in setupViews: with an empty field, backspace is invisible and neither
		// clickable nor long-clickable.
		boolean hasText = (digitsInput.length() != 0);
		backspaceButton.setClickable(hasText);
		backspaceButton.setVisibility(digitsInput.length() > 0 ? View.VISIBLE : View.INVISIBLE);
		backspaceButton.setLongClickable(hasText);
	}

	/**
	 * Has input number or default number
	 */
	private boolean hasDialableInput() {
		// True with typed text, or with an empty field when a last called number exists; a call
		// press then fills that number in.
		return digitsInput.length() != 0 || !TextUtils.isEmpty(defaultNumber);
	}

	private void sendKey(int keyCode) {
		// Calls the field's key listener directly with a synthetic ACTION_DOWN event instead of
		// dispatching through the view, so DialpadKeyListener.onKeyDown runs whether or not the
		// field has focus.
		KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		digitsInput.getKeyListener().onKeyDown(digitsInput, digitsInput.getEditableText(), keyCode, keyEvent);
	}

	/**
	 * Play the tone
	 */
	private void playDtmfTone(int tone, int timerInterval) {
		// A tone plays only when the system setting is on, a generator exists from onResume, and
		// the ringer is neither silent nor on vibrate.
		if (dtmfToneEnabled && toneGenerator != null) {
			AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = audioManager.getRingerMode();
			if (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
				toneGenerator.playTone(tone, timerInterval);
			}
		}
	}

	/**
	 * Remove the digit before the position
	 */
	private void deleteCharAt(Editable editable, int position) {
		// Deletes the dial character before the position, skipping separators. The caller
		// guarantees a non-empty text and a position greater than 0; -1 also counts as the end.
		int length = editable.length();
		boolean isEnd = position == length || position == -1;

		boolean lastIsDial = isDialChar(editable.charAt(length - 1));
		int digitPos = 0;

		CharSequence deletedChar;
		// At the end with a dial character last, that character is removed and the cursor stays at
		// the end. If the text ends with a separator, the general branch below runs instead.
		if (isEnd && lastIsDial) {
			deletedChar = editable.subSequence(length - 1, length);
			editable.delete(length - 1, length);
			digitPos = 0;
		} else {
			// Removes the last dial character before the position. Example: "12 34" with position
			// 3 gives a count of 2 at index 1, so the 2 is deleted, leaving "1 34".
			DigitPosition charPositionInfo = getDigitPosition(position);
			digitPos = charPositionInfo.digitCount;
			int digitIndex = charPositionInfo.digitIndex;
			deletedChar = editable.subSequence(digitIndex, digitIndex + 1);
			editable.delete(digitIndex, digitIndex + 1);
		}

		if(!digitsInput.hasFocus()) {
			digitsInput.announceForAccessibility(getString(R.string.accessibility_text_deleted, deletedChar));
		}

		// If nothing dialable is left, the field is emptied so that no stray separators remain.
		if (TextUtils.isEmpty(PhoneFormatter.cleanNumber(editable.toString()))) {
			digitsInput.setText("");
		} else {
			digitsInput.setText(phoneFormatter == null ? editable.toString() :
					phoneFormatter.format(editable.toString()));
		}

		if (isEnd && lastIsDial) {
			digitsInput.setSelection(digitsInput.length());
		} else {
			// The cursor goes right after dial character count-1. In the example above, that is
			// after the 1, at offset 1. Deleting the first dial character puts the cursor at 0.
			// With no dial character before position 1, the cursor goes to 1.
			int nextCursorPosition = 0;
			if (digitPos > 1) {
				nextCursorPosition = findIndexOfDigit(digitPos - 1) + 1;
			} else if (digitPos == 0 && position == 1) {
				nextCursorPosition = 1;
			}
			if (nextCursorPosition > digitsInput.length()) {
				digitsInput.setSelection(digitsInput.length());
			} else {
				digitsInput.setSelection(nextCursorPosition);
			}
		}
	}

	/**
	 * Reformat the number and update the cursor position
	 */
	private void setTextAndCursor(int cursorPos, boolean isEnd) {
		// Runs after the base listener has inserted a character. cursorPos is the number of dial
		// characters that came before the old cursor.
		String dialPadNumber = this.digitsInput.getText().toString();
		digitsInput.setText(phoneFormatter == null ? dialPadNumber : phoneFormatter.format(dialPadNumber));
		if (isEnd) {
			// It was previously at the end of the digits
			digitsInput.setSelection(this.digitsInput.length());
		} else {
			// It was not previously at the end of the digits
			int nextCursorPosition = findIndexOfDigit(cursorPos + 1) + 1;
			// The new cursor goes right after dial character cursorPos+1, the one just typed.
			// Example: "1234" with the cursor after the 2 gives a count of 2. Typing 9 makes
			// "12934", the third dial character is at index 2, and the cursor goes to 3. Any
			// result beyond the text is capped at the text length.
			digitsInput.setSelection(nextCursorPosition > digitsInput.length() ? digitsInput.length() : nextCursorPosition);
		}
	}

	/**
	 * get the current cursor position
	 */
	private int getCursorPosition() {
		return digitsInput.getSelectionStart();
	}

	/**
	 * Get the digit position info before the current cursor position
	 */
	private DigitPosition getDigitPosition(int cursorPos) {
		// Counts the dial characters among the first cursorPos characters and returns that count
		// with the index of the last one. When there are none, both values are 0. Example: "1 23"
		// with cursorPos 3 gives a count of 2 at index 2.
		String dialPadNumber = this.digitsInput.getText().toString();
		String subNumber = dialPadNumber.substring(0, cursorPos);
		int len = subNumber.length();
		int digitCount = 0;
		int digitIdx = 0;

		for (int idx = 0; idx < len; ++idx) {
			if (isDialChar(subNumber.charAt(idx))) {
				++digitCount;
				digitIdx = idx;
			}
		}

		return new DigitPosition(digitCount, digitIdx);
	}

	/**
	 * Find the index of the n-th dial character, or the text length if there is none
	 */
	private int findIndexOfDigit(int digitNumber) {
		// The count starts at 1: digitNumber 1 gives the index of the first dial character. With
		// fewer dial characters, or with digitNumber 0 or less, the loop runs to the end and the
		// text length is returned, which callers cap after adding 1.
		String dialPadNumber = this.digitsInput.getText().toString();
		int len = dialPadNumber.length();
		int digitCount = 0;
		int idx = 0;
		for (; idx < len; ++idx) {
			if (isDialChar(dialPadNumber.charAt(idx))) {
				++digitCount;
				if (digitNumber == digitCount) {
					break;
				}
			}
		}
		return idx == len ? digitsInput.length() : idx;
	}
	/**
	 * Whether the char is a digit char
	 */
	private boolean isDialChar(char currChar) {
		// The same symbols as dialChars, except that Character.isDigit also accepts non-ASCII
		// digits.
		return  Character.isDigit(currChar)
				|| currChar == '*'
				|| currChar == '#'
				|| currChar == '+'
				|| currChar == ',';
	}

	/**
	 * The result of getDigitPosition: how many dial characters precede a cursor, and the index of
	 * the last of them.
	 */
	private class DigitPosition {
		public int digitCount;
		public int digitIndex;

		public DigitPosition(int digitCount, int digitIndex) {
			this.digitCount = digitCount;
			this.digitIndex = digitIndex;
		}
	}

	/**
	 * Reuses the single toast, replacing its text and duration. Below API 14 it is cancelled
	 * before being shown again.
	 */
	private void showToast(String message, int duration) {
		if (toast == null) {
			toast = Toast.makeText(activity, message, duration);
		} else {
			toast.setText(message);
			toast.setDuration(duration);
		}

		if(AndroidVersion.getSdkInt() < 14) {
			toast.cancel();
		}

		toast.show();
	}

	/**
	 * TYPE_CLASS_NUMBER and dialChars limit what the base NumberKeyListener inserts. onKeyDown
	 * returns true for every key, including ones it ignores.
	 */
	private class DialpadKeyListener extends NumberKeyListener {

		@Override
		public int getInputType() {
			return InputType.TYPE_CLASS_NUMBER;
		}

		@Override
		protected char[] getAcceptedChars() {
			return dialChars;
		}

		/**
		 * Handles call and enter, delete and back, and inserts every other key through the base
		 * listener followed by reformatting.
		 */
		@Override
		public boolean onKeyDown(View view, Editable digits, int keyCode, KeyEvent event) {
			String answer;
			Editable editable;
			switch (keyCode) {
				case KeyEvent.KEYCODE_CALL:
				case KeyEvent.KEYCODE_ENTER:
					FlurryEvents.logEventWithNamedParam("Show Keypad", "Entries", "Tap Call Icon in Tool Bar");
					// While a call is being started, further call presses do nothing. The flag is
					// set only when the agent accepts the call, and it is cleared by the runnable
					// 1000 ms later or by handleActivityResult for request 100.
					if (callPending) {
						break;
					}

					// The reset is scheduled on every unblocked press, even when the press ends up
					// not starting a call.
					view.postDelayed(new Runnable() {

						@Override
						public void run() {
							callPending = false;
						}
					}, 1000);

					// With an empty field, the first press only fills in and announces the last
					// called number; a second press dials it.
					if (digitsInput.length() == 0) {
						defaultNumber = RcmProviderHelper.getLastCallNumber(activity);
						digitsInput.setText(defaultNumber);
						digitsInput.setSelection(digitsInput.length());
						digitsInput.announceForAccessibility(PhoneNumberUtils2.spaceOutDigits(defaultNumber));
						break;
					}
					answer = digitsInput.getText().toString();

					if (SharedState.debugEnabled) {
						Logger3.verbose(LOG_TAG, "Start RO Agent: " + answer);
					}
					String tag = null;
					// The caller ID comes from the displayed tag when one is set, otherwise from
					// the provider.
					if (callerIdText != null && callerIdText.getTag() != null) {
						tag = callerIdText.getTag().toString();
					} else {
						tag = RcmProviderHelper.getCallerId(activity);
					}

					// An expired caller ID shows a dialog whose OK button refreshes the account
					// phone numbers, and no call is placed. callerIdEnabled chooses between the
					// message for several numbers and the one for a single number.
					if (RcmProviderHelper.isCallerIdExpired(activity, tag)) {
						AppAlertDialog.createKeyBlockingBuilder(activity)
						.setTitle(R.string.ringout_alert_title_invalid_callerID)
						.setMessage(callerIdEnabled ? R.string.ringout_alert_msg_invalid_callerID_multiple
								: R.string.ringout_alert_msg_invalid_callerID_one)
						.setIcon(R.drawable.symbol_exclamation)
						.setPositiveButton(R.string.contact_custom_label_ok_btn, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								AccountPhoneNumbers.refreshPhoneNumbers(activity);
							}
						}).show();
						break;
					}

					// A call-from value taken from an argument intent is passed to the agent
					// before each call for as long as the field holds it.
					if (!TextUtils.isEmpty(makeCallFrom)) {
						ringOutAgent.setCallFrom(makeCallFrom);
					}

					FlurryEvents.logPagingCall("Dial Pad");
					FlurryEvents.logNumberSymbols(answer);

					// The text is passed as shown, including any separators added by the
					// formatter.
					if (ringOutAgent.call(answer, null, tag)) {
						callPending = true;
					}
					break;

				// An empty field ignores delete.
				case KeyEvent.KEYCODE_DEL: {
					editable = digitsInput.getEditableText();
					if (editable.length() == 0) {
						break;
					}

					int cursorPos = getCursorPosition();
					// With the cursor at offset 0 there is nothing before it to delete, so the key
					// does nothing.
					if (cursorPos != 0) {
						deleteCharAt(editable, cursorPos);
					}

					break;
				}

				default: {
					// When the field has no focus, the typed character is announced, since the
					// field cannot speak it itself.
					boolean isEnd = false;

					if(!digitsInput.hasFocus()) {
						digitsInput.announceForAccessibility(event.getNumber() + "");
					}

					int cursorPos = getCursorPosition();
					isEnd = cursorPos == digitsInput.length();
					int digitPos = 0;

					if (!isEnd) {
						DigitPosition digitPosition = getDigitPosition(cursorPos);
						digitPos = digitPosition.digitCount;
					}
					// The dial-character count is captured before this insertion, because the
					// insertion shifts raw offsets. setTextAndCursor then reformats the text and
					// places the cursor after the new character.
					super.onKeyDown(view, digits, keyCode, event);
					setTextAndCursor(digitPos, isEnd);
					break;
				}

				// Back finishes the host activity.
				case KeyEvent.KEYCODE_BACK:
					activity.finish();
					break;
			}
			return true;
		}
	}

	/**
	 * Binds callerIdText from the given view, then turns the row's click on or off according to
	 * PermissionControl.
	 */
	private void setupCallerId(View contentView) {
		callerIdText = (TextView) contentView.findViewById(R.id.caller_id_content);
		if (PermissionControl.getInstance().isEditCallerIdSettingsEnabled(getContext())) {
			enableCallerIdClick();
		} else {
			disableCallerIdClick();
		}
	}

	private void enableCallerIdClick() {
		com.appdynamics.eumagent.runtime.g.a((RelativeLayout) rootView.findViewById(R.id.caller_id_layout), new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				// The permission is checked again at click time. If it has been turned off, the
				// row is disabled and the text refreshed instead of opening the dialog.
				if (!PermissionControl.getInstance().isEditCallerIdSettingsEnabled(getContext())) {
					disableCallerIdClick();
					updateCallerIdText();
				} else {
					final CallerIdDialog callerIdDialog = new CallerIdDialog(activity, true, callerIdText, "Keypad");
					// Forwards the dismissal to the dialog's own onDismiss.
					callerIdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							callerIdDialog.onDismiss(dialog);
						}
					});
					callerIdDialog.makeCancelable();
					callerIdDialog.show();
				}
			}
		});
		callerIdLayout.findViewById(R.id.caller_id_arrow_down).setVisibility(View.VISIBLE);
	}

	private void disableCallerIdClick() {
		// The row is made unclickable and its arrow hidden, so it no longer looks like a control.
		RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.caller_id_layout);
		com.appdynamics.eumagent.runtime.g.a((View) layout, (View.OnClickListener) null);
		layout.setClickable(false);
		callerIdLayout.findViewById(R.id.caller_id_arrow_down).setVisibility(View.GONE);
	}

	private void updateCallerIdText() {
		callerIdNumber = RcmProviderHelper.getCallerId(activity);
		// The tag always keeps the raw value. "anonymous" shows the blocked label, and any other
		// value is shown in local canonical form.
		if (TextUtils.equals(callerIdNumber, "anonymous")) {
			callerIdText.setTag(callerIdNumber);
			callerIdText.setText(getResources().getString(R.string.caller_id_blocked_text));
		} else {
			callerIdText.setTag(callerIdNumber);
			callerIdText.setText(PhoneParserProvider.formatLocalCanonical(callerIdNumber));
		}
	}

	private String getCallerIdTag() {

		// Returns the tag only when the text is non-empty, and null otherwise. An exception while
		// reading the tag is logged and also gives null.
		String screenCallerId = null;
		try {
			if (callerIdText != null && !TextUtils.isEmpty(callerIdText.getText())) {
				screenCallerId = callerIdText.getTag().toString();
			}

		} catch (Exception e) {
			Logger3.errorWithStack(LOG_TAG, "getScreenCallerID(): Error opening", e);
		}
		return screenCallerId;
	}

	/**
	 * Lets other code set the shared flag that onResume checks before refreshing the caller ID.
	 */
	public static void setSuppressRefresh(boolean refresh) {
		sSuppressRefresh = refresh;
	}

	private class CallerIdObserver extends ContentObserver {

		public CallerIdObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Visibility is recomputed with the same rule as setupViews on every change of the
			// observed data.
			callerIdEnabled = RcmProviderHelper.hasCallerIdNumbers(activity);
			if (callerIdEnabled && UserInfoUtils.isSpecialAccount(activity)) {
				callerIdLayout.setVisibility(View.VISIBLE);
			} else {
				callerIdLayout.setVisibility(View.GONE);
			}
			Logger3.error(LOG_TAG, "CallerIDObserver() the data changed. ");
			String screenCallerId = RcmProviderHelper.getCallerId(getContext());
			// The row is rebound and its text refreshed when the displayed tag has expired, or
			// when the provider's caller ID differs from the last one read. A null callerIdNumber
			// skips the difference test.
			boolean callerIdExpiredOrChanged = RcmProviderHelper.isCallerIdExpired(activity, getCallerIdTag()) ||
					(callerIdNumber != null && !callerIdNumber.equals(screenCallerId));
			if (callerIdExpiredOrChanged) {
				setupCallerId(rootView);
				updateCallerIdText();
			}
		}
	}

	@Override
	public void onOrientationChanged() {
		super.onOrientationChanged();
	}

	@Override
	public void onRestoreState(Bundle savedInstanceState) {
		super.onRestoreState(savedInstanceState);
		// Writes the field's current text to GeneralSettings, the copy that refreshDialer reads
		// back. The field must already exist.
		saveDialNumber();
	}

	private void saveDialNumber() {
		// Needs digitsInput to be set, so it works only after setupViews has run.
		String number = digitsInput.getText().toString();
		GeneralSettings.getInstance().setPhoneNumber(number);
	}

	private void clearDialNumber() {
		// Clears the saved copy and, if the field exists, the field itself. Focus is dropped first
		// unless TalkBack is on.
		GeneralSettings.getInstance().setPhoneNumber("");
		if (digitsInput != null) {
			final boolean talkBack = DeviceUtils.isTalkBackEnabled();
			if (!talkBack) {
				digitsInput.clearFocus();
			}
			//	"clear()" method clears text and calls "afterTextChanged" method
			digitsInput.getText().clear();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (hidden) {
			/**
			 *  User moves from current view/tab to one of others.
			 *  Drop the pending intent and save the entered number.
			 */
			argumentIntent = null;
			saveDialNumber();

		}
	}

	public void refreshDialer() {
		// The formatter depends on the default country code: "44" gives GermanPhoneFormatter, "1"
		// gives NanpPhoneFormatter, and any other code leaves the text unformatted.
		String countryCode = PhoneParserProvider.getDefaultCountryCode();

		if ("44".equals(countryCode)) {
			phoneFormatter = new GermanPhoneFormatter();
		} else if ("1".equals(countryCode)) {
			phoneFormatter = new NanpPhoneFormatter();
		} else {
			phoneFormatter = null;
		}

		// Acts only when the fragment is added and the field exists. Otherwise the argument intent
		// stays pending for a later call.
		if (isAdded() && digitsInput != null) {
			// An argument intent supplies the number and the call-from value and is then dropped,
			// so it is applied only once. Without one, the saved number is restored. Empty values
			// leave the field as it is.
			if (argumentIntent != null) {
				setDialNumber(argumentIntent.getStringExtra("PhoneNumber"));
				makeCallFrom = argumentIntent.getStringExtra("com.ixlevan.android.intent.extra.make_a_call_from");
				argumentIntent = null;
			} else {
				//  Restore number from general settings
				final String phoneNumber = GeneralSettings.getInstance().getPhoneNumber();
				setDialNumber(phoneNumber);
			}
		}
	}

	@Override
	public void handleNewIntent(Intent intent) {
		// Only stores the intent and asks for the cursor at the end; the number appears on the
		// next refreshDialer.
		argumentIntent = intent;
		if (argumentIntent != null) {
			moveCursorToEnd = true;
		}
	}

	@Override
	public void release() {
		super.release();

		// After the base release, the more indicator is updated, which applies only when the host
		// is IxleVanMain.
		updateMoreIndicator();
	}

	private void updateMoreIndicator() {
		// Used only when hosted by IxleVanMain. The indicator is hidden when
		// showInternalErrorIfNeeded returns null. Otherwise the icon and its spoken label show
		// whether new items exist.
		if (activity instanceof IxleVanMain) {
			dispatchToActivity(0);

			if (moreIndicator == null) {
				Logger3.verbose(LOG_TAG, "Try to update more indicator, but the title bar is null");
			} else if (((IxleVanMain) activity).showInternalErrorIfNeeded() == null) {
				moreIndicator.setVisibility(View.GONE);
			} else {
				// With new items, the icon changes and the spoken label adds the new-item text.
				// Otherwise the plain icon and label are used.
				if (activity != null && IxleVanMain.hasMoreIndicator()) {
					moreIndicator.setImageResource(R.drawable.ic_action_more_indicator);
					moreIndicator.setContentDescription(getString(R.string.accessibility_more) + ", " +
							getString(R.string.accessibility_new_item));
				} else {
					moreIndicator.setImageResource(R.drawable.ic_action_more);
					moreIndicator.setContentDescription(getString(R.string.accessibility_more));
				}
				moreIndicator.setVisibility(View.VISIBLE);
			}
		}
	}
}
