/*
 * Runs the compose screen for a new text message. The user picks recipients in an expandable
 * contact field backed by a fuzzy-search suggestion list, types up to 1000 characters, can attach
 * up to nine photos from a recent-photo strip or a picker activity, and then sends. Contact
 * lookups run on worker threads and post their results to contactHandler, which adds recipient
 * chips on the main thread. Every change to the recipient set re-runs updateGroupMode, and
 * sendMessage uses the resulting groupMode and mmsAllowed flags to choose one of three paths: a
 * group draft, one draft per recipient sent in the background, or a single draft handed to
 * TextMessages. The draft at draftUri is loaded in onCreate when the screen is opened from the
 * menu, and onDestroy saves it unless a send or a cancel has cleared saveDraftOnDestroy.
 */
package com.ixlevan.android.messages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.dialog.TipDialog;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.lorsatec.android.utils.AndroidVersion;
import com.lorsatec.android.utils.DialogHelper;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.contacts.ContactGroupHelper;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.Contact.ContactType;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.mms.AbstractMmsSwipeBaseActivity;
import com.ixlevan.android.mms.PhotoSelectAdapter;
import com.ixlevan.android.mms.SmoothScrollLinearLayoutManager;
import com.ixlevan.android.mms.imagepicker.ImagePickerActivity;
import com.ixlevan.android.mms.loader.ImageLoader;
import com.ixlevan.android.mms.loader.LocalImageLoader;
import com.ixlevan.android.mms.models.ImageItem;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.SpecialNumberCache;
import com.ixlevan.android.search.ContactSearchResolver;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.status.AccountPhoneNumbers;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.IntentUtils;
import com.ixlevan.android.utils.SyncStatus;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.HorizontalSpaceItemDecoration;
import com.ixlevan.android.utils.ui.widget.InputMethodImageView;
import com.ixlevan.android.utils.ui.widget.SMSEditText;
import com.ixlevan.phoneparser.PhoneParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The activity implements the callback interfaces of its own contact field, photo adapter and
 * header, so those widgets call straight back into the methods near the end of this class.
 */
