/*
 * Runs the compose-fax screen: a recipient field with a live contact-suggestion list, a list of
 * attached documents with swipe and batch removal, and a cover page picker. Recipients, documents
 * and the cover page come from the launching intent (a draft, a contact, a stored attachment or a
 * shared file) and from child activities started with request codes 0, 1 and 3. Send checks
 * storage, recipients, documents, sizes and network, then saveOrSendFax saves a FaxDraft on the
 * executor and posts back to sendHandler, which shows a toast or hands the outbox id to sendFax.
 * Contact searches run off the UI thread and return through ActivityHandler messages 1 and 2, and
 * onDestroy saves a draft while shouldSaveDraft is set.
 */
package com.ixlevan.android.faxout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.locale.ExemptActivity;
import com.lorsatec.android.locale.LanguageConflictDialogs;
import com.lorsatec.android.locale.LocaleManager;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.AndroidVersion;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.search.ContactSearchHelper;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.messages.MessageValidator;
import com.ixlevan.android.messages.MessagesSync;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.SpecialNumberCache;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.SyncStatus;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.InputMethodImageView;
import com.ixlevan.android.utils.ui.widget.RCMListView;
import com.ixlevan.phoneparser.PhoneParser;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

/**
 * Implements its widgets' listener interfaces so the recipient field, the document adapter and the
 * header report straight back here; keyboardState, inEditMode, documents and contacts are shared
 * by these callbacks, and documents and contacts are also read by the executor task in
 * saveOrSendFax.
 */