public class CreateNewMessage extends AbstractMmsSwipeBaseActivity implements PhotoSelectAdapter.SelectionListener,
        ExpandableEditText.OnAfterShowAllItemsListener,
        ExpandableEditText.OnBeforeHideAllItemsListener, ExpandableEditText.OnClickNextListener,
        ExpandableEditText.OnContactEditClickListener, ExpandableEditText.OnDeleteContactListener,
        ExpandableEditText.OnDispatchKeyBackListener, HeaderViewBase.HeaderButtons {
    private static final String LOG_TAG = "[RC]CreateNewMessage";
    /**
     * Dialog ids for showDialog and onCreateDialog: the group-message tip dialog and the progress
     * dialog shown while a recipient list is being verified.
     */
    private static final int DIALOG_CREATE_GROUP_MESSAGE = 1;
    private static final int DIALOG_CONTACT_VERIFY_ID = 2;
    /**
     * Request code passed to requestPermissions and also checked in onActivityResult, so both
     * paths open the recent-photo strip once read storage is granted.
     */
    private static final int PERMISSIONS_REQUEST = 2018;
    /**
     * Values stored in keyboardState; adjustHeight, hideKeyboard and onContactEditClick update it,
     * and back handling, attach and finishDelayed read it.
     */
    private static final int KEYBOARD_STATE_HIDDEN = 0;
    private static final int KEYBOARD_STATE_SHOWN = 1;
    /**
     * Codes compared against ExpandableEditTextContact.phoneType; updateGroupMode can rewrite
     * PHONE_TYPE_OTHER into one of the two pager types.
     */
    private static final int PHONE_TYPE_DEPARTMENT_PAGER = 1;
    private static final int PHONE_TYPE_PERSONAL_PAGER = 2;
    private static final int PHONE_TYPE_OTHER = 3;
    /**
     * Filtered by the contact field's input text; its background query also posts the cursor to
     * contactHandler so the list's visibility follows the result.
     */
    private ContactSuggestAdapter suggestAdapter;
    private ListView suggestionList;
    private ExpandableEditText contactArea;
    private ImageButton sendButton;
    private SMSEditText messageEdit;
    private TextView charCounter;
    private HeaderViewBase headerView;
    private RelativeLayout fromInfoLayout;
    private TextView fromNumberInfo;
    private InputMethodManager inputMethodManager;
    private View inputLayout;
    private InputMethodImageView inputMethodImage;
    private Toast charLimitToast;
    /**
     * SMS sender numbers read once in onCreate; with more than one sender the from-number row is
     * shown so the user can switch.
     */
    private Collection<AccountPhoneNumbers.SenderEntry> accounts;
    private ChooseFromNumberDialog fromNumberPresenter;
    /**
     * Draft location used for loading, for saving on destroy and as the data URI of every
     * TextMessages intent started from sendMessage.
     */
    private Uri draftUri;
    private ViewGroup hintContainer;
    private ScrollView itemsScrollView;
    private View itemContainer;
    private View searchResult;
    private View paddingHead;
    /**
     * Starts true; a completed send, a one-recipient hand-off from trySendSms or cancelling the
     * verify dialog clears it so onDestroy does not save the draft.
     */
    private boolean saveDraftOnDestroy = true;
    private String createFrom = "Tap Send Text Button in Tool Bar";
    /**
     * fromMenu makes onCreate load the saved draft; fromMenu and fromScheme both stop the
     * list-verify result from moving focus to the message box and clearing it, and fromScheme also
     * turns on truncateMessage.
     */
    private boolean fromMenu = false;
    private boolean fromScheme = false;
    /**
     * Starts at 0 and changes only in onConfigurationChanged; it keys the stored keyboard height
     * and the photo thumbnail size.
     */
    private int orientation = 0;
    private ImageView attachPhotoButton;
    private LocalImageLoader photoLoader = new LocalImageLoader(25);
    private TextView badgeView;
    private View recentPhotoEmpty;
    private RecyclerView recentPhotoList;
    /**
     * File paths of the photos to attach; onActivityResult can replace the whole list with the
     * picker's result, while other paths clear it or copy into it.
     */
    private List<String> selectedPhotos = new ArrayList<>();
    /**
     * Scroll position of the recent-photo strip restored by loadRecentPhotos; closeRecentPhotos
     * records it only while positionSaved is true, and a savedPosition of -1 skips the restore.
     */
    private int savedPosition = 0;
    private int savedOffset = 0;
    private boolean positionSaved = false;
    private int keyboardState = KEYBOARD_STATE_HIDDEN;
    /**
     * True unless a loaded draft carried a from-number; saveDraft then keeps the shown sender even
     * if the user never picked one.
     */
    private boolean draftEmpty = true;
    private long lastSendTime = 0L;
    /**
     * Set at the end of onCreate so the first onResume runs its one-time setup and later resumes
     * only adjust the soft input mode.
     */
    private boolean firstResume = false;
    /**
     * Both flags are recomputed by updateGroupMode; mmsAllowed is forced false in group mode and
     * whenever an extension-number company contact is present.
     */
    private boolean groupMode = false;
    private boolean mmsAllowed = false;
    /**
     * Main-thread handler for delayed UI work; onDestroy clears its queue and nulls it.
     */
    private Handler hideKeyboardHandler = new Handler();

    /**
     * Built during activity construction on the main thread, so its messages run on the UI thread.
     * The what codes are 1 for a single exact lookup (VerifyContactRunnable), 2 for a suggestion
     * cursor (ContactSuggestAdapter) and 3 for a verified list (VerifyContactListRunnable).
     * onDestroy nulls the field, so posters copy it to a local and check for null first.
     */
    protected Handler contactHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    ContactLookupResult res = (ContactLookupResult) msg.obj;
                    ExpandableEditTextContact contact;
                    // An exact-search hit becomes a contact through contactFromCursor, which also
                    // closes the cursor.
                    if (res.cursor != null && res.cursor.moveToFirst()) {
                        contact = contactFromCursor(res.cursor);
                    }
                    else {
                        // contactFromCursor is not called on this branch, so an empty cursor has
                        // to be closed here.
                        if (res.cursor != null) {
                            res.cursor.close();
                        }
                        String destToAdd = res.number;
                        // When isFailureCode reports true, the chip is labelled with the local
                        // canonical form and flagged true; otherwise the raw text is used as both
                        // name and number with the flag false.
                        if (MessageValidator.isFailureCode(
                                MessageValidator.getValidationResult(CreateNewMessage.this, destToAdd, false))) {
                            contact =
                                    new ExpandableEditTextContact(CreateNewMessage.this, PhoneParserProvider
                                            .formatLocalCanonical(destToAdd), destToAdd, true);
                        }
                        else {
                            contact = new ExpandableEditTextContact(CreateNewMessage.this, destToAdd, destToAdd,
                                    false);
                        }
                    }

                    // Goes through addContact so the extension and federation check and
                    // updateGroupMode run for this chip.
                    addContact(contact);
                    break;
                }
                case 2: {
                    Cursor suggestCursor = (Cursor) msg.obj;
                    // The suggestion overlay appears only for an open, non-empty cursor;
                    // changeCursor hands the cursor to the adapter, and any other result hides the
                    // overlay.
                    if (suggestCursor != null && !suggestCursor.isClosed() && suggestCursor.getCount() > 0) {
                        showSuggestions(true);
                        suggestAdapter.changeCursor(suggestCursor);
                        break;
                    }
                    showSuggestions(false);
                    break;
                }
                case 3:
                    try {
                        // Closes the progress dialog shown before list verification started; the
                        // call throws when no such dialog is showing, so the failure is only
                        // logged.
                        dismissDialog(DIALOG_CONTACT_VERIFY_ID);
                    }
                    catch (Throwable e) {
                        Logger3.info(LOG_TAG, "onDismiss waiting dialog error occured " + e.toString());
                    }
                    ArrayList<ExpandableEditTextContact> contactsToAdd =
                            (ArrayList<ExpandableEditTextContact>) msg.obj;
                    // Chips are added with updateTitle false so that group mode is recomputed once
                    // after the whole list instead of once per contact.
                    for (ExpandableEditTextContact contactToAdd : contactsToAdd) {
                        addContactToArea(contactToAdd, false);
                    }
                    updateGroupMode();
                    // For a plain launch with preset numbers, focus moves to the message box,
                    // ready for typing.
                    if (!fromMenu && !fromScheme) {
                        messageEdit.requestFocus();
                        messageEdit.setText("");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns false so the edit text still gets the touch; the strip is closed 100 ms later, and
     * visibility is checked again in case it was already closed.
     */
    private View.OnTouchListener mOnEditTextTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            boolean visible = isRecentPhotoVisible();
            Logger3.error(LOG_TAG, "mOnEditTextTouchListener isRecentPhotoVisible:" + visible);
            if (visible) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isRecentPhotoVisible()) {
                            closeRecentPhotos(false, true);
                        }
                    }
                }, 100L);
            }
            return false;
        }
    };

    /**
     * Also closes the strip on click, covering clicks that arrive without a touch reaching the
     * listener above.
     */
    private View.OnClickListener mOnEditTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean visible = isRecentPhotoVisible();
            Logger3.error(LOG_TAG, "mOnEditTextClickListener isRecentPhotoVisible:" + visible);
            if (visible) {
                closeRecentPhotos(false, true);
            }
        }
    };

    /**
     * Registered while the strip is open; each change in the image source reloads the strip,
     * unless the activity is finishing.
     */
    private ImageLoader.ChangeListener photoLoadListener = new ImageLoader.ChangeListener() {
        @Override
        public void onChanged() {
            if (isRecentPhotoVisible() && !isFinishing()) {
                loadRecentPhotos();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DeviceUtils.isTalkBackEnabled()) {
            showGeneralErrorIfNeeded();
        }
        setContentView(R.layout.create_new_message);
        saveDraftOnDestroy = true;

        enableEdgeTracking();

        // Hides the send button until canSend agrees; the text watchers, photo selection and
        // contact deletion re-evaluate it.
        int paddingRadius = getResources().getDimensionPixelSize(R.dimen.text_message_input_padding) * 2;
        int inputHeight = getResources().getDimensionPixelSize(R.dimen.footbar_height);
        searchResult = findViewById(R.id.searchResult);
        paddingHead = findViewById(R.id.paddingHead);
        sendButton = (ImageButton) findViewById(R.id.send_sms_btn);
        sendButton.setEnabled(false);
        messageEdit = (SMSEditText) findViewById(R.id.message_edittext);
        charCounter = (TextView) findViewById(R.id.char_counter_text_view);
        fromInfoLayout = (RelativeLayout) findViewById(R.id.from_info_layout);
        fromNumberInfo = (TextView) findViewById(R.id.from_number_info);
        inputMethodImage = (InputMethodImageView) findViewById(R.id.transparent);
        accounts = AccountPhoneNumbers.getInstance().getSmsSenders(this);
        // The chooser is built over fromNumberInfo; sendMessage and saveDraft both read the chosen
        // sender back from that view's tag.
        fromNumberPresenter =
                new ChooseFromNumberDialog(this, fromNumberInfo, false);
        fromNumberPresenter.enableCancelOnTouchOutside();
        com.appdynamics.eumagent.runtime.g.a(fromInfoLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromNumberPresenter.show();
            }
        });
        attachPhotoButton = (ImageView) findViewById(R.id.iv_attach_photo);
        initAttachButton();
        badgeView = (TextView) findViewById(R.id.tv_badge);
        badgeView.setVisibility(View.GONE);
        hintContainer = (ViewGroup) findViewById(R.id.hint_container);
        charLimitToast = Toast.makeText(CreateNewMessage.this, R.string.toast_of_more_char, Toast.LENGTH_SHORT);
        // With at least one sender, the tag and text start at the default text number; the row is
        // made visible only when there is a real choice, meaning more than one sender.
        if (accounts.isEmpty() == false) {
            if (accounts.size() > 1) {
                fromInfoLayout.setVisibility(View.VISIBLE);
            }
            String accountNumber = RcmProviderHelper.getDefaultTextDid(this);
            fromNumberInfo.setTag(accountNumber);
            fromNumberInfo.setText(PhoneParserProvider.formatLocalCanonical(accountNumber));
        }

        suggestionList = (ListView) findViewById(R.id.lv_sms);
        contactArea = (ExpandableEditText) findViewById(R.id.edit_contact_area);
        contactArea.setOnClickNextListener(this);
        contactArea.setOnDeleteContactListener(this);
        contactArea.setOnContactEditClickListener(this);
        contactArea.setOnDispatchKeyBackListener(this);
        contactArea.setEditTextImeOptionsNext();
        contactArea.setOnAfterShowAllItemsListener(this);
        // Caps the chips at 50, the same limit loadDraft applies when it reads a multi-recipient
        // draft.
        contactArea.setMaxRecipientsCount(50);

        // With TalkBack on, the input is shown 800 ms later and a focus event is sent so the
        // screen reader lands on the recipient field; the destroyed check covers an activity
        // closed in the meantime.
        if (DeviceUtils.isTalkBackEnabled()) {
            contactArea.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (contactArea != null && false == isDestroyed()) {
                        contactArea.showInput();
                        contactArea.getInputView().sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
            }, 800);
        }
        else {
            contactArea.showInput();
        }
        suggestAdapter = new ContactSuggestAdapter(this);
        suggestionList.setAdapter(suggestAdapter);
        AndroidVersion.setupListView(suggestionList, LOG_TAG);

        headerView = (HeaderViewBase)findViewById(R.id.create_new_message_top);
        headerView.setButtonsClickCallback(this);
        headerView.setTitleLayoutOnClickListener(null);
        inputLayout = findViewById(R.id.text_message_input_layout);
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        setupListeners();
        draftUri = MessageDraftUtils.getInstance().getNewMsgDraftUri(this);

        Intent intent = getIntent();
        processIntent(intent);

        String fromNumber = intent.getStringExtra("com.ixlevan.android.intent.extra.MESSAGES_FROM_NUMBER");
        int mode = intent.getIntExtra("com.ixlevan.android.intent.extra.MESSAGES_MODE", 0);

        // Mode 2 opens the sender chooser right away. Otherwise a from-number extra that is a
        // valid SMS sender replaces the default and is marked as chosen, so saveDraft keeps it.
        if (mode == 2) {
            fromInfoLayout.performClick();
        } else if (!TextUtils.isEmpty(fromNumber) && AccountPhoneNumbers.getInstance().isSmsSender(this, fromNumber)) {
            fromNumberInfo.setTag(fromNumber);
            fromNumberInfo.setText(PhoneParserProvider.formatLocalCanonical(fromNumber));
            fromNumberPresenter.setNumberChosen(true);
        }

        // The draft is read only for menu launches, and its result decides whether saveDraft must
        // keep the displayed sender.
        if (fromMenu) {
            draftEmpty = loadDraft(this, draftUri, contactArea, messageEdit, fromNumberInfo);
        }
        showSuggestions(false);
        itemsScrollView = (ScrollView) findViewById(R.id.itemsScrollView);
        itemContainer = findViewById(R.id.itemContiner);

        // Set last so the first onResume sees a fully built screen.
        firstResume = true;
        initRecentPhotos();
        setupFab();
    }

    /**
     * Sets up a horizontal strip whose adapter allows up to 9 selections, matching the picker's
     * maximum in onFabClick; the activity is both the context and the SelectionListener.
     */
    private void initRecentPhotos() {
        recentPhotoEmpty = findViewById(R.id.recent_photo_empty);
        recentPhotoList = (RecyclerView) findViewById(R.id.recent_photo_recycler_view);
        HorizontalSpaceItemDecoration spaceDecoration = new HorizontalSpaceItemDecoration(
                getResources().getDimensionPixelOffset(R.dimen.recent_item_padding));
        recentPhotoList.addItemDecoration(spaceDecoration);
        PhotoSelectAdapter adapter = new PhotoSelectAdapter(this, this);
        adapter.setSelectionLimit(9);
        SmoothScrollLinearLayoutManager recyclerLayoutManager = new SmoothScrollLinearLayoutManager(this);
        recyclerLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recentPhotoList.setLayoutManager(recyclerLayoutManager);
        recentPhotoList.setAdapter(adapter);
    }

    /**
     * The attach button is shown only when local SMS is enabled and MMS is enabled for the current
     * mailbox; the message box's start margin changes so it sits next to the button or against the
     * side padding.
     */
    private void initAttachButton() {
        ViewGroup.MarginLayoutParams messageLayoutParams =
                (ViewGroup.MarginLayoutParams) messageEdit.getLayoutParams();
        if (PermissionControl.getInstance().isLocalSmsEnabled(this)
                && RcmProviderHelper.isMmsEnabled(this,
                                                  UserSettings.getInstanceFor(this).getCurrentMailboxId())) {
            attachPhotoButton.setVisibility(View.VISIBLE);
            messageLayoutParams.setMarginStart(0);
        } else {
            attachPhotoButton.setVisibility(View.GONE);
            messageLayoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.default_padding_to_side));
        }
    }

    /**
     * The floating button starts hidden without animation; loadRecentPhotos and onSelectionChanged
     * show it only while the strip is open with nothing selected.
     */
    private void setupFab() {
        int defStyle = R.layout.common_fab_speed_dial_view;
        replaceFabIcon(defStyle, getResources().getDrawable(R.drawable.ico_photo_library));
        animateFabHide(false);
        setFabDescription(getString(R.string.accessibility_photo_library));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The counter update waits 100 ms because getLineCount depends on the message box having
        // been laid out.
        if (firstResume) {
            firstResume = false;
            hideKeyboardHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    updateCharCounter();
                }
            }, 100);

            // Leaves recipient edit mode when chips exist but the message is empty, so focus can
            // go to the text; otherwise the contact input's keyboard is dismissed.
            if (TextUtils.isEmpty(messageEdit.getText()) && contactArea.isContactListEmpty() == false) {
                contactArea.exitEditMode();
            }
            else {
                contactArea.dismissInput();
            }
        } else if (recentPhotoList != null && recentPhotoList.getVisibility() == View.VISIBLE) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Does nothing without extras. Otherwise it reads the launch source, recipients, body text and
     * photos, and recipients are verified on a worker thread behind the progress dialog.
     */
    private void processIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            createFrom = intent.getStringExtra("com.ixlevan.android.intent.extra.create_new_message_from");
            fromMenu = intent.getBooleanExtra(
                    "com.ixlevan.android.intent.extra.EXTRA_CREATE_NEW_MESSAGE_FROM_MENU", false);
            fromScheme = intent.getBooleanExtra(
                    "com.ixlevan.android.intent.extra.EXTRA_CREATE_NEW_MESSAGE_FROM_SCHEME", false);
            String numbers = intent.getStringExtra("com.ixlevan.android.intent.extra.MESSAGES_TO_NUMBER");
            String names = intent.getStringExtra("com.ixlevan.android.intent.extra.MESSAGES_TO_NAME");

            if (!TextUtils.isEmpty(numbers)) {
                // The name goes only to the first number; the rest stay null and get names from
                // lookup. For example, "111;222" with name "A" gives names ["A", null]. A value of
                // ";" splits into an empty array, so no dialog or thread starts.
                String[] numberList = numbers.split(";");
                String[] nameList = new String[numberList.length];
                if (!TextUtils.isEmpty(names)) {
                    nameList[0] = names;
                }
                if (numberList.length > 0) {
                    showDialog(DIALOG_CONTACT_VERIFY_ID);
                    new Thread(new VerifyContactListRunnable(numberList, nameList, true), "VerifyContactList")
                            .start();
                }
            }

            // Scheme launches are cut to 1000 characters before the text is placed, and the cursor
            // goes to the end of it.
            String text = truncateMessage(intent.getStringExtra("com.ixlevan.android.intent.extra.SEND_CONTENT"));
            if (!TextUtils.isEmpty(text)) {
                messageEdit.setText(text);
                messageEdit.setSelection(text.length());
            }

            List<String> photoList =
                    intent.getStringArrayListExtra("com.ixlevan.android.intent.extra.sms_photo_list");
            // Photos passed in are added to the current selection, and the badge, send description
            // and enabled state are refreshed to match.
            if (photoList != null && photoList.size() > 0) {
                selectedPhotos.addAll(photoList);
                MessageUtils.setBadgeCount(selectedPhotos.size(), badgeView);
                MessageUtils.setSendDescription(sendButton, selectedPhotos.size());
                sendButton.setEnabled(canSend());
            }
        }
    }

    /**
     * Trims only scheme-launched text longer than 1000 characters, showing a toast, and returns
     * the first 1000. Other input, including null, is returned unchanged.
     */
    private String truncateMessage(String origin) {
        if (fromScheme) {
            if (!TextUtils.isEmpty(origin) && origin.length() > 1000) {//text message max characters is 1000.
                Toast.makeText(this, R.string.sms_truncate_message, Toast.LENGTH_LONG).show();
                return origin.substring(0, 1000);
            }
        }
        return origin;
    }

    @SuppressWarnings("deprecation")
    private DisplayMetrics getDisplayMetrics() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    /**
     * Reads the Build manufacturer and model through reflection and returns true only when the
     * manufacturer equals the fixed string ignoring case and the model contains the fixed code
     * ignoring case. An empty field or any exception gives false.
     */
    private boolean isSamsungN900() {
        try {
            Class< ? > buildClass = Class.forName("android.os.Build");
            Field field = null;
            String manufacturer = null;
            String model = null;
            if (buildClass != null) {
                field = buildClass.getField("MANUFACTURER");
                if (field != null) {
                    manufacturer = (String) field.get(null);
                }
                field = buildClass.getField("MODEL");
                if (field != null) {
                    model = (String) field.get(null);
                }
            }

            if (TextUtils.isEmpty(manufacturer) || TextUtils.isEmpty(model)) {
                return false;
            }

            if (0 == manufacturer.compareToIgnoreCase("Samsung")
                    && model.toLowerCase().contains("SM-N900".toLowerCase())) {
                return true;
            }
        } catch (Exception e) {
            Logger3.error(LOG_TAG, " get deveice information error: " + e.toString());
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            // Back is consumed on key-down and routed to onBackPressed, so its own priority order
            // applies.
            case KeyEvent.KEYCODE_BACK: {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    onBackPressed();
                    return true;
                }
                break;
            }
            // Enter is consumed only when handleEnterKey acts, which needs the contact input to
            // have focus; otherwise it reaches the focused view.
            case KeyEvent.KEYCODE_ENTER: {
                if (event.getAction() == KeyEvent.ACTION_DOWN && handleEnterKey()) {
                    return true;
                }
                break;
            }
            default: {
                break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * The counter appears only once the message wraps past one line, showing the current length,
     * with a spoken out-of-1000 description.
     */
    private void updateCharCounter() {
        if (messageEdit.getLineCount() > 1) {
            charCounter.setVisibility(View.VISIBLE);
            charCounter.setText(getString(R.string.count_of_character, messageEdit.getText().length()));
            charCounter.setContentDescription(getString(R.string.accessibility_of_1000, messageEdit.getText().length()));
        } else {
            charCounter.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back undoes one layer at a time: the photo strip first, then a non-empty suggestion
        // list, then the keyboard, and only then the screen closes with the hardware-back dismiss
        // method recorded.
        if (isRecentPhotoVisible()) {
            closeRecentPhotos(false, true);
        } else {
            if (suggestionList.getVisibility() == View.VISIBLE && suggestionList.getCount() > 0) {
                showSuggestions(false);
                contactArea.dismissInput();
            } else if (keyboardState == KEYBOARD_STATE_SHOWN) {
                hideKeyboard();
            } else {
                registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
                finishDelayed();
            }
        }
    }

    @Override
    public void onRightButtonClick() {
        //  No Op
    }

    @Override
    public void onRightSecondButtonClick() {
        //  No Op
    }

    @Override
    public void onLeftSecondButtonClick() {
        //  No Op
    }

    @Override
    public void onTitleClick() {
        //  No Op
    }

    /**
     * The header's back button skips the layered handling and always leaves, recording BACK.
     */
    @Override
    public void onBackButtonClick() {
        registerListener(GoBackTracker.DismissMethod.BACK);
        finishDelayed();
    }

    /**
     * Hides the keyboard once a vertical drag passes the paging touch slop measured from the last
     * ACTION_DOWN. With a slop of 16 px and a down at y=100, a move to y=120 (20 px) hides it. It
     * returns false so the list still scrolls.
     */
    class ScrollDismissTouchListener implements View.OnTouchListener {
        private int touchSlop;
        private float startY = 0;

        public ScrollDismissTouchListener(Context context) {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_DOWN:
                    startY = motionEvent.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(startY - motionEvent.getY()) > touchSlop) {
                        hideKeyboard();
                    }
                    break;
            }

            return false;
        }
    }

    private void setupListeners() {
        com.appdynamics.eumagent.runtime.g.a(sendButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(false);
            }
        });

        contactArea.setAddButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selector runs with request code 0, and onActivityResult turns its returned
                // extras into a chip.
                Intent selectIntent = new Intent("com.ixlevan.android.intent.action.LIST_ALL_CONTACTS");
                selectIntent.setClass(CreateNewMessage.this, ContactSelectorActivity.class);
                selectIntent.putExtra("com.ixlevan.android.intent.extra.CONTACT_SELECTOR_TYPE", 1);

                startActivityForResult(selectIntent, 0);
            }
        });

        // before keeps the sequence given to beforeTextChanged, and afterTextChanged uses its
        // length to enforce the 1000-character limit.
        messageEdit.addTextChangedListener(new TextWatcher() {

            private CharSequence before;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                before = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCharCounter();

                selectionStart = messageEdit.getSelectionStart();
                selectionEnd = messageEdit.getSelectionEnd();
                // Over the limit, the character before the cursor (plus any selected range) is
                // removed and the text is rewritten with the cursor restored. With the cursor at
                // 1001, the range [1000,1001) is deleted.
                if (before.length() > 1000) {
                    s.delete(selectionStart - 1, selectionEnd);
                    int next = selectionStart;
                    messageEdit.setText(s);
                    messageEdit.setSelection(next);
                    // The limit toast shows only if the edit text has not shown one itself; below
                    // API 14 the toast is cancelled first so a repeated show appears again.
                    if (!messageEdit.isToastShown()) {
                        if (AndroidVersion.getSdkVersion() < 14) {
                            charLimitToast.cancel();
                        }
                        charLimitToast.show();
                    }
                    messageEdit.setIsShowToast(false);
                }

                sendButton.setEnabled(canSend());
            }

        });

        messageEdit.setOnTouchListener(mOnEditTextTouchListener);
        contactArea.getInputView().setOnTouchListener(mOnEditTextTouchListener);
        com.appdynamics.eumagent.runtime.g.a(messageEdit, mOnEditTextClickListener);
        contactArea.setTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Each edit refilters suggestions from the input text and resets the list to its first
            // row; send is re-checked because typed text alone does not count as a recipient.
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null) {
                    suggestAdapter.getFilter().filter(editable);
                    suggestAdapter.notifyDataSetChanged();
                    if (suggestAdapter.getCount() > 0) {
                        suggestionList.setSelection(0);
                    }
                }

                sendButton.setEnabled(canSend());
            }
        });

        contactArea.setFocusChangedListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus closes the strip and refilters any pending text. Losing focus with
                // text left starts an exact lookup on a worker thread, and its result comes back
                // as message 1 and becomes a chip.
                if (hasFocus && isRecentPhotoVisible()) {
                    closeRecentPhotos(false, true);
                }
                if (hasFocus && !TextUtils.isEmpty(contactArea.getInputText())) {
                    suggestAdapter.getFilter().filter(contactArea.getInputText());
                    suggestAdapter.notifyDataSetChanged();
                }
                if (hasFocus == false && TextUtils.isEmpty(contactArea.getInputText()) == false) {
                    FlurryEvents.logEventWithNamedParam("Add Text Message Recipients", "Methods",
                            "Add by Input Recipient Directly");
                    new Thread(new VerifyContactRunnable(contactArea.getInputText()), "VerifyContact").start();
                }
            }

        });

        suggestionList.setOnTouchListener(new ScrollDismissTouchListener(this));
        inputMethodImage.setOnInputMethodUIChangeListener(new InputMethodImageView.InputMethodUIChangeListener() {

            @Override
            public int adjustHeight(int newHeight) {
                // The keyboard counts as hidden when the visible frame reaches the bottom of the
                // display, and the gap is returned as its height. With a 1920 px display and a
                // frame bottom of 1100, the state becomes shown and 820 is returned.
                DisplayMetrics metrics = getDisplayMetrics();

                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

                if (rect.bottom == metrics.heightPixels) {
                    keyboardState = KEYBOARD_STATE_HIDDEN;
                    contactArea.setKeyboardVisible(false);
                } else {
                    keyboardState = KEYBOARD_STATE_SHOWN;
                    contactArea.setKeyboardVisible(true);
                }
                return metrics.heightPixels - rect.bottom;
            }

            @Override
            public void onInputMethodChanged(boolean showInputMethod, int inputMethodHeight) {
                // Stores the keyboard height per orientation so an empty photo strip can later
                // take the same height.
                if (showInputMethod) {
                    InputMethodImageView.setInputMethodHeight(orientation, inputMethodHeight);
                }
            }
        });

        com.appdynamics.eumagent.runtime.g.a(attachPhotoButton, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Leaves recipient editing first. If the keyboard is up, it is hidden and the
                // picker opens 200 ms later, after the keyboard has gone; otherwise the strip
                // opens only when it is not already visible.
                if (contactArea.isInputFocused()) {
                    contactArea.exitEditMode();
                }
                if (keyboardState == KEYBOARD_STATE_SHOWN) {
                    hideKeyboard();
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openPhotoPicker();
                        }
                    }, 200);
                } else {
                    if (!isRecentPhotoVisible()) {
                        openPhotoPicker();
                    }
                }
            }
        });

        com.appdynamics.eumagent.runtime.g.a(suggestionList, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
                // getItem positions the adapter's cursor on the tapped row, and contactFromCursor
                // reads that row through the wrapper.
                if (suggestionList.getFirstVisiblePosition() > 0) {
                    suggestionList.setSelection(0);
                }
                showSuggestions(false);
                Cursor item = (Cursor) suggestAdapter.getItem(position);
                // The adapter still owns this cursor, so the wrapper keeps it open.
                ExpandableEditTextContact contact = contactFromCursor(new CursorWrapper(item) {
                    @Override
                    public void close() {
                    }
                });
                addContact(contact);
                FlurryEvents.logEventWithNamedParam("Add Text Message Recipients", "Methods",
                        "Add from Suggest List");
                // With the keyboard tracked as hidden, the soft input is toggled, bringing it back
                // for the next recipient.
                if (keyboardState == KEYBOARD_STATE_HIDDEN && null != inputMethodManager) {
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
    }

    /**
     * Hands the message to an external SMS app addressed to the cached special number. It returns
     * false with a log when no number is cached, and false with an error dialog when no app can
     * handle the intent; it returns true once the activity is started.
     */
    private boolean trySendSms(String msg) {
        String fakeSn = SpecialNumberCache.getSmsSpecialNumber();
        if (StringUtils.isEmpty(fakeSn)) {
            Logger3.error(LOG_TAG, "sms number is empty");
            return false;
        }
        Intent sendIntent = MessageUtils.createSmsIntent(this, fakeSn, msg);
        if (sendIntent == null || !IntentUtils.isIntentAvailable(this, sendIntent)) {
            MessageValidator.createErrorDialog(
                    this, getString(R.string.send_sms_e911_error_message_title),
                    getString(R.string.send_sms_to_special_number_message, fakeSn, fakeSn), contactArea).show();
            return false;
        } else {
            this.startActivity(sendIntent);
            return true;
        }
    }

    /**
     * useSavedPhotos is true only when called from the picker result, which replaced
     * selectedPhotos; each early return clears them in that case so the picker's choice does not
     * stay behind.
     */
    private void sendMessage(boolean useSavedPhotos) {
        // Passing true also commits any text still in the recipient input as a chip before the
        // checks run.
        ArrayList<ExpandableEditTextContact> recipients = getRecipients(true);
        if (recipients == null || recipients.size() == 0) {
            Logger3.warn(LOG_TAG, "Sending message when recipients is empty");
            clearPhotosIf(useSavedPhotos);
            return;
        }
        for (ExpandableEditTextContact contact : recipients) {
            // Any federated recipient blocks the whole send with an error dialog.
            if (contact.isFederated) {
                MessageValidator
                        .createErrorDialog(
                                this,
                                getString(R.string.send_message_error_title),
                                getString(R.string.send_msg_to_federated_extension_error_msg),
                                        contactArea).show();
                clearPhotosIf(useSavedPhotos);
                return;
            }
        }

        String messageText = messageEdit.getText().toString();
        // When findRingOutContact finds a contact, the text goes out through trySendSms and this
        // method returns. A lone recipient finishes the screen without saving a draft; with
        // several, that contact's chip is removed and the rest are left for a further send.
        ExpandableEditTextContact contact = MessageValidator.findRingOutContact(recipients);
        if (contact != null) {
            if (trySendSms(messageText)) {
                if (recipients.size() == 1) {
                    saveDraftOnDestroy = false;
                    finish();
                } else {
                    contactArea.removeContact(contact);
                    updateGroupMode();
                    contactArea.refreshItems();
                }
            }
            clearPhotosIf(useSavedPhotos);
            return;
        }

        // Captured before removeOwnNumber can shrink the list; it later picks the batch path when
        // more than one recipient remains.
        int origRecipients = recipients.size();

        boolean hasPhotos = hasPhotos();
        if (!MessageValidator.validateRecipients(this, recipients, contactArea, hasPhotos)) {
            clearPhotosIf(useSavedPhotos);
            return;
        } else {
            sendButton.announceForAccessibility(getText(R.string.accessibility_sending));
        }

        boolean ringOutContactPresent = false;
        // Photos with MMS not allowed fail here. The analytics reason depends on whether the chips
        // include an extension-number company contact, and the dialog wording on groupMode.
        if (selectedPhotos.size() > 0 && mmsAllowed == false) {
            Iterator<ExpandableEditTextContact> iter = contactArea.getContacts().iterator();
            while (iter.hasNext()) {
                ExpandableEditTextContact extContact = iter.next();
                if (extContact.contactType == ContactType.CLOUD_COMPANY) {
                    PhoneParser parser = PhoneParserProvider.createParser(extContact.number);
                    if (parser.isRCExtension()) {
                        ringOutContactPresent = true;
                        break;
                    }
                }
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("Result", "Fail");
            if (ringOutContactPresent) {
                params.put("Reason", "Unsupport Extension");
            } else {
                params.put("Reason", "Invalid Number");
            }
            FlurryEvents.logEventWithProperties("Send MMS Message", params);

            MessageValidator.createErrorDialog(CreateNewMessage.this, getString(R.string.no_receiver_title),
                    groupMode ? getString(R.string.mms_for_group_not_supported)
                            : getString(R.string.no_receiver_message), contactArea).show();

            clearPhotosIf(useSavedPhotos);
            return;
        }

        // Text is required only when no photo is attached.
        if (!hasPhotos) {
            if (MessageValidator.checkEmptyContent(this, messageText)) {
                clearPhotosIf(useSavedPhotos);
                return;
            }
        }

        // An empty string is sent when no sender tag was set.
        String fromNumber = "";
        if (fromNumberInfo != null && fromNumberInfo.getTag() != null) {
            fromNumber = fromNumberInfo.getTag().toString();
        }

        // In group mode the user's own PIN number is dropped. If one recipient is left and it is
        // not a department pager, the send falls back to the non-group path. For example, [own
        // PIN, personal pager] leaves one personal pager and turns group mode off.
        if (groupMode && removeOwnNumber(recipients)) {
            if (recipients.size() <= 1
                    && recipients.get(0).phoneType != PHONE_TYPE_DEPARTMENT_PAGER) {
                groupMode = false;
            }
            origRecipients = recipients.size();
        }
        if (groupMode) {
            // Send group message.
            String forwardIds = ContactGroupHelper.joinSortedIds(getContactIds(recipients));
            MessageDraftUtils.getInstance().saveDraftsForGroup(this, draftUri, messageText, recipients,
                    fromNumber, 0L, forwardIds);
            Intent intent = new Intent(this, TextMessages.class);
            intent.setData(draftUri);
            intent.putExtra("com.ixlevan.android.intent.extra.TextMessaes_from", 14);
            intent.putExtra("com.ixlevan.android.intent.extra.create_new_message_from", createFrom);
            intent.putExtra("com.ixlevan.android.messages.is_from_create_new_message", true);

            logSendStats(recipients, messageText, true);

            startActivity(intent);
        } else {
            if (selectedPhotos != null && selectedPhotos.size() > 0) {
                FlurryEvents.logEventWithNamedParam("Attach Image Count", "Count",
                        String.valueOf(selectedPhotos.size()));
            }
            // Each recipient gets its own draft, the main tab switches to Messages, and after one
            // second each draft is queued with SyncStatus as a MessageSendRunnable holding its
            // conversation id and attachment path.
            if (origRecipients > 1) {
                final HashMap<Uri, MessageDraftUtils.ConversationRef> drafts =
                        MessageDraftUtils.getInstance().saveDraftsBatch(this,
                        draftUri, messageText, recipients, fromNumber, selectedPhotos);
                Intent tabbarIntent =
                        new Intent("com.ixlevan.android.intent.action.CURRENT_TAB_CHANGED");
                tabbarIntent.putExtra("TAB_TAG", IxleVanMain.MenuTab.Messages.toString());
                sendBroadcast(new Intent(tabbarIntent));

                logSendStats(recipients, messageText, false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (Map.Entry<Uri, MessageDraftUtils.ConversationRef> entry : drafts.entrySet()) {
                            MessageDraftUtils.ConversationRef conversationRef = entry.getValue();
                            SyncStatus.execute(new MessageSendRunnable(entry.getKey(),
                                    Long.valueOf(conversationRef.conversationId), conversationRef.attachPath));
                        }
                    }
                }, 1000);
            } else {
                // The single-recipient draft stores the first photo path only when the text is
                // empty; the full photo list still travels to TextMessages in the intent.
                MessageDraftUtils.getInstance().saveDrafts(this, draftUri, messageText, recipients, fromNumber,
                                                           TextUtils.isEmpty(messageText) ? selectedPhotos.get(
                                                                   0) : "");
                Intent intent = new Intent(this, TextMessages.class);
                intent.setData(draftUri);
                intent.putStringArrayListExtra("com.ixlevan.android.intent.extra.sms_photo_list",
                        (ArrayList) selectedPhotos);
                intent.putExtra("com.ixlevan.android.intent.extra.TextMessaes_from", 14);
                intent.putExtra("com.ixlevan.android.intent.extra.create_new_message_from", createFrom);
                intent.putExtra("com.ixlevan.android.messages.is_from_create_new_message", true);
                startActivity(intent);
            }
        }
        if (hasPhotos) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("Result", "Success");
            params.put("Reason", "Success");
            FlurryEvents.logEventWithProperties("Send MMS Message", params);
        }
        // The send succeeded, so the draft is not saved on destroy, the dismiss is marked IGNORE
        // and the screen closes after the keyboard hides.
        saveDraftOnDestroy = false;
        listenerRegistry.setDismissMethod(GoBackTracker.DismissMethod.IGNORE);
        finishDelayed();
    }

    private boolean hasPhotos() {
        return selectedPhotos.size() > 0;
    }

    private void clearPhotosIf(boolean condition) {
        if (condition) {
            selectedPhotos.clear();
        }
    }

    /**
     * Counts recipients by phoneType for the send event. A group message reports zero for every
     * count. For [department pager, other, other] outside a group it reports SMS 2, department 1
     * and personal 0. No event is logged for empty text.
     */
    private void logSendStats(ArrayList<ExpandableEditTextContact> recipients, String messageText,
            boolean isGroupMessage) {
        int personalPagerCount = 0;
        int departmentPagerCount = 0;
        int smsCount = 0;
        Iterator<ExpandableEditTextContact> iterator = recipients.iterator();
        while (iterator.hasNext()) {
            switch (iterator.next().phoneType) {
                case PHONE_TYPE_DEPARTMENT_PAGER:
                    departmentPagerCount++;
                    continue;
                case PHONE_TYPE_PERSONAL_PAGER:
                    personalPagerCount++;
                    continue;
                case PHONE_TYPE_OTHER:
                    smsCount++;
                    continue;
                default:
                    continue;
            }
        }
        HashMap<String, String> params = new HashMap<>();
        int recipientsCount = recipients.size();
        params.put("Entries", createFrom);
        params.put("Recipients Count", String.valueOf(recipientsCount));
        params.put("Length", String.valueOf(messageText.length()));
        params.put("Length Bucket", TextMessageUtils.getCountRange(messageText.length()));
        if (isGroupMessage) {
            params.put("SMS Count", "0");
            params.put("Department Pager", "0");
            params.put("Personal Pager", "0");
        } else {
            params.put("SMS Count", String.valueOf(smsCount));
            params.put("Department Pager", String.valueOf(departmentPagerCount));
            params.put("Personal Pager", String.valueOf(personalPagerCount));
        }
        if (messageText.length() > 0) {
            FlurryEvents.logEventWithProperties("Send Text Message", params);
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Selector results need data; a missing contact type falls back to UNKNOW. The chip is
        // built with the same validation flag as other paths and added only for result codes 0 or
        // 1.
        if (requestCode == 0 && intent != null) {
            long contactId = intent.getLongExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_ID", -1);
            long contactPhoneId =
                    intent.getLongExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_PHONE_ID", -1);
            String contactName = intent.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NAME");
            String contactNumber =
                    intent.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER");
            String contactLookUp =
                    intent.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY");
            ContactType contactType =
                    (ContactType) intent.getSerializableExtra(
                            "com.ixlevan.android.intent.extra.EXTRA_CONTACT_TYPE");
            if (contactType == null) {
                contactType = ContactType.UNKNOW;
            }
            int type = MessageValidator.getValidationResult(this, contactNumber, false);
            ExpandableEditTextContact contact =
                    new ExpandableEditTextContact(this, contactName, contactNumber, MessageValidator.isFailureCode(type));
            contact.setContactInfo(contactPhoneId, contactId, contactType, contactLookUp);
            if (resultCode == 0 || resultCode == 1) {
                FlurryEvents.logEventWithNamedParam("Add Text Message Recipients", "Methods",
                        "Add by Taping Add Recipient Button");
                addContact(contact);
            }
        } else if (requestCode == PERMISSIONS_REQUEST) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                showRecentPhotos();
            } else {
                DialogHelper.showPhotoPermissionDialog(this);
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            selectedPhotos = intent.getStringArrayListExtra("K_SA_SELECTOR_RESULTS");
            sendMessage(true);
        }

        // After any result, a focused recipient input gets its keyboard toggled.
        if (contactArea != null && contactArea.isInputFocused()) {
            if (inputMethodManager != null) {
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * The draft is saved at most once. The pending messages of both handlers are then cleared and
     * the fields nulled, so worker results that arrive later are dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (saveDraftOnDestroy) {
            saveDraft();
            saveDraftOnDestroy = false;
        }
        if (contactHandler != null) {
            try {
                contactHandler.removeCallbacksAndMessages(null);
            }
            catch (Throwable e) {
                Logger3.errorWithStack(LOG_TAG, "EditContactHandler removeCallbacksAndMessages", e);
            }
            contactHandler = null;
        }
        if (hideKeyboardHandler != null) {
            try {
                hideKeyboardHandler.removeCallbacksAndMessages(null);
            }
            catch (Throwable e) {
                Logger3.errorWithStack(LOG_TAG, "HideKeyboardHandler removeCallbacksAndMessages", e);
            }
            hideKeyboardHandler = null;
        }
    }

    /**
     * Needs at least one committed chip plus text or a photo; text still in the recipient input
     * does not count.
     */
    private boolean canSend() {
        return !contactArea.isContactListEmpty() && (!TextUtils.isEmpty(messageEdit.getText())
                || selectedPhotos.size() > 0);
    }

    /**
     * The sender is persisted only when the user chose one or the loaded draft had one, and a tag
     * exists; otherwise an empty string is stored. The trailing header work runs only on the
     * device model matched by isSamsungN900.
     */
    private void saveDraft() {
        String accountNumber;
        if ((fromNumberPresenter != null && fromNumberPresenter.isNumberChosen() || !draftEmpty)
                && fromNumberInfo.getTag() != null) {
            accountNumber = fromNumberInfo.getTag().toString();
        } else {
            accountNumber = "";
        }
        try {
            MessageDraftUtils.getInstance().saveDraftRecipients(
                    IxleVanApp.getAppContext(), new ArrayList<ExpandableEditTextContact>(),
                    accountNumber, messageEdit, draftUri, false);
        } catch (Exception e) {
        }
        if (headerView != null && isSamsungN900()) {
            headerView.requestLayout();
            headerView.setSelected(true);
            headerView.setSelected(false);
            headerView.requestFocus();
            headerView.invalidate();
        }
    }

    /**
     * Copies the chips, commits the input, and then turns any remaining text into a contact
     * through exact search or, failing that, validation. For example, chips [A] with text "555"
     * and no match return [A, contact for 555].
     */
    private ArrayList<ExpandableEditTextContact> getRecipients(boolean addContactToArea) {
        ArrayList<ExpandableEditTextContact> contactInfos = contactArea.getContacts();
        ArrayList<ExpandableEditTextContact> recipients = new ArrayList<>();
        if (contactInfos != null && !contactInfos.isEmpty()) {
            Logger3.info(LOG_TAG, "getRecipients(). Contact list not empty");
            recipients.addAll(contactInfos);
        }
        contactArea.commitInput();
        String text = contactArea.getInputText();
        Logger3.info(LOG_TAG, "getRecipients(). text isEmpty=" + TextUtils.isEmpty(text));
        if (!TextUtils.isEmpty(text)) {
            Cursor contactCur =
                    new ContactSearchResolver(getApplicationContext()).query(
                            UriHelper.buildSearchUri("exact_search_all"), null, contactArea.getInputText(), null,
                            null);
            ExpandableEditTextContact contact = null;
            if (contactCur != null && contactCur.moveToFirst()) {
                Logger3.info(LOG_TAG, "getRecipients find contacts on search. Try get contact from cursor.");
                contact = contactFromCursor(contactCur);
            } else {
                if (contactCur != null) {
                    contactCur.close();
                }
                String destToAdd = contactArea.getInputText();

                int type = MessageValidator.getValidationResult(this, destToAdd, false);
                if (MessageValidator.isFailureCode(type)) {
                    Logger3.info(LOG_TAG, "getRecipients(). Valid contact");
                    contact =
                            new ExpandableEditTextContact(this, PhoneParserProvider.formatLocalCanonical(destToAdd),
                                    destToAdd, true);
                } else {
                    Logger3.info(LOG_TAG, "getRecipients(). Not valid contact");
                    contact = new ExpandableEditTextContact(this, destToAdd, destToAdd, false);
                }

            }
            recipients.add(contact);
            if (addContactToArea) {
                addContact(contact);
            }
        }
        return recipients;
    }

    /**
     * Showing the overlay sizes paddingHead to the contact area's measured height so the list
     * starts below it, and hides the hint, the sender row and the message input. Hiding restores
     * them, with the hint shown only outside group mode for more than one chip once the tip has
     * been seen, and the sender row only with more than one sender.
     */
    private void showSuggestions(boolean showResult) {
        if (showResult) {
            searchResult.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = paddingHead.getLayoutParams();
            layoutParams.height = contactArea.getMeasuredHeight();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            paddingHead.setLayoutParams(layoutParams);
            suggestionList.setVisibility(View.VISIBLE);
            hintContainer.setVisibility(View.GONE);
            if (fromInfoLayout.getVisibility() == View.VISIBLE) {
                fromInfoLayout.setVisibility(View.GONE);
            }
            if (inputLayout.getVisibility() == View.VISIBLE) {
                inputLayout.setVisibility(View.GONE);
            }
        } else {
            searchResult.setVisibility(View.GONE);
            if (!groupMode && contactArea.getContacts() != null && contactArea.getContacts().size() > 1
                    && RcmProviderHelper.isCreateMessageTipDialogShown(this)) {
                hintContainer.setVisibility(View.VISIBLE);
            }
            suggestionList.setVisibility(View.GONE);
            if (fromInfoLayout.getVisibility() != View.VISIBLE && accounts.size() > 1) {
                fromInfoLayout.setVisibility(View.VISIBLE);
            }
            if (inputLayout.getVisibility() != View.VISIBLE) {
                inputLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the current row by column index: name 1, number 2, phone id 4, contact id 5, lookup
     * key 6, and type as an ordinal of ContactType at 7. The cursor is closed in finally whatever
     * happens, so callers must not read it afterwards. It returns null when reading fails.
     */
    private ExpandableEditTextContact contactFromCursor(Cursor cursor) {
        ExpandableEditTextContact contact = null;
        try {
            String contactName = cursor.getString(1);
            String contactNumber = cursor.getString(2);

            String lookUpKey = cursor.getString(6);
            long contactPhoneid = cursor.getLong(4);
            long contactId = cursor.getLong(5);
            ContactType contactType = ContactType.values()[cursor.getInt(7)];
            int type = MessageValidator.getValidationResult(this, contactNumber, false);
            contact =
                    new ExpandableEditTextContact(this, contactName, contactNumber, MessageValidator.isFailureCode(type));
            contact.setContactInfo(contactPhoneid, contactId, contactType, lookUpKey);
        } catch (Exception e) {
            Logger3.error(LOG_TAG, "Error in getContactFromCursor: " + e.toString());
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                Logger3.error(LOG_TAG, "Error in clos cursor: " + e.toString());
            }
        }

        return contact;
    }

    /**
     * Acts only while the recipient input has focus, returning true so the Enter key is consumed.
     * Non-empty text starts an exact lookup and otherwise focus moves to the message box; on
     * KitKat the input must also pass isInputValid.
     */
    private boolean handleEnterKey() {
        boolean retVal = false;
        if (contactArea.isInputFocused()) {
            retVal = true;

            showSuggestions(false);

            FlurryEvents.logEventWithNamedParam("Add Text Message Recipients", "Methods",
                    "Add by Input Recipient Directly");

            if (DeviceUtils.isKitKat()) {
                if (!TextUtils.isEmpty(contactArea.getInputText()) && contactArea.isInputValid()) {
                    new Thread(new VerifyContactRunnable(contactArea.getInputText()), "VerifyContact").start();
                } else {
                    messageEdit.requestFocus();
                }
            } else {
                if (!TextUtils.isEmpty(contactArea.getInputText())) {
                    // run() executes the lookup on the current thread before returning, and the
                    // contact still arrives through contactHandler as message 1.
                    new Thread(new VerifyContactRunnable(contactArea.getInputText()), "VerifyContact").run();
                } else {
                    messageEdit.requestFocus();
                }
            }
        }
        return retVal;
    }

    /**
     * The tracked state changes only when the input method manager exists, but the contact area is
     * always told the keyboard is gone.
     */
    private void hideKeyboard() {
        // hide keyboard
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(contactArea.getWindowToken(), 0);
            keyboardState = KEYBOARD_STATE_HIDDEN;
        }
        contactArea.setKeyboardVisible(false);
    }

    /**
     * Starts with no cursor; each filter pass runs a fuzzy search for the whole contact input.
     */
    class ContactSuggestAdapter extends ResourceCursorAdapter {

        public ContactSuggestAdapter(Context context) {
            super(context, R.layout.quick_search_contact_item, null);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

            // The query uses the contact field's current text rather than the constraint argument,
            // and the cursor is both posted as message 2 and returned to the filter.
            Cursor cursor =
                    new ContactSearchResolver(getApplicationContext()).query(
                            UriHelper.buildSearchUri("fuzzy_search_all"), null, contactArea.getInputText(), null,
                            null);
            Handler handler = contactHandler;
            if (handler != null) {
                Message message = handler.obtainMessage(2, cursor);
                handler.sendMessage(message);
            }

            return cursor;
        }

        /**
         * Views are inflated once and their text views cached in a ContactViewHolder tag so
         * bindView avoids repeated lookups.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // Numbers are shown in local canonical form unless the parser finds them empty or an
            // extension.
            String number = cursor.getString(2);
            if (!TextUtils.isEmpty(number)) {
                PhoneParser pp = PhoneParserProvider.createParser(number);
                if (!pp.isEmpty() && !pp.isRCExtension()) {
                    number = pp.getLocalCanonical();
                }
            }

            holder.nameView.setText(cursor.getString(1));

            // The type label loses surrounding spaces and one trailing colon, so "Mobile:"
            // displays as "Mobile".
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

    class ContactViewHolder {
        public TextView nameView;
        public TextView typeView;
        public TextView numberView;
    }

    /**
     * Carries a possibly null exact-search cursor with the raw text to the handler, which becomes
     * responsible for closing the cursor.
     */
    private class ContactLookupResult {
        Cursor cursor;
        String number;

        public ContactLookupResult(Cursor cursor, String destToAdd) {
            this.cursor = cursor;
            this.number = destToAdd;
        }
    }

    /**
     * Runs an exact search for one typed number on whatever thread runs it and posts the result as
     * message 1; after onDestroy the handler is null and nothing is posted.
     */
    private class VerifyContactRunnable implements Runnable {

        private String number;

        public VerifyContactRunnable(String destToAdd) {
            this.number = destToAdd;
        }

        @Override
        public void run() {
            Cursor contactCur =
                    new ContactSearchResolver(getApplicationContext()).query(
                            UriHelper.buildSearchUri("exact_search_all"), null, number, null, null);
            ContactLookupResult res = new ContactLookupResult(contactCur, number);
            Handler handler = contactHandler;
            if (handler != null) {
                Message msg = handler.obtainMessage(1, res);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * The keyboard's Next action on the recipient field behaves like Enter.
     */
    @Override
    public void onClickNext() {
        handleEnterKey();
    }

    /**
     * Scrolls to the bottom of the item container so the newest chips are visible once the area
     * expands.
     */
    @Override
    public void onAfterShowAllItems() {
        itemsScrollView.setSmoothScrollingEnabled(true);
        itemsScrollView.smoothScrollTo(0, itemContainer.getMeasuredHeight());
    }

    @Override
    public void onBeforeHideAllItems() {

    }

    /**
     * Editing the recipient field implies the keyboard is up; pending text is refiltered so
     * suggestions reappear.
     */
    @Override
    public void onContactEditClick() {
        keyboardState = KEYBOARD_STATE_SHOWN;
        if (!TextUtils.isEmpty(contactArea.getInputText())) {
            suggestAdapter.getFilter().filter(contactArea.getInputText());
            suggestAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the keyboard first and finishes after 150 ms.
     */
    private void finishDelayed() {
        if (keyboardState == KEYBOARD_STATE_SHOWN) {
            hideKeyboard();
        }

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    /**
     * Resolves preset or draft recipients on a worker thread, pairing numbers and names up to the
     * shorter array. It returns without posting when the activity is finishing, so the progress
     * dialog stays until the screen closes.
     */
    private class VerifyContactListRunnable implements Runnable {
        String[] numbers;
        String[] names;
        boolean fromIntent;

        public VerifyContactListRunnable(String[] numbers, String[] names, boolean fromIntent) {
            this.numbers = numbers;
            this.names = names;
            this.fromIntent = fromIntent;
        }

        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            ArrayList<ExpandableEditTextContact> contacts = new ArrayList<ExpandableEditTextContact>();
            for (int i = 0; (i < numbers.length) && (i < names.length); i++) {
                String number = numbers[i];
                String name = names[i];
                ExpandableEditTextContact contact = null;
                if (isFinishing()) {
                    return;
                }
                Cursor cursor = null;
                try {
                    cursor =
                            new ContactSearchResolver(getApplicationContext()).query(
                                    UriHelper.buildSearchUri("exact_search_all"), null, number, null, null);
                    // Without a name, the first match is used. With a name, all matches are
                    // collected; when there are several, a single name match wins, and otherwise
                    // the first name match whose company extension belongs to the current account
                    // is taken.
                    if (cursor != null && cursor.moveToFirst()) {
                        if (name == null) {
                            contact = contactFromCursor(cursor);
                        } else {
                            List<ExpandableEditTextContact> contacts2 = new ArrayList<ExpandableEditTextContact>();
                            do {
                                contacts2.add(contactFromCursor(cursor));
                            } while (cursor.moveToNext());
                            if (contacts2.size() > 1) {
                                List<ExpandableEditTextContact> contactsNameMatched =
                                        new ArrayList<ExpandableEditTextContact>();
                                for (ExpandableEditTextContact c : contacts2) {
                                    if (name.equals(c.name)) {
                                        contactsNameMatched.add(c);
                                    }
                                }
                                if (contactsNameMatched.size() == 1) {
                                    contact = contactsNameMatched.get(0);
                                } else {
                                    String accountId =
                                            UserInfoUtils.getAccountUserId(IxleVanApp.getAppContext());
                                    for (ExpandableEditTextContact c : contactsNameMatched) {
                                        CompanyContact extension =
                                                (CompanyContact) ContactManager.getInstance().findContact(
                                                        ContactType.CLOUD_COMPANY, c.extensionId, false);
                                        if (extension != null
                                                && TextUtils.equals(accountId, extension.getAccountId())) {
                                            contact = c;
                                            break;
                                        }
                                    }
                                }
                                if (contact == null) {
                                    // Fall back to the first match.
                                    contact = contacts2.get(0);
                                }
                            } else {
                                contact = contacts2.get(0);
                            }
                        }
                    } else {
                        int type = MessageValidator.getValidationResult(CreateNewMessage.this, number, false);
                        if (MessageValidator.isFailureCode(type)) {
                            if (name == null) {
                                name = PhoneParserProvider.formatLocalCanonical(number);
                            }
                            contact =
                                    new ExpandableEditTextContact(CreateNewMessage.this, name, number, true);
                        } else {
                            if (name == null) {
                                name = number;
                            }
                            contact = new ExpandableEditTextContact(CreateNewMessage.this, name, number, false);
                        }
                    }
                    contacts.add(contact);
                } catch (Exception e) {
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
            // The collected contacts go to the handler as message 3, which adds them and dismisses
            // the progress dialog.
            if (!isFinishing()) {
                Message msg = contactHandler.obtainMessage(3, contacts);
                contactHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Back pressed inside the contact field goes through the same layered handling and is
     * consumed.
     */
    @Override
    public boolean onDispatchKeyBack() {
        onBackPressed();

        return true;
    }

    /**
     * Removing a chip can change both the send state and the group classification.
     */
    @Override
    public void onDeleteContact() {
        sendButton.setEnabled(canSend());
        updateGroupMode();
    }

    /**
     * Returns null unless there are at least two contacts; otherwise it returns their contact ids
     * in list order.
     */
    private long[] getContactIds(ArrayList<ExpandableEditTextContact> contacts) {
        long[] contactIds = null;
        if (contacts != null && contacts.size() > 1) {
            contactIds = new long[contacts.size()];
            for (int i = 0; i < contacts.size(); i++) {
                ExpandableEditTextContact contact = contacts.get(i);
                contactIds[i] = contact.contactId;
            }
        }
        return contactIds;
    }

    private void addContact(ExpandableEditTextContact contact) {
        addContactToArea(contact, true);
    }

    /**
     * An extension number on a company contact is internal when its directory entry belongs to the
     * current account. Otherwise it is marked federated and shown by its number, which makes
     * sendMessage reject the send.
     */
    private void addContactToArea(ExpandableEditTextContact contact, boolean updateTitle) {
        if (contact.contactType == ContactType.CLOUD_COMPANY) {
            PhoneParser parser = PhoneParserProvider.createParser(contact.number);
            if (parser != null && !parser.isEmpty() && parser.isRCExtension()) {
                String accountId = UserInfoUtils.getAccountUserId(IxleVanApp.getAppContext());
                Contact extension =
                        ContactManager.getInstance().findContact(ContactType.CLOUD_COMPANY, contact.extensionId,
                                false);
                if (extension != null
                        && TextUtils.equals(accountId, ((CompanyContact) extension).getAccountId())) {
                    contact.isInternalExtension = true;
                    contact.isFederated = false;
                }
                else {
                    contact.isInternalExtension = false;
                    contact.isFederated = true;
                    contact.name = contact.number;
                }
            }
        }

        contactArea.setContact(contact);
        if (updateTitle) {
            updateGroupMode();
        }
    }

    /**
     * Recomputes groupMode and mmsAllowed from the chips. An empty list resets both. Group mode
     * needs every contact to be a company contact with a positive extension id; owner ids are
     * gathered only while that still holds.
     */
    private void updateGroupMode() {
        ArrayList<ExpandableEditTextContact> contactArr = contactArea.getContacts();
        if (contactArr == null || contactArr.size() <= 0) {
            groupMode = false;
            mmsAllowed = false;
            updateTitle(false);
            return;
        }
        mmsAllowed = true;

        List<Long> ownerIds = new ArrayList<Long>();
        ExpandableEditTextContact contact = null;
        boolean isAllContactsCloudContacts = true;
        for (int i = 0; i < contactArr.size(); i++) {
            contact = contactArr.get(i);
            if (contact.contactType == ContactType.CLOUD_COMPANY
                    && PhoneParserProvider.createParser(contact.number).isRCExtension()) {
                mmsAllowed = false;
            }
            if (contact.contactType != ContactType.CLOUD_COMPANY || contact.extensionId <= 0) {
                isAllContactsCloudContacts = false;
            }
            if (isAllContactsCloudContacts && !ownerIds.contains(contact.contactId)) {
                ownerIds.add(contact.contactId);
            }
        }
        // One distinct owner counts as a group only for a single chip that is a department pager;
        // two chips with the same contact id do not.
        if (isAllContactsCloudContacts && ownerIds.size() <= 1) {
            isAllContactsCloudContacts =
                    contact.phoneType == PHONE_TYPE_DEPARTMENT_PAGER
                            && contactArr.size() <= 1;
        }
        // With several owners, the ids of the pager chips are collected, and each remaining
        // other-type chip is either turned into its owner's extension with a pager type or removed
        // as a duplicate. For example, [7 personal pager, 7 other, 9 other] removes the second
        // chip and converts the third, leaving owners [7, 9].
        if (isAllContactsCloudContacts && ownerIds.size() > 1) {
            ownerIds.clear();
            List<ExpandableEditText.InnerTextView> contactViewsToRemove =
                    new ArrayList<ExpandableEditText.InnerTextView>();
            for (int i = 0; i < contactArr.size(); i++) {
                ExpandableEditTextContact c = contactArr.get(i);
                if (c.phoneType == PHONE_TYPE_PERSONAL_PAGER
                        || c.phoneType == PHONE_TYPE_DEPARTMENT_PAGER) {
                    ownerIds.add(c.contactId);
                }
            }
            // Update department pager info.
            for (int i = 0; i < contactArr.size(); i++) {
                ExpandableEditTextContact c = contactArr.get(i);
                if (c.phoneType == PHONE_TYPE_OTHER) {
                    if (!ownerIds.contains(c.contactId)) {
                        String extensionNumber = c.number = ContactGroupHelper.getExtensionNumber(this, c.contactId);
                        if (RcmProviderHelper.isDepartmentExtension(this, extensionNumber)) {
                            c.phoneType = PHONE_TYPE_DEPARTMENT_PAGER;
                        }
                        else {
                            c.phoneType = PHONE_TYPE_PERSONAL_PAGER;
                        }
                        ownerIds.add(c.contactId);
                    }
                    else {
                        contactViewsToRemove.add(contactArea.getContactView(i));
                    }
                }
            }
            contactArea.removeContactViews(contactViewsToRemove);
        }

        groupMode = isAllContactsCloudContacts;
        if (groupMode) {
            // If it's group message, mmsAllowed is useless.
            mmsAllowed = false;
        }
        updateTitle(isAllContactsCloudContacts);

        // Several recipients outside group mode show the tip dialog the first time and the hint
        // after that; one recipient or none hides the hint.
        boolean hasMultiRecipients = !isAllContactsCloudContacts && contactArr.size() > 1;
        if (hasMultiRecipients) {
            if (!RcmProviderHelper.isCreateMessageTipDialogShown(this)) {
                showDialog(DIALOG_CREATE_GROUP_MESSAGE);
            } else {
                hintContainer.setVisibility(View.VISIBLE);
            }
        } else if (contactArr.size() <= 1) {
            hintContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Only lists with more than one entry are checked; the first entry whose number equals the
     * user's PIN is removed, and the method reports whether that happened.
     */
    private boolean removeOwnNumber(ArrayList<ExpandableEditTextContact> contacts) {
        if (contacts.size() > 1) {
            String myPin = RcmProviderHelper.getPin(this);
            for (int i = 0; i < contacts.size(); ++i) {
                if (TextUtils.equals(contacts.get(i).number, myPin)) {
                    contacts.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_CREATE_GROUP_MESSAGE:
                // The tip dialog's size uses 1.5 times the header height. Both its button and
                // cancelling mark the tip as shown and reveal the hint container.
                dialog =
                        new TipDialog(this, getString(R.string.create_messages_tip_dialog_title),
                                getString(R.string.create_messages_tip_dialog_content), (int) (1.5 *
                                        getResources().getDimension(R.dimen.header_hight)), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    removeDialog(DIALOG_CREATE_GROUP_MESSAGE);
                                    RcmProviderHelper.setCreateMessageTipDialogShown(CreateNewMessage.this, true);
                                }
                                catch (Throwable e) {
                                    Logger3.info(LOG_TAG, "onDismissDialog " +
                                            DIALOG_CREATE_GROUP_MESSAGE + " error occured " + e.toString());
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
                            RcmProviderHelper.setCreateMessageTipDialogShown(CreateNewMessage.this, true);
                        }
                        catch (Throwable e) {
                            Logger3.info(LOG_TAG, "onCancel " + DIALOG_CREATE_GROUP_MESSAGE + " error occured " +
                                    e.toString());
                        }
                        if (hintContainer != null) {
                            hintContainer.setVisibility(View.VISIBLE);
                        }
                    }
                });
                break;
            case DIALOG_CONTACT_VERIFY_ID:
                // Cancellable with back but not by touching outside; cancelling leaves the screen
                // without saving a draft.
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.clear_call_log_wait));
                d.setIndeterminate(true);
                d.setCanceledOnTouchOutside(false);
                d.setCancelable(true);

                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        saveDraftOnDestroy = false;
                        listenerRegistry.setDismissMethod(GoBackTracker.DismissMethod.IGNORE);
                        finishDelayed();
                    }
                });
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Switches the header and message hint between group and normal wording; group mode also hides
     * the multiple-recipient hint.
     */
    private void updateTitle(boolean isGroupMessage) {
        if (isGroupMessage) {
            headerView.setText(R.string.create_new_group_message);
            messageEdit.setHint(R.string.tap_to_enter_group_message);
            hintContainer.setVisibility(View.GONE);
        } else {
            headerView.setText(R.string.create_new_message);
            messageEdit.setHint(R.string.tap_to_enter_message);
        }
    }

    /**
     * Returns true when there is no draft row or the draft has no from-number. A multiple-type
     * draft reloads its recipients from the message_recipients table; any other draft starts a
     * single lookup when it has a recipient name or number.
     */
    private boolean loadDraft(Context context, Uri draftUri, ExpandableEditText contactArea,
            EditText messageEdit, TextView fromNumberInfo) {
        boolean isEmpty = true;
        Cursor cursor = context.getContentResolver().query(draftUri, MessageProjection.COLUMNS, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            Logger3.info(LOG_TAG, "getDraftToNewMessageScreen(). Read message from cursor.");
            MessageRecord message = MessagesQuery.parseMessage(context, cursor);
            isEmpty = TextUtils.isEmpty(message.draftFromPhone);

            if (MessageInfo.MessageType.MULTIPLE.equals(message.messageType)) {
                Cursor restMessageCursor = null;
                String[] nameList = null;
                String[] numberList = null;
                try {
                    restMessageCursor =
                            getContentResolver().query(
                                    UriHelper.buildProviderUriForMailbox(
                                            "message_recipients",
                                            UserSettings.getInstance().getCurrentMailboxId()), new String[] {
                                            "REST_PHONE_NUMBER", "REST_NAME", "RCM_NUMBER_IS_VALID"
                                    },
                                    "RCM_REST_MSG_TYPE = ?", new String[] {
                                        String.valueOf(6)
                                    }, null);
                    // The cursor is advanced once before the do-while, so reading starts at the
                    // first row and stops at 50. A result of 60 rows fills an array of 50; the
                    // names stay null so each number is resolved by lookup.
                    if (restMessageCursor != null && restMessageCursor.moveToNext()) {
                        int index = 0;
                        numberList = new String[Math.min(restMessageCursor.getCount(), 50)];
                        nameList = new String[numberList.length];
                        do {

                            String number = restMessageCursor.getString(0);
                            numberList[index++] = number;
                        } while (restMessageCursor.moveToNext() && index < 50);
                    } else {
                        nameList = null;
                        numberList = null;
                    }
                } catch (Exception e) {
                } finally {
                    if (restMessageCursor != null && !restMessageCursor.isClosed()) {
                        try {
                            restMessageCursor.close();
                        } catch (Exception e) {
                        }
                    }
                }
                if (numberList != null && numberList.length > 0) {
                    showDialog(DIALOG_CONTACT_VERIFY_ID);
                    new Thread(new VerifyContactListRunnable(numberList, nameList, false), "VerifyContactList")
                            .start();
                }
            } else {
                if (!TextUtils.isEmpty(message.toName) || !TextUtils.isEmpty(message.toPhone)) {
                    Logger3.info(LOG_TAG, "getDraftToNewMessageScreen(). toName empty=" +
                            TextUtils.isEmpty(message.toName) + "; draftToPhone empty=" +
                            TextUtils.isEmpty(message.toPhone));
                    new Thread(new VerifyContactRunnable(message.toPhone), "VerifyContact").start();
                }
            }
            // Focus goes to the recipient field, and the draft subject becomes the message text.
            contactArea.requestFocus();

            if (!TextUtils.isEmpty(message.subject) && messageEdit != null) {
                messageEdit.setText(message.subject);
            }
            // A stored sender that is still valid is restored. Otherwise, with more than one
            // sender, the login number is used when it differs from the account number and can
            // send, and the first sender is used in the remaining cases.
            if (!isEmpty && fromNumberInfo != null) {
                if (AccountPhoneNumbers.getInstance().isSmsSender(context, message.draftFromPhone)) {
                    fromNumberInfo.setText(PhoneParserProvider.formatLocalCanonical(message.draftFromPhone));
                    fromNumberInfo.setTag(message.draftFromPhone);
                } else {
                    Collection<AccountPhoneNumbers.SenderEntry> senders =
                            AccountPhoneNumbers.getInstance().getSmsSenders(context);
                    if (senders.size() > 1) {
                        String accountNumber = RcmProviderHelper.getLoginNumber(context);
                        if (!RcmProviderHelper.getAccountNumber(context).equals(accountNumber)
                                && AccountPhoneNumbers.getInstance().isSmsSender(context, accountNumber)) {
                            fromNumberInfo.setTag(accountNumber);
                            fromNumberInfo.setText(PhoneParserProvider.formatLocalCanonical(accountNumber));
                        } else {
                            AccountPhoneNumbers.SenderEntry item = senders.iterator().next();
                            fromNumberInfo.setTag(item.phoneNumber);
                            fromNumberInfo.setText(PhoneParserProvider.formatLocalCanonical(item.phoneNumber));
                        }
                    }
                }
            }
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            isEmpty = true;
        }

        return isEmpty;
    }

    /**
     * On M and later, both storage permissions are requested when read is missing, and
     * onRequestPermissionsResult opens the strip after a grant; otherwise the strip opens
     * directly.
     */
    private void openPhotoPicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {
                                           Manifest.permission.READ_EXTERNAL_STORAGE,
                                           Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSIONS_REQUEST);
            } else {
                showRecentPhotos();
            }
        } else {
            showRecentPhotos();
        }
    }

    /**
     * Shows the strip and sizes the thumbnails for the current orientation before loading.
     */
    private void showRecentPhotos() {
        FlurryEvents.logEventWithNamedParam("Attach Image Button Tapped", "Result", "Photo Picker");
        recentPhotoEmpty.setVisibility(View.GONE);
        recentPhotoList.setVisibility(View.VISIBLE);
        PhotoSelectAdapter adapter = (PhotoSelectAdapter) recentPhotoList.getAdapter();
        adapter.setImageSize(orientation);
        loadRecentPhotos();
    }

    private void loadRecentPhotos() {
        photoLoader.load(this, new ImageLoader.ResultCallback() {
            @Override
            public void onResult(Object object) {
                // Builds the path list from the loaded items and drops any selected photo that no
                // longer exists, so the badge and send state match what can be attached.
                List<ImageItem> imageItems = (List<ImageItem>) object;
                PhotoSelectAdapter adapter = (PhotoSelectAdapter) recentPhotoList.getAdapter();
                List<String> images = new ArrayList<>();
                if (imageItems != null) {
                    for (ImageItem item : imageItems) {
                        images.add(item.path);
                    }
                }
                Iterator<String> iterator = selectedPhotos.iterator();
                while (iterator.hasNext()) {
                    String selectPhoto = iterator.next();
                    if (!images.contains(selectPhoto)) {
                        iterator.remove();
                    }
                }
                MessageUtils.setBadgeCount(selectedPhotos.size(), badgeView);
                MessageUtils.setSendDescription(sendButton, selectedPhotos.size());
                sendButton.setEnabled(canSend());
                if (selectedPhotos.isEmpty()) {
                    animateFabShow(true);
                } else {
                    animateFabHide(false);
                }
                adapter.setPhotos(images, selectedPhotos);
                // An empty library shows the placeholder at the keyboard height stored for this
                // orientation, or at the default item height when none is stored; otherwise the
                // saved scroll position is restored unless it is -1.
                if (images.isEmpty()) {
                    ViewGroup.LayoutParams emptyParams = recentPhotoEmpty.getLayoutParams();
                    emptyParams.height = getResources().getDimensionPixelSize(R.dimen.recent_item_height);
                    int imeHeight = InputMethodImageView.getInputMethodHeight(orientation);
                    if (imeHeight > 0) {
                        emptyParams.height = imeHeight;
                    }
                    recentPhotoEmpty.setLayoutParams(emptyParams);
                    recentPhotoEmpty.setVisibility(View.VISIBLE);
                } else if (savedPosition != -1) {// restore previous scroll position
                    LinearLayoutManager layoutManager =
                            (LinearLayoutManager) recentPhotoList.getLayoutManager();
                    layoutManager.scrollToPositionWithOffset(savedPosition, savedOffset);
                }
                photoLoader.addListener(CreateNewMessage.this, photoLoadListener);
                // With TalkBack on, focus moves to the first thumbnail after 500 ms so the screen
                // reader announces the strip.
                if (DeviceUtils.isTalkBackEnabled()) {
                    hideKeyboardHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (recentPhotoList.getChildCount() > 0) {
                                recentPhotoList.getChildAt(0).requestFocus();
                                recentPhotoList.getChildAt(0).sendAccessibilityEvent(
                                        AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            }
                        }
                    }, 500L);
                }
            }
        });
    }

    /**
     * Opens the full picker with a maximum of nine images and tells it whether any recipient
     * exists. Its result returns under request code 3, and the strip is closed with its selection
     * reset because the picker's choice replaces it.
     */
    @Override
    protected void onFabClick() {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("selector_max_image_number", 9);
        intent.putExtra("selector_min_image_size", 100000);
        intent.putExtra("selector_has_receiver", !contactArea.isContactListEmpty());
        startActivityForResult(intent, 3);
        closeRecentPhotos(true, true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reacts only to an actual orientation change, reopening an open strip so thumbnails and
        // the placeholder resize.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            handleOrientationChange();
        }
    }

    private void handleOrientationChange() {
        if (isRecentPhotoVisible()) {
            closeRecentPhotos(false, false);
            showRecentPhotos();
        }
    }

    private boolean isRecentPhotoVisible() {
        return recentPhotoList != null && recentPhotoList.getVisibility() == View.VISIBLE;
    }

    /**
     * onlyRemove resets the selection and scroll state; otherwise the scroll position is saved
     * when positionSaved is set and the selection is kept. In both cases the strip is emptied,
     * hidden and unsubscribed from loader changes.
     */
    private void closeRecentPhotos(boolean onlyRemove, boolean shouldAnimate) {
        Logger3.error(LOG_TAG,"mOnEditTextTouchListener closeRecentPhoto");
        animateFabHide(shouldAnimate);
        LinearLayoutManager layoutManager =
                (LinearLayoutManager) recentPhotoList.getLayoutManager();
        if (onlyRemove) {
            resetPhotoState();
        } else {
            if (positionSaved) {
                savedPosition = layoutManager.findFirstVisibleItemPosition();
                View firstView = recentPhotoList.getChildAt(0);
                if (firstView != null) {
                    savedOffset =
                            firstView.getLeft() - recentPhotoList.getPaddingLeft();
                }
            }
        }
        recentPhotoEmpty.setVisibility(View.GONE);
        recentPhotoList.setVisibility(View.GONE);
        PhotoSelectAdapter adapter = (PhotoSelectAdapter) recentPhotoList.getAdapter();
        adapter.setPhotos(new ArrayList<String>(), new ArrayList<String>());
        photoLoader.removeListener(this, photoLoadListener);
    }

    /**
     * Clears the selection and scroll position and refreshes the badge, send state and send
     * description to match.
     */
    private void resetPhotoState() {
        positionSaved = false;
        savedPosition = 0;
        savedOffset = 0;
        selectedPhotos.clear();
        MessageUtils.setBadgeCount(0, badgeView);
        sendButton.setEnabled(canSend());
        MessageUtils.setSendDescription(sendButton, 0);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request arrives with no results and is ignored; only the first result,
        // for read storage, decides the outcome.
        if (grantResults.length == 0) {
            return;
        }
        if (requestCode == PERMISSIONS_REQUEST) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showRecentPhotos();
                FlurryEvents.logSystemPermissionDialog("Storage", "Take Photo/ Select Photo", "Allow");
            } else {
                DialogHelper.showPhotoPermissionDialog(this);
                // The rationale check separates a plain denial from a denial with don't-ask-again
                // for the analytics event.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    FlurryEvents.logSystemPermissionDialog("Storage", "Take Photo/ Select Photo", "Deny");
                } else {
                    FlurryEvents.logSystemPermissionDialog("Storage", "Take Photo/ Select Photo",
                            "Deny & Don't show again");
                }
            }
        }
    }

    @Override
    public void onSelectionChanged(List<String> photos) {
        // The list is copied into the existing selectedPhotos rather than shared. The floating
        // button hides while any photo is selected.
        selectedPhotos.clear();
        selectedPhotos.addAll(photos);
        int selectCount = photos.size();
        MessageUtils.setBadgeCount(selectCount, badgeView);
        MessageUtils.setSendDescription(sendButton, selectCount);
        sendButton.setEnabled(canSend());
        if (selectCount > 0) {
            animateFabHide(true);
        } else {
            animateFabShow(true);
        }
    }

    @Override
    public void onSelectionLimitReached() {
        Toast.makeText(this, R.string.you_can_select_maximum_nine_photos, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAnimationFinished(int position) {

    }

    @Override
    public void onItemSelected(int position) {
        // Scrolls one item past the selected photo so the next one stays in view.
        recentPhotoList.smoothScrollToPosition(position + 1);
    }

    @Override
    public void onItemDeselected(int position) {

    }

    @Override
    protected void onStop() {
        // Hides the keyboard and closes the strip, keeping the selection, before the activity
        // stops.
        hideKeyboard();
        if (isRecentPhotoVisible()) {
            closeRecentPhotos(false, true);
        }
        super.onStop();
    }
}