@SuppressWarnings("deprecation")
public class FaxOutMainActivity extends SwipeBackActivity implements View.OnFocusChangeListener, FaxOutListAdapter.SelectionListener, ExpandableEditText.OnAfterShowAllItemsListener, ExpandableEditText.OnClickNextListener,
        ExpandableEditText.OnContactEditClickListener, ExpandableEditText.OnDispatchKeyBackListener, HeaderViewBase.HeaderButtons {

    /**
     * Matches the value 1 that keyboardState holds while the soft keyboard is treated as shown.
     */
    public static int KEYBOARD_SHOWN = 1;
    public static int MODE_EDIT = 2;
    /**
     * Replaced by a new FaxOutListAdapter whenever edit mode is entered or left or a document is
     * added; the second constructor argument is true only for the edit-mode instance, and each
     * instance is built over the current documents list.
     */
    private FaxOutListAdapter documentAdapter;
    /**
     * Documents to fax, in display order. handleIntent may replace the whole list with a draft's
     * list, and the executor thread in saveOrSendFax reads it when the FaxDraft is built.
     */
    private ArrayList<FaxOutDocumentInfo> documents;
    /**
     * Rebuilt on each save: saveOrSendFax clears it, the executor task refills it from the
     * recipient field, and fillFaxParams adds one empty contact when it is still empty.
     */
    private ArrayList<ExpandableEditTextContact> contacts;
    private ListView contactListView;
    private RCMListView documentsListView;
    private LinearLayout contentLayout;
    private InputMethodManager inputMethodManager;
    private ImageButton addFilesButton;
    private ImageButton editFilesButton;
    private TextView addDocumentTextView;
    /**
     * Read from the launching intent only on the first handleIntent call (it becomes null if the
     * extra is missing), then passed unchanged to FaxOutRunnable by sendFax.
     */
    private String faxEntries = "";
    private SuggestAdapter suggestAdapter;
    private ViewGroup deleteControlsLayout;
    private ExpandableEditText contactEditText;
    private ScrollView itemsScrollView;
    private View itemContainer;
    /**
     * Assigned an ActivityHandler at the end of onCreate. VerifyContactRunnable and SuggestAdapter
     * post their cursors here, so neither may run before onCreate has finished.
     */
    protected Handler handler;

    /**
     * Attachment id of the last document added through an intent or the document picker;
     * FaxOutDAO.getAttachmentByAttId turns it into a FaxOutDocumentInfo.
     */
    private String pendingFilePath;
    private ViewGroup coverPageLayout;
    /**
     * A row index into coverPageTemplate, not a page id. getPageId converts it when the draft is
     * saved, and hasUnsavedChanges compares it with the default row for the app language.
     */
    private int coverPageIndex;
    private TextView coverPageTextView;
    private CoverPageTable coverPageTemplate;
    /**
     * Note for the cover page. When there are no documents and the note is empty, Send asks first;
     * on confirmation the note becomes a single space so the empty-note test no longer applies.
     */
    private String coverPageNote = "";
    /**
     * Set when the screen was opened for a draft; then a save that finds nothing to keep deletes
     * that draft's outbox entry.
     */
    private boolean fromDraft = false;
    /**
     * Set from each intent and cleared by the next onResume, which then waits 800 ms instead of
     * 400 ms before opening the keyboard.
     */
    private boolean fromScheme = false;
    /**
     * Outbox id of the draft being edited. After a successful save the executor deletes this
     * entry, so the newly saved record replaces it.
     */
    private String draftOutboxId;
    /**
     * Decides whether onDestroy saves a draft. onResume sets it, saveOrSendCheck clears it before
     * sending so a sent fax is not also kept as a draft, and the no-network dialog sets it again
     * before finishing.
     */
    private boolean shouldSaveDraft = true;
    private InputMethodImageView inputMethodImageView;
    /**
     * Conflict dialog shown by restoreCoverPage. If it is still open at onPause, it is dismissed
     * and the cover page is reset to the default, the same result as pressing OK.
     */
    private AlertDialog currentDialog = null;
    private ExemptActivity appLanguage = null;
    /**
     * 1 while the keyboard is treated as shown, 0 when hidden. collapseKeyboard, showKeyboard,
     * adjustHeight and ListTouchListener write it; back handling and the touch listeners read it.
     */
    private int keyboardState = 1; // show keyboard by default
    /**
     * Delayed UI work (the contact picker launch and the keyboard opening) is posted here, so
     * onPause can drop all of it with one removeCallbacksAndMessages call; onDestroy sets it to
     * null.
     */
    private Handler uiHandler = new Handler();
    private boolean inEditMode = false;
    private DisplayMetrics displayMetrics = null;
    /**
     * Adds the tapped suggestion as a recipient and reopens the keyboard for the next entry.
     * contactAtPosition reads the adapter's cursor at the tapped row and closes it in its finally
     * block.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Scrolls the suggestion list back to its first row before it is hidden.
            if (contactListView.getFirstVisiblePosition() > 0) {
                contactListView.setSelection(0);
            }
            setSuggestListVisible(false);
            Cursor cursor = (Cursor) suggestAdapter.getItem(position);
            contactEditText.setContact(contactAtPosition(cursor, position));
            FlurryEvents.logEventWithNamedParam("Add Fax Recipients", "Methods", "Add from Suggest List");
            showKeyboard();
        }
    };
    /**
     * Runs the save work from saveOrSendFax off the UI thread; up to three saves can run at the
     * same time.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Receives the executor's result on the main thread. what 1 shows the draft-saved toast. what
     * 2 carries the new outbox id in obj, and arg1 is 1 when the chosen cover page row differed
     * from the previous default and -1 otherwise, so only a changed cover page gives sendFax a
     * containBoxAttachment of true.
     */
    private Handler sendHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                Toast.makeText(FaxOutMainActivity.this, R.string.faxout_save_fax_as_draft_toast, Toast.LENGTH_SHORT).show();
            } else if (message.what == 2) {
                String outboxId = (String) message.obj;
                boolean containBoxAttachment = false;
                if (message.arg1 > 0) {
                    containBoxAttachment = true;
                }
                sendFax(outboxId, containBoxAttachment);
            }
        }
    };
    /**
     * Keeps the visible label and the accessibility description of the cover page row in step;
     * every cover page change in this class goes through here.
     */
    private void setCoverPageLabel(String coverPageLabel) {
        coverPageTextView.setText(coverPageLabel);
        coverPageLayout.setContentDescription(getString(R.string.accessibility_cover_page, coverPageLabel));
    }

    /**
     * When the field has typed text, starts an exact contact search for it on a new thread and
     * returns true, so Enter or Next counts as handled; the result comes back as ActivityHandler
     * message 1. When DeviceUtils.isKitKat() is true the field must also have input focus,
     * otherwise focus is not checked.
     */
    private boolean addTypedRecipient() {
        if (DeviceUtils.isKitKat()) {
            if (!TextUtils.isEmpty(contactEditText.getInputText()) && contactEditText.isInputFocused()) {
                setSuggestListVisible(false);
                FlurryEvents.logEventWithNamedParam("Add Fax Recipients", "Methods", "Add by Input Recipient Directly");
                new Thread(new VerifyContactRunnable(contactEditText.getInputText()), "VerifyContact").start();
                return true;
            }
        } else if (!TextUtils.isEmpty(contactEditText.getInputText())) {
            setSuggestListVisible(false);
            FlurryEvents.logEventWithNamedParam("Add Fax Recipients", "Methods", "Add by Input Recipient Directly");
            new Thread(new VerifyContactRunnable(contactEditText.getInputText()), "VerifyContact").start();
            return true;
        }
        return false;
    }

    /**
     * Binds views in a fixed order: the recipient field and suggestion list, the default cover
     * page for the current app language, the header, and the document list with its adapter. Then
     * handleIntent fills them from the intent, listeners are attached, and the ActivityHandler is
     * created last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faxout_general_layout);
        coverPageLayout = (ViewGroup) findViewById(R.id.cover_page_layout);
        contactEditText = (ExpandableEditText) findViewById(R.id.edit_contact_area);
        contactEditText.setOnContactEditClickListener(this);
        contactEditText.setFocusChangedListener(this);
        contactEditText.setOnClickNextListener(this);
        contactEditText.setOnDispatchKeyBackListener(this);
        contactEditText.setOnAfterShowAllItemsListener(this);
        contactEditText.setEditTextImeOptionsDone();
        contactEditText.setMaxRecipientsCount(20);

        // suggest list
        contactListView = (ListView) findViewById(R.id.fax_out_contact_listview);
        com.appdynamics.eumagent.runtime.g.a(contactListView, itemClickListener);
        //setup adapter for the list view
        suggestAdapter = new SuggestAdapter(this);
        contactListView.setAdapter(suggestAdapter);
        //initial hide suggestion list
        contactListView.setVisibility(View.GONE);
        AndroidVersion.setupListView(contactListView, "[RC]FaxOutMainActivity");

        coverPageTemplate = CoverPageLoader.load(this);
        coverPageTextView = (TextView) findViewById(R.id.select_cover_page);
        // get current applanguage
        appLanguage = LocaleManager.getInstance().getAppLanguage();
        // The default row depends on the app language, so appLanguage must be read before this
        // call.
        coverPageIndex = CoverPageLoader.getDefaultCoverPageIndex(this, coverPageTemplate, appLanguage);
        setCoverPageLabel(coverPageTemplate.getName(this, coverPageIndex));

        AndroidVersion.setupListView(contactListView, "[RC]FaxOutMainActivity");

        // setup top header view
        HeaderViewBase topHeaderView = (HeaderViewBase) findViewById(R.id.fax_out_top);
        topHeaderView.setButtonsClickCallback(this);
        topHeaderView.setTitleLayoutOnClickListener(null);
        topHeaderView.setText(R.string.main_tab_fax);
        topHeaderView.setRightText(R.string.dialog_btn_send);

        // setup content layout
        contentLayout = (LinearLayout) findViewById(R.id.fax_out_content_layout);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        addDocumentTextView = (TextView) findViewById(R.id.fax_out_add_document_text_view);
        addFilesButton = (ImageButton) findViewById(R.id.fax_out_add_files_button);
        addFilesButton.setVisibility(View.VISIBLE);
        editFilesButton = (ImageButton) findViewById(R.id.fax_out_edit_files_button);
        editFilesButton.setVisibility(View.GONE);
        deleteControlsLayout = (ViewGroup) findViewById(R.id.delete_controls_layout);
        deleteControlsLayout.setVisibility(View.GONE);

        // setup document list
        documentsListView = (RCMListView) findViewById(R.id.fax_out_documents_listview);
        documentsListView.setHighlighted(false);
        documentsListView.setVisibility(View.GONE);
        AndroidVersion.setupListView(documentsListView, "[RC]FaxOutMainActivity");

        // setup document list adapter
        documents = new ArrayList<FaxOutDocumentInfo>();
        contacts = new ArrayList<ExpandableEditTextContact>();
        // Built with edit mode off; edit mode swaps in a different adapter instead of switching
        // this one.
        documentAdapter = new FaxOutListAdapter(this, false, documents);

        documentsListView.setAdapter(documentAdapter);
        // Swipe removal is on outside edit mode only: the edit button turns it off and
        // exitEditMode turns it back on.
        documentsListView.setRemoveable(true);

        documentsListView.setRemoveListener(new RCMListView.RemoveListener() {
            @Override
            public void onRemove(int position) {
                removeDocumentAt(position);
            }
        });

        inputMethodImageView = (InputMethodImageView) findViewById(R.id.transparent);

        // load current app language
        appLanguage = LocaleManager.getInstance().getAppLanguage();

        // handleIntent runs after the adapters and the recipient field exist, because it fills
        // both (a draft's recipients scroll itemsScrollView into view).
        itemsScrollView = (ScrollView) findViewById(R.id.itemsScrollView);
        itemContainer = findViewById(R.id.itemContiner);
        handleIntent(getIntent(), true);  // get intent for the first time

        FaxOutDAO.resetTempDraftToDraft(this);

        setupListeners();

        handler = new ActivityHandler(this);
    }


    /**
     * Enter on key down adds the typed recipient if there is one, and otherwise falls through to
     * normal dispatch. Back on key down goes to onBackPressed and is consumed, while its key up
     * goes to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER:
                if (event.getAction() == KeyEvent.ACTION_DOWN && addTypedRecipient()) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    onBackPressed();
                    return true;
                } else {
                    return super.dispatchKeyEvent(event);
                }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back undoes one layer per press, checked in this order: a visible, non-empty suggestion
     * list, then a shown keyboard, then document edit mode. Only when none of these applies does
     * it hide the keyboard, record a hardware back and finish. Example: with the keyboard up in
     * edit mode, the first press collapses the keyboard and the second leaves edit mode, provided
     * collapseKeyboard found a focused view and set keyboardState to 0.
     */
    @Override
    public void onBackPressed() {
        if (contactListView.getVisibility() == View.VISIBLE
                && contactListView.getCount() > 0) {
            setSuggestListVisible(false);
            contactEditText.dismissInput();
            return;
        }
        if (keyboardState == 1) {
            contactEditText.dismissInput();
            collapseKeyboard();
            return;
        }
        if (deleteControlsLayout.getVisibility() == View.VISIBLE) {
            exitEditMode();
            return;
        }
        hideKeyboard();

        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        finish();
    }

    /**
     * Send button. Commits any typed recipient and hides the keyboard, then checks, in order, that
     * storage is mounted, that the recipients pass checkAndSendRecipients, and that a document is
     * present where one is needed. saveOrSendCheck then checks sizes and the network.
     */
    @Override
    public void onRightButtonClick() {
        resetInputFocus();
        collapseKeyboard();

        if (!FileUtils.isStorageMounted()) {
            //SD card not available, show dialog
            FaxOutDialogs.showSdCardUnavailable(this);
        } else if (checkAndSendRecipients(contactEditText.getContacts())) {
            // With cover pages supported, the no-cover-page template needs at least one document,
            // and any other template with no documents and no note asks the user first. Without
            // cover page support, a document is required in every case.
            boolean hasDocument = true;
            if (documents == null || documents.size() == 0) {
                hasDocument = false;
            }
            if (AccountResetter.isCoverPageSupported(this)) {
                if (CoverPageTable.isNoCoverPage(coverPageTemplate.getPageId(coverPageIndex))) {
                    if (!hasDocument) {

                        FaxOutDialogs.showSendNoDocument(FaxOutMainActivity.this);
                        return;
                    }
                }

                if (!hasDocument && TextUtils.isEmpty(coverPageNote)) {
                    FaxOutDialogs.showNoCoverPageDialog(FaxOutMainActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            coverPageNote = " ";
                            saveOrSendCheck();
                        }
                    });
                    return;
                }
            } else if (!hasDocument) {
                FaxOutDialogs.showSendNoDocument(FaxOutMainActivity.this);
                return;
            }

            saveOrSendCheck();
        }
    }

    @Override
    public void onLeftButtonClick() {

    }

    @Override
    public void onTitleClick() {

    }

    @Override
    public void onExtraButtonClick() {

    }

    /**
     * Checks each document file, using mimeType as its path. A missing file opens the removal
     * dialog, and a single file over 20971520 bytes stops the send. The remaining sizes are
     * summed, and the sum must stay below getMaxAttachmentSize. Example: files of 12 MB and 8 MB
     * add up to 20971520 bytes, which equals the limit and is rejected by the >= test.
     */
    private void saveOrSendCheck() {
        if (documents == null) {
            documents = new ArrayList<FaxOutDocumentInfo>();
        }
        long totalSize = 0;
        for (FaxOutDocumentInfo doc : documents) {
            // Entries without a path are skipped and add nothing to the total.
            if (doc.mimeType == null) {
                continue;
            }
            File docFile = new File(doc.mimeType);
            if (!docFile.exists()) {
                showMissingDocumentDialog(doc);
                return;
            } else if (docFile.length() > 20971520) {
                FaxOutDialogs.showSendAttachmentLimit(this);
                return;
            } else {
                totalSize = docFile.length() + totalSize;
            }
        }
        long maxAttachmentSize = getMaxAttachmentSize();
        if (totalSize >= maxAttachmentSize) {
            // The cast applies before the division, so the dialog receives 20971520 / 1048576 = 20
            // as its megabyte figure.
            FaxOutDialogs.showCheckFileSize(this, (int) maxAttachmentSize / (1024 * 1024));
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            showNoNetworkDialog();
            return;
        } else {
            // Cleared before saving so that onDestroy, reached after sendFax finishes the
            // activity, does not store the sent fax again as a draft.
            shouldSaveDraft = false;
            saveOrSendFax(false);
        }
    }

    public long getMaxAttachmentSize() {
        return 20971520; // 20 MB
    }

    /**
     * On OK, removes the missing entry from the list, refreshes the views and deletes its record
     * through FaxOutDAO by filePath. The send is not retried, so the user must press Send again.
     */
    private void showMissingDocumentDialog(final FaxOutDocumentInfo fileInfo) {
        AlertDialog.Builder dialogBuilder = AppAlertDialog.createKeyBlockingBuilder(this);
        dialogBuilder
                .setTitle(R.string.documents_missed)
                .setIcon(R.drawable.symbol_exclamation)
                .setMessage(R.string.fax_documents_removed)
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                documents.remove(fileInfo);
                                documentAdapter.notifyDataSetChanged();
                                updateDocumentViews(false);
                                FaxOutDAO.deleteRcDocument(FaxOutMainActivity.this, fileInfo.filePath, null);
                                dialog.dismiss();
                            }

                        }).create().show();
    }

    /**
     * Header back button. Unlike onBackPressed it does not first close suggestions, the keyboard
     * or edit mode, and it records a BACK dismissal instead of HARDWARE_BACK.
     */
    @Override
    public void onBackButtonClick() {
        hideKeyboard();
        registerListener(GoBackTracker.DismissMethod.BACK);
        finish();
    }

    /**
     * Calls handleIntent with isFirst false, so faxEntries keeps the value from the first intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent, false);
    }

    /**
     * Merges intent data into the screen in four independent steps, each keyed by its own extras:
     * a draft by outbox id, a single contact, a stored attachment id, and a shared file path.
     * Several can apply in one call. An intent with no extras bundle is ignored completely.
     */
    private void handleIntent(Intent intent, boolean isFirst) {
        if ((intent == null) || (intent.getExtras() == null)) {
            return;
        }
        String action = intent.getAction();

        if (isFirst) {
            faxEntries = intent.getStringExtra("com.ixlevan.android.intent.extra.FAX_OUT_ENTRIES");
        }

        // remove fax outbox item
        if (action != null && action.equals("com.ixlevan.android.intent.action.ACTION_DRAFT_TO_FAX_OUT")) {
            fromDraft = true;
            draftOutboxId = intent.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_DRAFT_TO_FAX_OUT_OUTBOX_ID");
            if (!TextUtils.isEmpty(draftOutboxId)) {
                // get documents related with old fax edit
                ArrayList<FaxOutDocumentInfo> mDocuments = FaxOutUtils.getDocumentListFromDraft(this, draftOutboxId);

                if (mDocuments != null && mDocuments.size() > 0) {
                    documents = mDocuments;
                    documentAdapter.setItems(documents);
                    documentAdapter.notifyDataSetChanged();
                    documentsListView.setSelection(documents.size());
                    updateDocumentViews(false);
                }

                // get contacts related with old fax edit
                ArrayList<ExpandableEditTextContact> contactsFromIntent = FaxOutUtils.getContactListFromDraft(this, draftOutboxId);

                if (contactsFromIntent != null && contactsFromIntent.size() > 0) {
                    contacts = contactsFromIntent;
                    for (ExpandableEditTextContact contact : contacts) {
                        contactEditText.setContact(contact);
                    }
                } else if (!contactEditText.isEditing() && !DeviceUtils.isSamsungSpecificModel()) {
                    contactEditText.showInput();
                }
                restoreCoverPage(draftOutboxId);
            }
        }

        // contacts from send fax entry
        String contactName = intent.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NAME");
        String contactNumber = intent.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER");
        fromScheme = intent.getBooleanExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_FROM_SCHEME", false);

        // With only a number, the display name becomes the number formatted by
        // PhoneParserProvider.formatLocalCanonical, so a number alone still adds a recipient.
        if ((TextUtils.isEmpty(contactName)) && (!TextUtils.isEmpty(contactNumber))) {
            contactName = PhoneParserProvider.formatLocalCanonical(contactNumber);
        }
        if (!TextUtils.isEmpty(contactName)) {
            // A name without a number adds no recipient and only reopens input if the field is
            // editing.
            if (contactNumber != null) {
                long contactId = intent.getLongExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_ID", 0L);
                contactNumber = intent.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER");
                String lookupKey = intent.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY");
                long phoneId = intent.getLongExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_PHONE_ID", 0L);
                // The contact type comes from matching the number against known contacts, and the
                // sendable flag comes from the validator's result.
                Contact.ContactType contactType = MessagesSync.pickContact(ContactMatcher.matchContact(this, contactNumber).contacts, "", contactNumber).sourceType;
                int validationResult = MessageValidator.getValidationResult(this, contactNumber, true);
                ExpandableEditTextContact contact = new ExpandableEditTextContact(this, contactName, contactNumber, isSendableType(validationResult));
                contact.setContactInfo(phoneId, contactId, contactType, lookupKey);
                contactEditText.setContact(contact);
            } else if (contactEditText.isEditing()) {
                contactEditText.showInput();
            }
        }

        // add attachments at first time
        pendingFilePath = intent.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_OUT_FILE");
        // A stored attachment id adds its document when the lookup finds one; the views are
        // refreshed even when the lookup returns null.
        if (!TextUtils.isEmpty(pendingFilePath)) {
            FaxOutDocumentInfo info = FaxOutDAO.getAttachmentByAttId(this, pendingFilePath);
            if (documents == null) {
                documents = new ArrayList<FaxOutDocumentInfo>();
            }
            if (info != null) {
                documents.add(info);
            }
            documentAdapter.notifyDataSetChanged();
            documentsListView.setSelection(documents.size());
            updateDocumentViews(false);
        }

        // add attachment from shared flow
        String attchment_path = intent.getStringExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_PATH");
        // Shared file: it is added only if it exists on disk and its extension maps to a file type
        // other than fax_default.
        if (!TextUtils.isEmpty(attchment_path)) {

            File attch_file = new File(attchment_path);
            if (attch_file.exists()) {
                FaxOutDocumentInfo attch_document_info = new FaxOutDocumentInfo();

                // The file type id is stored in fileKind. The fax_default id marks an unsupported
                // extension, and such a file is not added.
                attch_document_info.fileKind = FaxFileTypes.getFileTypeId(attch_file.getName());
                if (FaxFileTypes.FaxFileType.fax_default.getId() == attch_document_info.fileKind) {
                    FaxOutDialogs.showUnsupportedFile(this, FaxFileTypes.getExtension(attch_file.getName()));
                } else {
                    attch_document_info.fileName = attch_file.getName();

                    // fileSize receives the file length in bytes.
                    attch_document_info.fileSize = attch_file.length();
                    // Both fields start as the original path; for the copied sources below they
                    // are moved to the draft copy.
                    attch_document_info.mimeType = attchment_path;
                    attch_document_info.filePath = attchment_path;
                    if (intent.hasExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_FROM")) {
                        int from = intent.getIntExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_FROM", 0);
                        int cloudFrom = intent.getIntExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_CLOUD_FROM", 2);
                        // Only sources 9, 8 and 1 are copied into the draft directory. Each copy
                        // gets a UUID between base name and extension, so scan.pdf becomes
                        // scan_<uuid>.pdf and repeated shares of one name do not collide. A name
                        // without a dot keeps its whole name and ends in a bare dot.
                        if (from == 9 || from == 8 || from == 1) {
                            // Source 9 logs a photos event. The cloud extra, defaulting to 2,
                            // chooses which cloud source name is logged; a value outside 2, 3 and
                            // 4 logs no cloud event.
                            if (from == 9) {
                                FlurryEvents.logEventWithNamedParam("Fax add document", "Speaker", "Photos");
                            }
                            if (cloudFrom == 3) {
                                FlurryEvents.logEventWithNamedParam("Fax add document", "Speaker", "Box");
                            } else if (cloudFrom == 2) {
                                FlurryEvents.logEventWithNamedParam("Fax add document", "Speaker", "Dropbox");
                            } else if (cloudFrom == 4) {
                                FlurryEvents.logEventWithNamedParam("Fax add document", "Speaker", "Google Drive");
                            }

                            // source keeps the source code (9, 8 or 1). removeDocumentAt and
                            // deleteCheckedDocuments delete the files only of entries whose
                            // source is 9.
                            attch_document_info.source = from;

                            String draftFileName = StringUtils.substringBeforeLast(attch_document_info.fileName, ".") + "_"
                                    + UUID.randomUUID() + "." + StringUtils.substringAfterLast(attch_document_info.fileName, ".");

                            FileUtils.copyFileToDraftDir(attch_file, draftFileName);
                            attch_document_info.filePath = FileUtils.getDraftDirPath(IxleVanApp.getAppContext()) + draftFileName;
                            attch_document_info.mimeType = attch_document_info.filePath;

                            // The original is deleted only for source 9 when the gallery flag is
                            // set, and only after the copy was made.
                            if (from == 9 && intent.getBooleanExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_ATTACHMENT_GALLERY", false)) {
                                FileUtils.deleteFile(attchment_path);
                            }
                        }
                    }

                    if (documents == null) {
                        documents = new ArrayList<FaxOutDocumentInfo>();
                    }

                    documents.add(attch_document_info);

                    // update
                    documentAdapter = null;
                    documentAdapter = new FaxOutListAdapter(this, false, documents);
                    documentsListView.setAdapter(documentAdapter);
                    documentsListView.setSelection(documents.size());
                    updateDocumentViews(false);
                }
            }
        }
    }

    /**
     * Wires the recipient field, the suggestion list, the document buttons, the touch areas,
     * keyboard detection and the edit-mode controls. Every touch listener returns false, so
     * touches still reach the views underneath.
     */
    private void setupListeners() {

        contactEditText.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(
                    CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit refilters the suggest adapter. The filter runs
                // runQueryOnBackgroundThread, whose cursor reaches the list through
                // ActivityHandler message 2, which also shows or hides the list.
                if (editable != null) {
                    if (contactListView.getFirstVisiblePosition() > 0) {
                        contactListView.setSelection(0);
                    }
                    suggestAdapter.getFilter().filter(editable);
                    suggestAdapter.notifyDataSetChanged();
                }
            }
        });

        // Hides suggestions and the keyboard, then after 100 ms opens the contact selector with
        // request code 0. The launch is posted on uiHandler, so a pause within those 100 ms
        // cancels it.
        contactEditText.setAddButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSuggestListVisible(false);
                collapseKeyboard();
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.ixlevan.android.intent.action.LIST_ALL_CONTACTS");
                        intent.putExtra("com.ixlevan.android.intent.extra.CONTACT_SELECTOR_TYPE", 2);
                        intent.setClass(FaxOutMainActivity.this, ContactSelectorActivity.class);
                        startActivityForResult(intent, 0);
                    }

                }, 100);
            }
        });

        // Lets the recipient area grow with its content up to three lines. The cap is three line
        // heights plus top and bottom padding plus one line margin. Example: lineHeight 40,
        // padding 8 and lineMargin 4 give 120 + 16 + 4 = 140, so a currentHeight of 150 fixes the
        // area at 140 and it scrolls, while 100 keeps WRAP_CONTENT.
        contactEditText.setOnHeightChangedListener(new ExpandableEditText.OnHeightChangedListener() {
            @Override
            public void onHeightChanged(int currentHeight, int lineHeight, int padding, int lineMargin) {


                // A zero height or line height skips the update.
                if (currentHeight == 0 || lineHeight == 0) {
                    return;
                }
                int maxHeight = lineHeight * 3 + padding * 2 + lineMargin;
                int scrollViewHeight = itemsScrollView.getHeight();
                int desiredHeight = (currentHeight >= maxHeight) ? maxHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
                if (scrollViewHeight != desiredHeight) {
                    ViewGroup.LayoutParams params = itemsScrollView.getLayoutParams();
                    params.height = desiredHeight;
                    itemsScrollView.setLayoutParams(params);
                }
            }
        });
        contactListView.setOnTouchListener(new ListTouchListener(FaxOutMainActivity.this));

        // Opens the document source picker with request code 1; onActivityResult adds a document
        // only when the result code is 1.
        com.appdynamics.eumagent.runtime.g.a(addFilesButton, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                resetInputFocus();
                collapseKeyboard();
                Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_ADD_DOCUMENTS_TO_FAX_OUT");
                intent.putExtra("SELECT_DOCUMENT_FROM_FAX_OUT", true);
                intent.putExtra("FAX_OUT_FROM_LEVEL", 2);
                intent.setClass(FaxOutMainActivity.this, FaxOutSelectSourceActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        // Enters edit mode by swapping in a selecting adapter wired to this activity's selection
        // callbacks, and turns off swipe removal while items are being selected.
        com.appdynamics.eumagent.runtime.g.a(editFilesButton, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                resetInputFocus();
                collapseKeyboard();
                inEditMode = true;
                documentAdapter = null;

                documentAdapter = new FaxOutListAdapter(FaxOutMainActivity.this, true, documents);
                documentsListView.setAdapter(documentAdapter);
                documentAdapter.setSelectionListener(FaxOutMainActivity.this);
                updateDocumentViews(true);
                documentsListView.setRemoveable(false);
            }
        });

        findViewById(R.id.fax_out_button_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetInputFocus();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    collapseKeyboard();
                }
                return false;
            }
        });

        documentsListView.setOutSideTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetInputFocus();
                if (keyboardState == 1) {
                    collapseKeyboard();
                }
                return false;
            }
        });

        findViewById(R.id.fax_out_content_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (keyboardState == 1) {
                        collapseKeyboard();
                    }
                }
                resetInputFocus();
                return false;
            }
        });

        // Opens the cover page picker with request code 3, passing the current row and note so it
        // starts from them.
        com.appdynamics.eumagent.runtime.g.a(coverPageLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetInputFocus();
                collapseKeyboard();
                Intent intent = new Intent(FaxOutMainActivity.this, CoverPageActivity.class);
                intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX", coverPageIndex);
                intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE", coverPageNote);
                startActivityForResult(intent, 3);
            }
        });

        inputMethodImageView.setOnInputMethodUIChangeListener(new InputMethodImageView.InputMethodUIChangeListener() {


            @Override
            public void onInputMethodChanged(boolean keyboardShown, int keyboardHeight) {
            }


            // Infers whether the keyboard is shown from the visible window frame: a frame bottom
            // equal to the screen height means no keyboard. It returns the hidden height; e.g. a
            // 1920-pixel screen with the frame bottom at 1100 returns 820 and sets keyboardState
            // to 1.
            @Override
            public int adjustHeight(int keyboardHeight) {
                DisplayMetrics dm = getDisplayMetrics();
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                //if the keyboard is hidden
                if (r.bottom == dm.heightPixels) {
                    keyboardState = 0;
                    contactEditText.setKeyboardVisible(false);
                } else {
                    keyboardState = 1;
                    contactEditText.setKeyboardVisible(true);
                }
                return dm.heightPixels - r.bottom;
            }
        });

        com.appdynamics.eumagent.runtime.g.a(deleteControlsLayout.findViewById(R.id.done_checked_documents), new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                exitEditMode();
            }
        });

        // Deletes before leaving edit mode, because the selection is held by the current adapter
        // and exitEditMode replaces it.
        com.appdynamics.eumagent.runtime.g.a(deleteControlsLayout.findViewById(R.id.delete_checked_documents), new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                collapseKeyboard();
                deleteCheckedDocuments();
                exitEditMode();
            }
        });
    }

    /**
     * Switches back to a non-selecting adapter over the same list and turns swipe removal back on.
     */
    private void exitEditMode() {
        collapseKeyboard();
        inEditMode = false;

        documentAdapter = null;
        documentAdapter = new FaxOutListAdapter(this, false, documents);
        documentsListView.setAdapter(documentAdapter);

        updateDocumentViews(false);
        documentsListView.setRemoveable(true);


    }

    /**
     * Each checked document is removed on its own try, so one failure does not stop the rest.
     * Files are deleted only for source == 9.
     */
    private void deleteCheckedDocuments() {
        // documents.remove(doc) removes the first entry equal to doc. Entries are removed only
        // while the list is non-empty.
        for (FaxOutDocumentInfo doc : documentAdapter.getSelectedItems()) {
            try {
                if (documents != null && documents.size() > 0) {
                    if (doc != null && doc.source == 9) {
                        FaxOutDAO.deleteAttachment(this, doc.filePath, doc.mimeType);
                    }
                    documents.remove(doc);
                }
            } catch (Throwable ex) {
                // ignore
            }
        }
        documentAdapter.clearSelection();

        documentAdapter.notifyDataSetChanged();
        // Only an emptied list switches the views to the empty state here; the delete button calls
        // exitEditMode right after, which refreshes the rest.
        if (documents.isEmpty()) {
            updateDocumentViews(false);
        }

    }


    @Override
    public void onSelectionEmptyChanged(boolean isEmpty) {
        deleteControlsLayout.findViewById(R.id.delete_checked_documents).setEnabled(isEmpty);
    }

    /**
     * The label is the delete string followed by a space and the count, e.g. three selected items
     * give the string plus " 3"; a count of zero or less shows the string alone.
     */
    @Override
    public void onSelectionCountChanged(int selectedCount) {
        ((TextView) deleteControlsLayout.findViewById(R.id.delete_checked_documents))
                .setText(getResources().getText(R.string.delete)
                        + (selectedCount <= 0 ? "" : " " + selectedCount));
    }

    /**
     * Read once and cached; later calls return the same metrics object.
     */
    private DisplayMetrics getDisplayMetrics() {
        if (displayMetrics == null) {
            Display display = getWindowManager().getDefaultDisplay();
            displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
        }
        return displayMetrics;
    }

    /**
     * Handles three request codes: 0 is the contact selector, 1 the document source picker, 3 the
     * cover page picker. Each branch ignores a null result intent. The contact branch adds the
     * recipient whatever the result code, and a missing contact type becomes UNKNOW.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (data != null) {
                String contactName = data.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NAME");
                String contactNumber = data.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER");
                String lookupKey = data.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY");
                long contactPhoneId = data.getLongExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_PHONE_ID", 0L);
                long contactId = data.getLongExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_ID", 0L);
                Contact.ContactType contactType = (Contact.ContactType) data.getSerializableExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_TYPE");
                if (contactType == null) {
                    contactType = Contact.ContactType.UNKNOW;
                }
                int validationResult = MessageValidator.getValidationResult(this, contactNumber, true);
                ExpandableEditTextContact contact = new ExpandableEditTextContact(this, contactName, contactNumber, isSendableType(validationResult));
                contact.setContactInfo(contactPhoneId, contactId, contactType, lookupKey);
                FlurryEvents.logEventWithNamedParam("Add Fax Recipients", "Methods", "Add by Taping Add Recipient Button");
                contactEditText.setContact(contact);
                contactEditText.setKeyboardVisible(false);
            }
        } else if (requestCode == 1) {
            // A document is added only when the result code is 1. An unknown attachment id returns
            // at once, which also skips the keyboard refresh below.
            if (data != null && resultCode == 1) {
                pendingFilePath = data.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_OUT_ADD_DOCUMENT");
                int doc_from = data.getIntExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_FROM", 0);
                if (doc_from == 0) {
                    FlurryEvents.logEventWithNamedParam("Fax add document", "Speaker", "Documents");
                }
                FaxOutDocumentInfo info = FaxOutDAO.getAttachmentByAttId(this, pendingFilePath);

                if (info == null) {
                    return;
                }
                if (documents == null) {
                    documents = new ArrayList<FaxOutDocumentInfo>();
                }
                documents.add(info);

                // update
                documentAdapter = new FaxOutListAdapter(this, false, documents);
                documentsListView.setAdapter(documentAdapter);
                documentsListView.setSelection(documents.size());
                updateDocumentViews(false);
            }
            if (contactEditText.shouldShowKeyboard()) {
                contactEditText.setKeyboardVisible(false);
                contactEditText.refreshItems();
            }
        } else if (requestCode == 3) {
            if (data != null) {
                // A missing index leaves the current row unchanged; the default row is used only
                // if the extra exists but cannot be read as an int. The note is replaced only when
                // its extra is present.
                if (data.hasExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX")) {
                    coverPageIndex
                            = data.getIntExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX", coverPageTemplate.getDefaultRow());
                    setCoverPageLabel(coverPageTemplate.getName(this, coverPageIndex));
                }
                if (data.hasExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE")) {
                    coverPageNote = data.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE");
                }
            }
            if (contactEditText.shouldShowKeyboard()) {
                contactEditText.setKeyboardVisible(false);
                contactEditText.refreshItems();
            }
        }
    }

    /**
     * Uses the recipient field's window token, so it works wherever focus is, unlike
     * collapseKeyboard; it leaves keyboardState unchanged.
     */
    private void hideKeyboard() {
        //force to hide keyboard
        inputMethodManager.hideSoftInputFromWindow(contactEditText.getWindowToken(), 0);
    }

    /**
     * Showing the suggestion list hides the content layout, and hiding it shows the layout again,
     * so at most one of them is visible.
     */
    private void setSuggestListVisible(boolean visible) {
        if (visible) {
            contactListView.setVisibility(View.VISIBLE);
            if (contentLayout.getVisibility() == View.VISIBLE) {
                contentLayout.setVisibility(View.GONE);
            }
        } else {
            contactListView.setVisibility(View.GONE);
            if (contentLayout.getVisibility() == View.GONE) {
                contentLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the document area's visibility and button states from the documents list and the
     * edit-mode flag, and also stores that flag in the inEditMode field. With documents: edit mode
     * shows the delete controls and disables edit and add, while normal mode enables edit and
     * shows add only if UserInfoUtils.isFeatureAvailable. With no documents: the empty hint and
     * add button are shown, and the list, edit button and delete controls are hidden.
     */
    private void updateDocumentViews(final boolean inEditMode) {
        this.inEditMode = inEditMode;
        if (documents != null && documents.size() > 0) {
            documentsListView.setVisibility(View.VISIBLE);
            addDocumentTextView.setVisibility(View.GONE);
            deleteControlsLayout.setVisibility(inEditMode ? View.VISIBLE : View.GONE);

            editFilesButton.setVisibility(View.VISIBLE);

            if (inEditMode) {
                // Delete starts disabled; onSelectionEmptyChanged changes it as items are
                // selected.
                deleteControlsLayout.findViewById(
                        R.id.delete_checked_documents).setEnabled(false);

                editFilesButton.setEnabled(false);
                addFilesButton.setVisibility(View.VISIBLE);
                addFilesButton.setEnabled(false);
            } else {
                if (UserInfoUtils.isFeatureAvailable(this)) {
                    addFilesButton.setVisibility(View.VISIBLE);
                    addFilesButton.setEnabled(true);
                } else {
                    addFilesButton.setVisibility(View.GONE);
                }
                editFilesButton.setEnabled(true);
            }
        } else {
            documentsListView.resetItems(true);
            addDocumentTextView.setVisibility(View.VISIBLE);
            documentsListView.setVisibility(View.GONE);
            editFilesButton.setVisibility(View.GONE);
            addFilesButton.setEnabled(true);
            deleteControlsLayout.setVisibility(View.GONE);
            addFilesButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the input focus and adds the recipient typed so far, if any.
     */
    private void resetInputFocus() {
        // Runs with no latch on the calling thread, so typed text is searched and added before
        // focus moves away.
        resolveTypedContact(null);
        // Moving focus to the cover page label takes it away from the recipient field.
        coverPageTextView.requestFocus();
        contactEditText.dismissInput();
    }

    /**
     * Create a recipient from the first row of a query cursor, or from the typed text when the
     * cursor has no match.
     *
     * @param cursor - the cursor assigned to the recipient
     * @return - the recipient to be added
     */
    private ExpandableEditTextContact contactFromCursor(Cursor cursor) {
        String recipientString = contactEditText.getInputText();
        String lookupNumber = recipientString;
        // A match at row 0 of the exact search wins; contactAtPosition closes the cursor in either
        // case.
        ExpandableEditTextContact contact = contactAtPosition(cursor, 0);
        if (contact != null) {
            return contact;
        }
        //we have no found a match, so we create a simple number recipient
        int validationResult = MessageValidator.getValidationResult(this, lookupNumber, true);
        boolean numberIsValid = isSendableType(validationResult);
        // A sendable typed number is normalized: its local canonical form becomes the label and
        // its E.164 form the number. Otherwise the raw text is used for both and the contact is
        // flagged as not sendable.
        if (numberIsValid) {
            PhoneParser parsedNumber = PhoneParserProvider.parse(lookupNumber);
            contact = new ExpandableEditTextContact(
                    this, parsedNumber.getLocalCanonical(), parsedNumber.getE164(), true);
        } else {
            contact = new ExpandableEditTextContact(this, recipientString, recipientString, false);
        }
        return contact;
    }

    /**
     * Transform the cursor row at the given position into a recipient. The cursor is closed afterwards.
     *
     * @param cursor - the contacts cursor
     * @return - the recipient that matches the cursor item
     */
    private ExpandableEditTextContact contactAtPosition(Cursor cursor, int position) {
        ExpandableEditTextContact contact;
        try {
            if (cursor == null) {
                return null;
            }
            //move cursor to the desired position
            if (!cursor.moveToPosition(position)) {
                return null;
            }
            // Column positions are fixed: 1 name, 2 number, 4 contact id, 5 phone id, 6 lookup
            // key, 7 contact type ordinal (bindView also reads 3 as the type label), so both
            // search queries must return columns in this order.
            String name = cursor.getString(1);
            String phoneNumber = cursor.getString(2);
            String lookupKey = cursor.getString(6);
            long contactId = cursor.getLong(4);
            long phoneNumberId = cursor.getLong(5);
            // An ordinal outside the enum throws, and the catch turns that into a null result.
            Contact.ContactType contactType = Contact.ContactType.values()[cursor.getInt(7)];
            int validationResult = MessageValidator.getValidationResult(this, phoneNumber, true);
            boolean numberIsSendable = isSendableType(validationResult);
            contact = new ExpandableEditTextContact(this, name, phoneNumber, numberIsSendable);
            contact.setContactInfo(phoneNumberId, contactId, contactType, lookupKey);
            return contact;
        } catch (Exception ex) {
            Logger3.error("[RC]FaxOutMainActivity", "setToContact error: ", ex);
            return null;
        } finally {
            // Closed on success as well, so a cursor cannot be read again after one call.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    /**
     * Whether the validation code allows sending a fax to the number.
     *
     * @param validatorCode the result of running the recipient number through the message validator
     * @return if the code belongs to a sendable number
     */
    private boolean isSendableType(int validatorCode) {

        // True only when isFailureCode accepts the code and it is not VALIDATION_OK;
        // checkAndSendRecipients applies the same test inline.
        boolean isValidNumber =
                MessageValidator.isFailureCode(validatorCode);
        return isValidNumber && validatorCode != MessageValidator.VALIDATION_OK;

    }

    /**
     * Execute query for the entered recipient an parse it into a cursor. If a latch is provided,
     * decrement it when the operation is completed.
     *
     * @param latch (nullable) a latch that in decremented after operation is completed
     */
    private void resolveTypedContact(CountDownLatch latch) {

        try {

            // Ends the IME composing state before the text is read.
            contactEditText.getInputView().clearComposingText();
            // check single contact
            if (!TextUtils.isEmpty(contactEditText.getInputText())) {
                final ContactSearchHelper helper = new ContactSearchHelper(getApplicationContext());
                Cursor cursor = helper.query(
                        UriHelper.buildSearchUri("exact_search_no_ext"),
                        null, contactEditText.getInputText(), null, null);
                FlurryEvents.logEventWithNamedParam(
                        "Add Fax Recipients", "Methods", "Add by Input Recipient Directly");
                contactEditText.setContact(contactFromCursor(cursor));
            }

        } finally {
            try {
                // Counts down only from 1 and only inside finally, so a waiting executor task is
                // released even if the search throws.
                if (latch != null && latch.getCount() == 1) {
                    latch.countDown();
                }
            } catch (Exception e) {
                // do nothing
            }
        }

    }


    /**
     * Does nothing while keyboardState is already 1. toggleSoftInput flips the keyboard rather
     * than forcing it open, so this guard and an accurate keyboardState are what prevent it from
     * being closed instead.
     */
    private void showKeyboard() {
        if (keyboardState != 1 && inputMethodManager != null) {
            keyboardState = 1;
            contactEditText.setKeyboardVisible(true);
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows the input before super.onResume, 800 ms later when
     * DeviceUtils.isSamsungSpecificModel() is true and at once otherwise. It then turns
     * shouldSaveDraft back on, and if the field is editing it opens the keyboard after 400 ms, or
     * 800 ms on the first resume after a scheme launch.
     */
    @Override
    public void onResume() {
        if (DeviceUtils.isSamsungSpecificModel()) {
            contactEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ((contactEditText != null) && !isDestroyed()) {
                        contactEditText.showInput();
                    }
                }
            }, 800);
        } else {
            contactEditText.showInput();
        }

        super.onResume();
        shouldSaveDraft = true;
        if (documentsListView != null) {
            documentsListView.resetItems(false);
        }

        if (contactEditText != null) {
            if (contactEditText.isEditing()) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard();
                    }
                }, fromScheme ? 800 : 400);
            }
        }
        fromScheme = false;
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }


    /**
     * Saves the current fax as a draft if needed.
     */
    @Override
    public void onDestroy() {
        Logger3.info("[RC]FaxOutMainActivity", "onDestroy");
        try {
            // Exceptions from the final save are caught and ignored, so destruction goes on.
            if (shouldSaveDraft) {
                saveOrSendFax(true); // save as draft
                shouldSaveDraft = false;
            }
        } catch (Exception ignore) {
        }
        // Queued saves still run; the pool threads end once they finish.
        executor.shutdown();
        super.onDestroy();
        // Cleared after super; onPause checks it for null before use.
        uiHandler = null;
    }

    /**
     * An open cover page conflict dialog is dismissed and resolved as if OK were pressed,
     * resetting the cover page to default. All queued uiHandler work, such as a delayed picker
     * launch or keyboard opening, is dropped.
     */
    @Override
    protected void onPause() {
        Logger3.debug("[RC]FaxOutMainActivity", getLocalClassName() + " onPause");
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            resetCoverPageToDefault();
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        collapseKeyboard();
        super.onPause();
    }

    /**
     * Refreshes the recipient items and reruns the suggestion filter on the text already typed, so
     * reopening the field brings matching suggestions back.
     */
    @Override
    public void onContactEditClick() {
        if (contactEditText != null) {
            contactEditText.refreshItems();
            if (!TextUtils.isEmpty(contactEditText.getInputText())) {
                suggestAdapter.getFilter().filter(contactEditText.getInputText());
                suggestAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Swipe removal. Deletes the stored file only for source 9 entries, then removes the entry by
     * index; any exception, such as one from an index out of range, is caught and ignored.
     */
    private void removeDocumentAt(int docPostion) {
        try {
            if (documents != null && documents.size() > 0) {

                FaxOutDocumentInfo doc = documents.get(docPostion);
                if (doc != null && doc.source == 9) {
                    FaxOutDAO.deleteAttachment(this, doc.filePath, doc.mimeType);
                }

                documents.remove(docPostion);
                documentAdapter.notifyDataSetChanged();
                if (documents.isEmpty()) {
                    updateDocumentViews(false);
                }
            }
        } catch (Throwable ex) {
            // ignore
        }
    }

    /**
     * Acts only when some view has focus; otherwise the keyboard and keyboardState are left as
     * they are.
     */
    private void collapseKeyboard() {
        if (inputMethodManager != null && getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
            keyboardState = 0;
            contactEditText.setKeyboardVisible(false);
        }
    }

    /**
     * IME Next adds the typed text as a recipient if there is any; with nothing to add it clears
     * focus and hides the keyboard.
     */
    @Override
    public void onClickNext() {
        if (!addTypedRecipient()) {
            resetInputFocus();
            collapseKeyboard();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    /**
     * Resolves the typed recipient on the calling thread first, then on the executor gathers
     * recipients and saves a FaxDraft if there are documents, recipients or cover page changes.
     * After a save it deletes the draft being edited, stores the chosen cover page as the default
     * for the language, and posts message 1 or 2 to sendHandler. If nothing is worth saving and
     * the screen came from a draft, that draft is deleted.
     */
    private void saveOrSendFax(final boolean isDraft) {
        if (contacts != null) {
            contacts.clear();
        } else {
            contacts = new ArrayList<ExpandableEditTextContact>();
        }

        // resolveTypedContact counts the latch down before returning on this thread, so await
        // returns at once; the latch orders the background read after the typed recipient is
        // added.
        final CountDownLatch latch = new CountDownLatch(1);
        resolveTypedContact(latch);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    Logger3.error("[RC]FaxOutMainActivity", "error: " + e.getMessage());
                }

                ArrayList<ExpandableEditTextContact> contactsFromEdit = contactEditText.getContacts();
                if (contactsFromEdit != null && contactsFromEdit.size() > 0) {
                    contacts.addAll(contactsFromEdit);
                }

                if ((documents != null && documents.size() > 0)
                        || (contacts != null && contacts.size() > 0) || hasUnsavedChanges()) {
                    FaxDraft fax = new FaxDraft();
                    fillFaxParams(isDraft, fax);
                    String outboxId = FaxOutDAO.saveDraft(FaxOutMainActivity.this, fax);

                    // Continues when the new save produced an id or an older draft id exists;
                    // draftOutboxId is passed to deleteOutbox as it is, null for a fax that did
                    // not come from a draft.
                    if (!TextUtils.isEmpty(outboxId) || !TextUtils.isEmpty(draftOutboxId)) {
                        // DB operation
                        FaxOutDAO.deleteOutbox(FaxOutMainActivity.this, draftOutboxId);
                        // The previous default is read before saveDefaultCoverPage overwrites it,
                        // so arg1 below compares the chosen row with the old default.
                        int curCoverPageIndex = CoverPageLoader.getDefaultCoverPageIndex(
                                FaxOutMainActivity.this, coverPageTemplate, appLanguage);
                        CoverPageLoader.saveDefaultCoverPage(
                                FaxOutMainActivity.this, appLanguage.getLocale().toString(),
                                coverPageTemplate.getPageId(coverPageIndex));

                        // Send
                        if (isDraft) {
                            // Removing earlier messages of the same kind first leaves at most one
                            // of them queued.
                            sendHandler.removeMessages(1);
                            sendHandler.sendEmptyMessage(1);
                            FlurryEvents.logSecondLevelFaxClose("Save Draft");
                        } else { // send fax
                            sendHandler.removeMessages(2);
                            Message message = sendHandler.obtainMessage();
                            message.what = 2;
                            message.obj = outboxId;
                            message.arg1 = (curCoverPageIndex == coverPageIndex) ? -1 : 1;
                            sendHandler.sendMessage(message);
                            FlurryEvents.logSecondLevelFaxClose("Send");
                        }
                    }
                } else if (fromDraft) {
                    // nothing to save, discard as draft
                    FaxOutDAO.deleteOutbox(FaxOutMainActivity.this, draftOutboxId);
                }
            }
        });
    }

    /**
     * Puts the cover page id into resolution and the note into coverPageText, and sets isValid
     * from isDraft. An empty recipient list gets one empty contact, so fax.contacts is never
     * empty.
     */
    private void fillFaxParams(boolean isDraft, FaxDraft fax) {
        fax.resolution = coverPageTemplate.getPageId(coverPageIndex);
        fax.coverPageText = coverPageNote;
        if (contacts.isEmpty()) {
            ExpandableEditTextContact emptyContact = new ExpandableEditTextContact();
            contacts.add(emptyContact);
            fax.contacts = contacts;
        } else {
            fax.contacts = contacts;
        }
        fax.documents = documents;
        fax.isValid = isDraft;
    }

    /**
     * Starts FaxOutRunnable through SyncStatus with the faxEntries from the first intent,
     * broadcasts ACTION_SEND_FAX_TO_FINISH, marks the dismissal as ignored and finishes. An empty
     * outbox id does nothing and the screen stays open.
     */
    private void sendFax(String outboxId, boolean containBoxAttachment) {
        if (TextUtils.isEmpty(outboxId)) {
            return;
        }

        Toast.makeText(this, R.string.faxout_sending_in_progress, Toast.LENGTH_LONG).show();
        SyncStatus.execute(new FaxOutRunnable(outboxId, faxEntries, containBoxAttachment));
        sendBroadcast(new Intent("com.ixlevan.android.intent.action.ACTION_SEND_FAX_TO_FINISH"));

        listenerRegistry.setDismissMethod(GoBackTracker.DismissMethod.IGNORE);
        finish();
    }

    /**
     * Restores the draft's cover page and note. If the template for the app language still has the
     * stored page id, that row is chosen, and a stored locale that differs is updated. Otherwise,
     * when the language changed, the old-language name is shown until the dialog's OK resets to
     * the default; when it did not, the template no longer has that page and the same reset
     * follows its dialog. The note is read last once a row exists.
     */
    private void restoreCoverPage(String outboxId) {
        Cursor cursor = FaxOutDAO.getCoverPageCursor(this, draftOutboxId);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            int columnIndex = cursor.getColumnIndex("COVER_PAGE_ID");
            int subjectIndex = cursor.getColumnIndex("SUBJECT");
            int coverPageId = cursor.getInt(columnIndex);


            // compare language after add document, the CoverPageLocale may not be default, but it is ok here
            Locale cursorLanguage = ExemptActivity.parseLocale(
                    cursor.getString(cursor.getColumnIndex("COVER_PAGE_LOCALE")));
            // This template, loaded for the app language's locale, decides whether the stored page
            // id is still offered.
            CoverPageTable curCoverPageTemplate = CoverPageLoader.load(this, appLanguage.getLocale());
            if (curCoverPageTemplate.containsPageId(coverPageId)) {
                // if current cover page contains cover page id, set index to it
                coverPageIndex = coverPageTemplate.getRowByPageId(coverPageId);
                setCoverPageLabel(coverPageTemplate.getName(this, coverPageIndex));
                // check language change
                if (cursorLanguage != null && !cursorLanguage.equals(appLanguage.getLocale())) {
                    FaxOutDAO.updateCoverPage(this, coverPageTemplate.getPageId(coverPageIndex), appLanguage, draftOutboxId);
                }
            } else if (cursorLanguage != null) { // fall back to default cover page
                if (!cursorLanguage.equals(appLanguage.getLocale())) { // language changed

                    // show the cover page of the draft's language until the user confirms the reset
                    LocaleManager.log("[RC]FaxOutMainActivity", "languageConflictResolvingFlow: app language was changed,"
                            + " set the cover page to default");

                    CoverPageTable coverPageTableOldLanguage = CoverPageLoader.load(this, cursorLanguage);
                    // coverPageIndex now refers to a row of the old-language table until
                    // resetCoverPageToDefault runs.
                    coverPageIndex = coverPageTableOldLanguage.getRowByPageId(coverPageId);
                    setCoverPageLabel(coverPageTableOldLanguage.getName(this, coverPageIndex));
                    AlertDialog.Builder builder = LanguageConflictDialogs.createLanguageChangedBuilder(this, appLanguage);
                    builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            resetCoverPageToDefault();
                        }
                    })
                            .setCancelable(false);
                    currentDialog = builder.create();
                    currentDialog.show();
                } else { // language is the same, show alert for cover page template changing

                    LocaleManager.log("[RC]FaxOutMainActivity", "languageConflictResolvingFlow: cover page template was changed,"
                            + " set the cover page to default");

                    AlertDialog.Builder builder = LanguageConflictDialogs.createTemplateChangedBuilder(this, appLanguage);
                    builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            resetCoverPageToDefault();
                        }
                    })
                            .setCancelable(false);
                    currentDialog = builder.create();
                    currentDialog.show();
                }
            }
            coverPageNote = cursor.getString(subjectIndex);
            cursor.close();
        }
    }

    /**
     * Also writes the default page id to the draft's record, so the stored draft matches the label
     * shown.
     */
    private void resetCoverPageToDefault() {
        coverPageIndex = coverPageTemplate.getDefaultRow();
        FaxOutDAO.updateCoverPage(this, coverPageTemplate.getPageId(coverPageIndex), appLanguage, draftOutboxId);
        setCoverPageLabel(coverPageTemplate.getName(this, coverPageIndex));
    }

    /**
     * Save draft turns shouldSaveDraft back on after saveOrSendCheck cleared it and finishes, so
     * onDestroy stores the fax as a draft. Cancel leaves the screen unchanged, with
     * shouldSaveDraft off until the next onResume.
     */
    private void showNoNetworkDialog() {

        AlertDialog.Builder dialogBuilder = AppAlertDialog.createKeyBlockingBuilder(this);
        dialogBuilder
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(R.string.faxout_no_network_dialog_title)
                .setMessage(R.string.faxout_no_network_dialog_message)
                .setPositiveButton(R.string.save_draft,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                shouldSaveDraft = true;
                                listenerRegistry.setDismissMethod(GoBackTracker.DismissMethod.IGNORE);
                                finish();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // unused
                            }
                        })
                .create().show();
    }


    /**
     * Returns true only when every recipient passes. First pass: an unverified recipient whose
     * parsed number is in the cache's fax-disabled list stops with an error. Second pass: each
     * number must pass isFailureCode, differ from VALIDATION_OK, and then get 0 from
     * checkInternationalCall. The first failure shows one dialog and returns false.
     */
    private boolean checkAndSendRecipients(ArrayList<ExpandableEditTextContact> currentRecipients) {
        if (currentRecipients == null || currentRecipients.size() == 0) {
            // no recipient
            createErrorDialog(getResources().getString(R.string.faxout_no_recipient),
                    getResources().getString(R.string.faxout_no_recipient_message)).show();
            return false;
        }

        for (ExpandableEditTextContact c : currentRecipients) {
            if (!c.verified) {
                String number = c.number;
                PhoneParser phoneParser = PhoneParserProvider.parse(c.number);
                ArrayList<String> gsoNumbers = SpecialNumberCache.getFaxOutDisabledNumbers();
                int title = -1, message = -1;
                if (phoneParser != null && SpecialNumberCache.listContains(gsoNumbers, phoneParser)) {
                    message = R.string.send_fax_to_special_number_message;
                    title = R.string.send_fax_to_special_number_error_message_title;
                }

                if (message > -1) {
                    String messageString = getResources().getString(message, number, number);
                    createErrorDialog(getResources()
                            .getString(title), messageString).show();
                    return false;
                }
            }
        }

        for (ExpandableEditTextContact c : currentRecipients) {
            int validationResult = MessageValidator.getValidationResult(this, c.number, true);
            boolean isValidNumber = MessageValidator.isFailureCode(validationResult);
            // The wording depends on the count: one recipient gets specific messages, several get
            // a general one, while codes 6 and 5, the free-trial and paid-account international
            // permission errors, read the same in both cases.
            boolean isSingleContact = currentRecipients.size() == 1;
            isValidNumber
                    = isValidNumber && validationResult != MessageValidator.VALIDATION_OK;
            String c_number = c.number;
            if (isValidNumber) {
                validationResult = MessageValidator.checkInternationalCall(this, c_number);
                if (validationResult == 0) {
                    continue;
                }
            }
            if (isSingleContact) {
                // Reached with VALIDATION_OK when the first test rejected the code, since only
                // codes that passed it are replaced by checkInternationalCall.
                if (validationResult == MessageValidator.VALIDATION_OK) {
                    createErrorDialog(
                            getResources().getString(R.string.fax_out_alert_dialog_title),
                            getResources().getString(R.string.fax_out_alert_dialog_message))
                            .show();
                } else if (validationResult == 6) {
                    createErrorDialog(getResources().getString(R.string.can_not_send_international_fax),
                            getResources().getString(R.string.no_international_fax_permission_for_free_trial))
                            .show();
                } else if (validationResult == 5) {
                    createErrorDialog(getResources().getString(R.string.can_not_send_international_fax),
                            getResources().getString(R.string.no_international_fax_permission_for_paid_account))
                            .show();
                } else {
                    // show invalid recipient message
                    createErrorDialog(getResources().getString(R.string.fax_out_alert_dialog_title),
                            getResources().getString(R.string.faxout_invalid_recipient_message))
                            .show();
                }
            } else {
                if (validationResult == 6) {
                    createErrorDialog(getResources().getString(R.string.can_not_send_international_fax),
                            getResources().getString(R.string.no_international_fax_permission_for_free_trial))
                            .show();
                } else if (validationResult == 5) {
                    createErrorDialog(getResources().getString(R.string.can_not_send_international_fax),
                            getResources().getString(R.string.no_international_fax_permission_for_paid_account))
                            .show();
                } else {
                    // show invalid recipients message
                    createErrorDialog(getResources().getString(R.string.faxout_invalid_recipients),
                            getResources().getString(R.string.faxout_invalid_recipients_message))
                            .show();
                }
            }

            return false;
        }
        // no invalid recipient, all recipient valid
        return true;
    }

    /**
     * Builds the dialog without showing it. OK dismisses it and asks the recipient field to show
     * the keyboard again so the entry can be corrected.
     */
    private Dialog createErrorDialog(String title, String message) {
        return AppAlertDialog.createKeyBlockingBuilder(this)
                .setTitle(title).setMessage(message)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (contactEditText != null) {
                            contactEditText.setKeyboardVisible(true);
                        }
                    }
                }).create();
    }

    /**
     * A non-empty note, or a row other than the language's default, counts as a change, so a fax
     * whose only content is a cover page choice is still saved as a draft.
     */
    private boolean hasUnsavedChanges() {
        return !TextUtils.isEmpty(coverPageNote)
                || coverPageIndex != CoverPageLoader.getDefaultCoverPageIndex(this, coverPageTemplate, appLanguage);
    }


    /**
     * Scrolls the recipient area to its bottom, at the measured height of the item container, so
     * the newest entries are in view.
     */
    @Override
    public void onAfterShowAllItems() {
        itemsScrollView.setSmoothScrollingEnabled(true); // to perform smooth scrolling
        itemsScrollView.smoothScrollTo(0, itemContainer.getMeasuredHeight());
    }

    /**
     * Routes the field's back key through onBackPressed so it follows the same one-layer-per-press
     * order.
     */
    @Override
    public boolean onDispatchKeyBack() {
        onBackPressed();
        return true;
    }

    /**
     * Carries the exact-search cursor from VerifyContactRunnable to ActivityHandler; the text
     * argument is not stored.
     */
    private class SearchResult {
        Cursor cursor;

        public SearchResult(Cursor result, String contactText) {
            cursor = result;
        }
    }

    /**
     * Runs the exact search on its own thread and posts the result as message 1; contactFromCursor
     * then reads and closes the cursor on the main thread.
     */
    private class VerifyContactRunnable implements Runnable {
        private String contactText;

        public VerifyContactRunnable(String contactText) {
            this.contactText = contactText;
        }

        @Override
        public void run() {
            ContactSearchHelper cursorHelper = new ContactSearchHelper(getApplicationContext());
            Cursor cursor = cursorHelper.query(UriHelper.buildSearchUri("exact_search_no_ext"),
                    null, contactText, null, null);
            SearchResult result = new SearchResult(cursor, contactText);

            Message m = handler.obtainMessage(1, result);
            handler.sendMessage(m);
        }
    }

    class ContactViewHolder {
        public TextView nameView;
        public TextView typeView;
        public TextView numberView;
    }

    /**
     * Holds the activity weakly so queued messages do not keep it reachable, and messages that
     * arrive after it is collected are dropped. Message 1 adds the exact-search recipient; message
     * 2 shows the suggestion list for an open, non-empty cursor and hides it otherwise.
     */
    protected static class ActivityHandler extends Handler {

        private final WeakReference<FaxOutMainActivity> activityRef;

        public ActivityHandler(FaxOutMainActivity activity) {
            activityRef = new WeakReference<FaxOutMainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FaxOutMainActivity obj
                    = activityRef.get();
            if (obj == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    SearchResult result = (SearchResult) msg.obj;
                    obj.contactEditText.setContact(obj.contactFromCursor(result.cursor));
                    return;
                case 2:
                    Cursor cursor = (Cursor) msg.obj;

                    if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                        obj.setSuggestListVisible(true);
                        // CursorAdapter.changeCursor closes the cursor it replaces.
                        obj.suggestAdapter.changeCursor(cursor);
                    } else {
                        obj.setSuggestListVisible(false);
                    }

                    return;
            }
        }
    }

    /**
     * Suggestion adapter backed by the fuzzy contact search. A query sends its cursor to
     * ActivityHandler, which shows the list and installs the cursor, and also returns it to the
     * adapter's filter.
     */
    class SuggestAdapter extends ResourceCursorAdapter {

        public SuggestAdapter(Context context) {
            super(context, R.layout.quick_search_contact_item, null);
        }

        /**
         * Queries with the field's current text rather than the constraint passed in, so it always
         * searches the latest input.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            final ContactSearchHelper helper = new ContactSearchHelper(getApplicationContext());
            Cursor cursor = helper.query(UriHelper.buildSearchUri("fuzzy_search_no_ext"),
                    null, contactEditText.getInputText(), null, null);

            Message m = handler.obtainMessage(2, cursor);
            handler.sendMessage(m);
            return cursor;
        }

        /**
         * Inflates a row and caches its three text views in a ContactViewHolder tag, so bindView
         * avoids repeated lookups.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater
                    = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.quick_search_contact_item, parent, false);
            ContactViewHolder holder = new ContactViewHolder();
            holder.nameView = (TextView) v.findViewById(R.id.contac_namet);
            holder.typeView = (TextView) v.findViewById(R.id.phone_type);
            holder.numberView = (TextView) v.findViewById(R.id.phone_number);
            v.setTag(holder);

            return v;
        }

        /**
         * Shows the local canonical form of the number unless the parser reports an extension, and
         * strips one trailing colon from the type label, so "Mobile:" is shown as "Mobile".
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ContactViewHolder holder = (ContactViewHolder) view.getTag();

            String phoneNumber = cursor.getString(2);
            if (!TextUtils.isEmpty(phoneNumber)) {
                PhoneParser parser = PhoneParserProvider.parse(phoneNumber);

                if (!parser.isRCExtension()) {
                    phoneNumber = parser.getLocalCanonical();
                }
            }

            holder.nameView.setText(cursor.getString(1));

            String phoneType = cursor.getString(3).trim();
            if (phoneType.endsWith(":")) {
                phoneType = phoneType.substring(0, phoneType.length() - 1);
            }
            holder.typeView.setText(phoneType);
            holder.numberView.setText(phoneNumber);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
        }
    }

    /**
     * Hides the keyboard once a drag on the suggestion list moves farther than the paging touch
     * slop from where it began, e.g. a slop of 32 and a move from y=100 to y=140. It updates
     * keyboardState but not the field's keyboard flag, and returns false so the list still
     * scrolls.
     */
    class ListTouchListener implements View.OnTouchListener {
        private float touchStartY = 0;
        private int touchSlop;

        public ListTouchListener(Context context) {
            touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(
                    ViewConfiguration.get(context));
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchStartY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float currentY = event.getY();
                    if (Math.abs(touchStartY - currentY) > touchSlop) {
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(
                                    getCurrentFocus().getWindowToken(), 0);
                            keyboardState = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }
}
