/*
 * Runs a screen for composing an outgoing fax. Recipients go into an expandable chip field with
 * live contact suggestions, documents come from a source picker or from incoming intents, and a
 * cover page with a note is chosen from a table loaded per locale. Typed text becomes a recipient
 * through an exact contact search, done either inline by resolveTypedRecipient or on a worker
 * thread whose result comes back through SafeHandler. On Send, onRightClick checks storage,
 * recipients, documents and sizes; sendFax then saves the form through FaxOutDAO on a background
 * executor and posts the saved data to resultHandler, which starts the upload and leaves the
 * screen. The draftPending flag is set again on every resume and makes onDestroy save whatever is
 * left as a draft, unless Send or Cancel cleared it first.
 */
package com.ixlevan.android.rcfragments;

import android.app.Activity;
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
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

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.locale.ExemptActivity;
import com.lorsatec.android.locale.LanguageConflictDialogs;
import com.lorsatec.android.locale.LocaleManager;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.AndroidVersion;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.faxout.CoverPageActivity;
import com.ixlevan.android.faxout.CoverPageLoader;
import com.ixlevan.android.faxout.CoverPageTable;
import com.ixlevan.android.faxout.FaxDraft;
import com.ixlevan.android.faxout.FaxFileTypes;
import com.ixlevan.android.faxout.FaxOutDAO;
import com.ixlevan.android.faxout.FaxOutDialogs;
import com.ixlevan.android.faxout.FaxOutDocumentInfo;
import com.ixlevan.android.faxout.FaxOutListAdapter;
import com.ixlevan.android.faxout.FaxOutRunnable;
import com.ixlevan.android.faxout.FaxOutSelectSourceActivity;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.messages.MessageValidator;
import com.ixlevan.android.messages.MessagesSync;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.SpecialNumberCache;
import com.ixlevan.android.search.ContactSearchHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.SyncStatus;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;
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
 * Registers itself as the listener for the chip field's focus, next, edit-click, back-key and
 * show-all callbacks, for the document adapter's selection changes and for the title bar buttons,
 * so most user actions arrive here as callbacks.
 */
public class CreateNewFaxFragment extends RCFragment implements OnFocusChangeListener,
        FaxOutListAdapter.SelectionListener,
        LorsaTecTitleBar.TitleBarCallback, ExpandableEditText.OnAfterShowAllItemsListener, ExpandableEditText.OnClickNextListener, ExpandableEditText.OnContactEditClickListener, ExpandableEditText.OnDispatchKeyBackListener {
    public static int MODE_PRIMARY = 1;
    public static int MODE_SECONDARY = 2;
    /**
     * SafeHandler that receives both the suggestion-query cursors (what 2) and the exact-match
     * results of VerifyContactTask (what 1); it stays null until the end of onViewCreated, so
     * background senders must check it.
     */
    private Handler uiHandler;
    private ExpandableEditText contactEditText;
    private ScrollView scrollView;
    private View itemContainer;

    /**
     * Caches the three text views of one suggestion row in that row's tag, so bindView does not
     * repeat the findViewById lookups for recycled rows.
     */
    class ContactViewHolder {
        public TextView name;
        public TextView type;
        public TextView number;
    }

    /**
     * Supplies the suggestion list; filtering runs the fuzzy query off the UI thread and also
     * reports each result cursor to uiHandler, which decides whether the list is shown.
     */
    class ContactSuggestAdapter extends ResourceCursorAdapter {

        public ContactSuggestAdapter(Context context) {
            super(context, R.layout.quick_search_contact_item, null);
        }

        /**
         * Runs on the filter's worker thread; the cursor is sent to uiHandler as message 2 and
         * also returned to the filter, so the same cursor reaches the adapter along both paths.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            Cursor cursor = null;
            ContactSearchHelper providerData = new ContactSearchHelper(getActivity());
            // Searches with the field's current input text rather than the constraint argument, so
            // the query reflects the field's content at the moment the worker runs.
            cursor = providerData.query(UriHelper.buildSearchUri("fuzzy_search_no_ext"), null, contactEditText.getInputText(), null, null);
            // The handler is created only after the view is set up, so a filter run before that
            // simply skips the visibility update.
            if (uiHandler != null) {
                Message msg = uiHandler.obtainMessage(2, cursor);
                uiHandler.sendMessage(msg);
            }
            return cursor;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = factory.inflate(R.layout.quick_search_contact_item, parent, false);
            ContactViewHolder holder = new ContactViewHolder();
            holder.name = ((TextView) view.findViewById(R.id.contac_namet));
            holder.type = (TextView) view.findViewById(R.id.phone_type);
            holder.number = (TextView) view.findViewById(R.id.phone_number);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ContactViewHolder holder = (ContactViewHolder) view.getTag();
            String phone = cursor.getString(2);
            // Non-extension numbers are shown in local canonical form; extensions and empty
            // numbers are shown exactly as stored.
            if (!TextUtils.isEmpty(phone)) {
                PhoneParser parser = PhoneParserProvider.createParser(phone);
                if (!parser.isRCExtension()) {
                    phone = parser.getLocalCanonical();
                }
            }
            holder.name.setText(cursor.getString(1));
            // Drops one trailing colon from the type label, so "Mobile:" is shown as "Mobile"
            // while "Mobile" stays unchanged.
            String type = cursor.getString(3).trim();
            if (type.endsWith(":")) {
                type = type.substring(0, type.length() - 1);
            }
            holder.type.setText(type);
            holder.number.setText(phone);

        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
        }

    }

    private ContactSuggestAdapter contactAdapter;
    private FaxOutListAdapter documentAdapter;

    /**
     * Documents attached to the fax; the same list instance is handed to each FaxOutListAdapter
     * built here, so changes made through the list show after a notify or an adapter rebuild.
     */
    private ArrayList<FaxOutDocumentInfo> documents;
    /**
     * Snapshot of the chip field's recipients, refilled right before each save; fillDraft may add
     * an empty placeholder to it.
     */
    private ArrayList<ExpandableEditTextContact> contacts;
    private InputMethodManager inputMethodManager;
    private LinearLayout contentLayout;

    private ViewGroup coverPageLayout;
    private ListView suggestListView;
    private RCMListView documentsListView;
    private ImageButton addFilesButton, editFilesButton;
    private TextView addDocumentTextView;
    private TextView coverPageTextView;
    private InputMethodImageView transparentView;
    private ViewGroup deleteControlsLayout;
    private View rootView;

    /**
     * Last document path or attachment id received from an intent or from the document picker
     * result.
     */
    private String faxFilePath;
    /**
     * Row of the selected cover page in coverPageManager; it is compared with the locale's default
     * row to decide whether the form holds unsaved changes.
     */
    private int coverPageIndex;
    private CoverPageTable coverPageManager;
    /**
     * Id of the temporary draft found by loadDraft; it keeps its last value when no draft row
     * exists, and sendFax still posts its results when saving returns nothing but this id is set.
     */
    private String draftId;
    /**
     * Opaque entries string passed unchanged to FaxOutRunnable on send; it is read from the
     * creating intent or set through setFaxEntries.
     */
    private String faxOutEntries = "";
    /**
     * Cover page note; the no-cover-page dialog sets a single space so that the empty check in
     * onRightClick passes afterwards.
     */
    private String coverPageNote = "";
    /**
     * True while the screen was opened from a scheme intent; it skips loading the draft and makes
     * onResume wait longer before raising the keyboard, then onResume clears it.
     */
    private boolean faxFromScheme = false;
    /**
     * While true, onDestroy saves the form as a draft; Send, Cancel and the no-network path change
     * it, and onResume sets it again.
     */
    private boolean draftPending = true;
    /**
     * Passed as the background flag of the draft save in onDestroy; true keeps that save silent,
     * false (set only by the no-network "Save draft" button) shows the saved toast and stores the
     * cover page as default.
     */
    private boolean keepDraft = true;

    /**
     * Language-conflict dialog from restoreCoverPage, kept so onPause can dismiss it and apply its
     * default-cover-page outcome.
     */
    private AlertDialog languageDialog = null;
    private ExemptActivity localeSettings = null;
    /**
     * Keyboard state as last tracked here: 1 means shown, 0 hidden; it starts at 1 and is updated
     * by hideKeyboard, showKeyboard, the layout height callback and the suggestion drag listener.
     */
    private int inputState = 1;
    /**
     * Plain handler used only to delay opening the contact selector; it is set to null in
     * onDestroy.
     */
    private Handler uiHandlerRef = new Handler();
    /**
     * True while the document list is in check-to-delete mode; updateDocumentsView keeps it in
     * step with the mode it draws.
     */
    private boolean editingDocuments = false;
    /**
     * Display metrics read once by getDisplayMetricsCached and then reused for every
     * keyboard-height check.
     */
    private DisplayMetrics displayMetrics = null;
    private static final String TAG = "[RC]CreateNewFaxFragment";

    /**
     * Turns a tapped suggestion into a recipient chip, hides the list so the form shows again, and
     * then raises the keyboard for the next entry.
     */
    private AdapterView.OnItemClickListener suggestItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Scrolls the list back to the top first, so the next time it is shown it starts at
            // the first match.
            if (suggestListView.getFirstVisiblePosition() > 0) {
                suggestListView.setSelection(0);
            }
            setSuggestListVisible(false);

            Cursor cursor = (Cursor) contactAdapter.getItem(position);
            // contactFromCursor moves the adapter's cursor to the tapped row and closes it when
            // done.
            contactEditText.setContact(contactFromCursor(cursor, position));
            FlurryEvents.logEventWithNamedParam("Add Fax Recipients", "Methods", "Add from Suggest List");
            showKeyboard();
        }
    };

    /**
     * Three worker threads that run the save and send tasks of sendFax; onDestroy shuts it down
     * after queueing its last draft save, which still runs because shutdown lets queued tasks
     * finish.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Bound to the looper of the thread that constructs the fragment, so results from the executor
     * tasks are handled there: what 1 shows the draft-saved toast, what 2 starts the send.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Toast.makeText(activity, R.string.faxout_save_fax_as_draft_toast, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 2) {
                String faxData = (String) msg.obj;
                // sendFax puts 1 in arg1 when the chosen cover page differs from the default read
                // before saving, and -1 otherwise.
                boolean isSendInProgress = msg.arg1 > 0;
                sendFaxAsync(faxData, isSendInProgress);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger3.verbose(TAG, "onCreateView()");
        return inflater.inflate(R.layout.faxout_general_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger3.verbose(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        coverPageLayout = (ViewGroup) view.findViewById(R.id.cover_page_layout);
        contactEditText = (ExpandableEditText) view.findViewById(R.id.edit_contact_area);
        contactEditText.setOnContactEditClickListener(this);
        contactEditText.setFocusChangedListener(this);
        contactEditText.setOnClickNextListener(this);
        contactEditText.setOnDispatchKeyBackListener(this);
        contactEditText.setOnAfterShowAllItemsListener(this);
        contactEditText.setEditTextImeOptionsDone();
        // Caps the chip field at 20 recipients.
        contactEditText.setMaxRecipientsCount(20);
        suggestListView = (ListView) view.findViewById(R.id.fax_out_contact_listview);
        g.a(suggestListView, suggestItemClickListener);
        contactAdapter = new ContactSuggestAdapter(activity);
        suggestListView.setAdapter(contactAdapter);
        suggestListView.setVisibility(View.GONE);
        AndroidVersion.configureListView(suggestListView, TAG);

        localeSettings = LocaleManager.getInstance().getLocaleSettings();
        coverPageManager = CoverPageLoader.load(activity);
        coverPageTextView = (TextView) view.findViewById(R.id.select_cover_page);
        coverPageIndex = CoverPageLoader.getDefaultCoverPageIndex(activity, coverPageManager, localeSettings);
        showCoverPage(coverPageManager.getName(activity, coverPageIndex));
        AndroidVersion.configureListView(suggestListView, TAG);

        titleBar = (RCMainTitleBar) view.findViewById(R.id.fax_out_top);
        titleBar.setButtonsClickCallback(this);
        titleBar.setLeftText(R.string.messages_header_cancel);
        titleBar.setText(R.string.main_tab_fax);
        titleBar.setRightText(R.string.dialog_btn_send);
        titleBar.setRightVisibility(View.VISIBLE);
        titleBar.setCurrentScreenName("New Fax");

        // The title text is made non-clickable so that only the left and right buttons react.
        View titleLayout = titleBar.findViewById(R.id.title_layout);
        if (titleLayout != null) {
            g.a(titleLayout, (OnClickListener) null);
            titleLayout.setClickable(false);
        }
        contentLayout = (LinearLayout) view.findViewById(R.id.fax_out_content_layout);

        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        addDocumentTextView = (TextView) view.findViewById(R.id.fax_out_add_document_text_view);
        addFilesButton = (ImageButton) view.findViewById(R.id.fax_out_add_files_button);
        addFilesButton.setVisibility(View.VISIBLE);
        editFilesButton = (ImageButton) view.findViewById(R.id.fax_out_edit_files_button);
        editFilesButton.setVisibility(View.GONE);
        deleteControlsLayout = (ViewGroup) view.findViewById(R.id.delete_controls_layout);
        deleteControlsLayout.setVisibility(View.GONE);
        documentsListView = (RCMListView) view.findViewById(R.id.fax_out_documents_listview);
        documentsListView.setHighlighted(false);
        documentsListView.setVisibility(View.GONE);
        AndroidVersion.configureListView(documentsListView, TAG);

        documents = new ArrayList<FaxOutDocumentInfo>();
        contacts = new ArrayList<ExpandableEditTextContact>();
        documentAdapter = new FaxOutListAdapter(activity, false, documents);
        documentsListView.setAdapter(documentAdapter);
        documentsListView.setRemoveable(true);
        documentsListView.setRemoveListener(new RCMListView.RemoveListener() {

            @Override
            public void onRemove(int index) {
                removeDocument(index);

            }
        });

        transparentView = (InputMethodImageView) view.findViewById(R.id.transparent);

        // Arguments passed by the host take priority; the activity's own intent is the fallback,
        // and a null or extras-less intent ends in loadDraft.
        Intent intent = null;
        Bundle data = getArguments();
        if (data != null) {
            intent = (Intent) data.getParcelable("FRAGMENT_ARGUMENT_INTENT");
        }
        if (intent == null) {
            intent = activity.getIntent();
        }
        // a draft's recipients, restored by applyIntent, scroll these into view
        scrollView = (ScrollView) rootView.findViewById(R.id.itemsScrollView);
        itemContainer = view.findViewById(R.id.itemContiner);
        // The field is true here, so the entries extra is read only on this first apply and when
        // onResultHandled resets the form.
        applyIntent(intent, true);
        setupListeners();

        // Created after applyIntent, so contacts restored from a draft are added before any
        // background suggestion or verification result can arrive.
        uiHandler = new SafeHandler(this);
        // With TalkBack on, the input is opened 800 ms later and only if the fragment is still
        // attached and the field still exists.
        if (DeviceUtils.isTalkBackEnabled()) {
            contactEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (contactEditText != null && !isDetached()) {
                        contactEditText.showInput();
                    }
                }
            }, 800);
        } else {
            contactEditText.showInput();
        }
    }

    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER:
                if (event.getAction() == KeyEvent.ACTION_DOWN && addTypedRecipient()) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Other Back actions, such as key-up, fall through to the parent's handling.
                    return canGoBack();
                }
                break;
        }

        return super.handleKeyEvent(event);
    }

    /**
     * Starts an exact contact search for the typed text on a new thread and returns true if it
     * did; the chip is added later through SafeHandler message 1, and the suggestion list is
     * hidden at once.
     */
    private boolean addTypedRecipient() {
        // On KitKat the input must also hold focus; on other versions non-empty text is enough.
        if (DeviceUtils.isKitKat()) {
            if (!TextUtils.isEmpty(contactEditText.getInputText()) && contactEditText.isInputFocused()) {
                setSuggestListVisible(false);
                FlurryEvents.logEventWithNamedParam("Add Fax Recipients", "Methods", "Add by Input Recipient Directly");
                new Thread(new VerifyContactTask(contactEditText.getInputText()), "VerifyContact").start();
                return true;
            }
        } else {
            if (!TextUtils.isEmpty(contactEditText.getInputText())) {
                setSuggestListVisible(false);
                FlurryEvents.logEventWithNamedParam("Add Fax Recipients", "Methods", "Add by Input Recipient Directly");
                new Thread(new VerifyContactTask(contactEditText.getInputText()), "VerifyContact").start();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canGoBack() {
        if (suggestListView.getVisibility() == View.VISIBLE && suggestListView.getCount() > 0) {
            setSuggestListVisible(false);
            contactEditText.dismissInput();
            return true;
        } else {
            if (inputState == 1) {
                contactEditText.dismissInput();
                hideKeyboard();
                return true;
            } else if (deleteControlsLayout.getVisibility() == View.VISIBLE) {
                resetDocumentsView();
                return true;
            } else if (activityCallbacks.canGoBack()) {
            }
        }
        return false;
    }

    @Override
    public void onRightClick() {
        prepareForAction();
        hideKeyboard();
        if (!FileUtils.isStorageMounted()) {
            FaxOutDialogs.showSdCardUnavailable(activity);
        } else if (validateRecipients(contactEditText.getContacts())) {
            boolean hasNoDocument = documents == null || documents.size() == 0;
            // Accounts without cover page support must attach at least one document.
            if (!AccountResetter.isCoverPageSupported(activity)) {
                if (hasNoDocument) {
                    FaxOutDialogs.showSendNoDocument(activity);
                } else {
                    checkDocumentsAndSend();
                }
            } else {
                // With cover pages supported, a fax with no documents is refused when "no cover
                // page" is selected, and needs confirmation when the cover page note is empty.
                if (CoverPageTable.isNoCoverPage(coverPageManager.getPageId(coverPageIndex)) && hasNoDocument) {
                    FaxOutDialogs.showSendNoDocument(activity);
                } else if (hasNoDocument && TextUtils.isEmpty(coverPageNote)) {
                    FaxOutDialogs.showNoCoverPageDialog(activity, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A single space is non-empty for TextUtils.isEmpty, so after
                            // confirming once, a later Send goes straight to checkDocumentsAndSend
                            // and hasUnsavedChanges reports true.
                            coverPageNote = " ";
                            checkDocumentsAndSend();
                        }
                    });
                } else {
                    checkDocumentsAndSend();
                }
            }
        }
    }

    @Override
    public void onEditClick() {

    }

    @Override
    public void onRightSecondaryButtonClick() {

    }

    /**
     * Checks that each attached file still exists and fits the limits, then whether the network is
     * up, and only then sends; each failed check ends the flow with a dialog.
     */
    private void checkDocumentsAndSend() {
        if (documents == null) {
            documents = new ArrayList<FaxOutDocumentInfo>();
        }

        long totalSize = 0;

        //check for attachment size limits
        for (FaxOutDocumentInfo docInfo : documents) {
            // Documents without a mimeType are skipped; for documents added in applyIntent the
            // mimeType holds the same path as filePath, which is why a File is built from it.
            if (docInfo.mimeType == null) {
                continue;
            }
            File file = new File(docInfo.mimeType);

            // The first missing file stops the loop and offers to remove that document from the
            // fax.
            if (!file.exists()) {
                showMissingDocumentDialog(docInfo);
                return;
            }

            // A single file over 20 * 1024 * 1024 = 20,971,520 bytes stops the send at once,
            // before the total is checked.
            if (file.length() > 20 * 1024 * 1024) {
                FaxOutDialogs.showSendAttachmentLimit(activity);
                return;
            }
            totalSize += file.length();
        }

        long maxSize = getMaxAttachmentSize();

        // The total check uses >=, so files adding up to exactly 20,971,520 bytes are refused; the
        // dialog shows 20,971,520 / 1,048,576 = 20 as the megabyte limit.
        if (totalSize >= maxSize) {
            FaxOutDialogs.showCheckFileSize(activity, (int) maxSize / (1024 * 1024));
        } else {
            if (!NetworkUtils.isNetworkAvailable()) {
                showNoNetworkDialog();
            } else {
                // Cleared before sending so onDestroy does not also save this fax as a draft.
                draftPending = false;
                sendFax(false, false);
            }
        }
    }


    /**
     * Returns the maximum total attachment size.
     *
     * @return max attachment size in bytes
     */
    private long getMaxAttachmentSize() {
        // 20 * 1024 * 1024 = 20,971,520 bytes, the same figure as the per-file limit in
        // checkDocumentsAndSend.
        return 20 * 1024 * 1024;

    }

    /**
     * Dialog offered when a document's file is gone; confirming removes that document from the
     * list, refreshes the views and deletes its record through FaxOutDAO by file path.
     */
    private void showMissingDocumentDialog(final FaxOutDocumentInfo info) {
        AlertDialog.Builder dialog = AppAlertDialog.createKeyBlockingBuilder(activity);
        dialog.setTitle(R.string.documents_missed).setIcon(R.drawable.symbol_exclamation).setMessage(R.string.fax_documents_removed).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                documents.remove(info);
                documentAdapter.notifyDataSetChanged();
                updateDocumentsView(false);
                FaxOutDAO.deleteRcDocument(activity, info.filePath, null);
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    @Override
    public void onLeftButtonClicked() {
        cancelFax();
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        applyIntent(intent, false);
    }

    /** The main screen hands on the intents it is opened with (a gallery photo or cloud file to fax). */
    @Override
    public void handleNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Hides the keyboard only when it is tracked as shown, removes the pending outbox records
     * through clearDraftState, clears draftPending so onDestroy saves nothing, and returns to the
     * previous tab before the fragment removes itself.
     */
    private void cancelFax() {
        if (inputState == 1) {
            hideKeyboard();
        }
        clearDraftState();
        draftPending = false;
        IxleVanMain activity = (IxleVanMain) IxleVanMain.getActivity();
        if (activity != null) {
            activity.restorePreviousTab();
        }
        // as Send does: the cancelled fax is let go, so that the tab opens empty next time
        getFragmentManager().beginTransaction().remove(CreateNewFaxFragment.this).commitAllowingStateLoss();
        FlurryEvents.logFirstLevelFaxClose("Cancel", "None");
    }

    /**
     * Fills the form from an intent in three independent parts: a recipient from the contact
     * extras, a stored attachment from an id, and a file from a path; any part whose extras are
     * missing is skipped.
     */
    private void applyIntent(final Intent intent, boolean isCreating) {
        // Without extras there is nothing to apply, so only the saved draft is restored.
        if (intent == null || intent.getExtras() == null) {
            loadDraft();
            return;
        }

        if (isCreating) {
            faxOutEntries = intent.getStringExtra("com.ixlevan.android.intent.extra.FAX_OUT_ENTRIES");
        }
        faxFromScheme = intent.getBooleanExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_FROM_SCHEME", false);
        // Scheme intents start from an empty form; all others first restore the draft, so the
        // intent's recipient and documents are added on top of it.
        if (!faxFromScheme) {
            loadDraft();
        }
        // Contact
        String name = intent.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NAME");
        String num = intent.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER");
        // A number without a name is shown by its formatted local canonical form.
        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(num)) {
            name = PhoneParserProvider.formatLocalCanonical(num);
        }
        if (!TextUtils.isEmpty(name)) {
            // A name with no number cannot become a chip, so only the input is opened.
            if (num != null) {
                long cId = intent.getLongExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_ID", 0);
                String cNumber = intent.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER");
                String cLookupKey = intent.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY");
                long cPhoneId = intent.getLongExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_PHONE_ID", 0);
                // The validation result sets the chip's validity flag, and the contact source type
                // comes from matching the number against the device contacts.
                int type = MessageValidator.getValidationResult(activity, cNumber, true);
                Contact.ContactType contactType = MessagesSync.pickContact(ContactMatcher.matchContact(getActivity(), cNumber).contacts, "", cNumber).sourceType;
                ExpandableEditTextContact contact = new ExpandableEditTextContact(activity, name, cNumber, isValidRecipientType(type));
                contact.setContactInfo(cPhoneId, cId, contactType, cLookupKey);
                contactEditText.setContact(contact);
            } else {
                contactEditText.showInput();
            }
        }

        // Fax document
        faxFilePath = intent.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_OUT_FILE");
        if (!TextUtils.isEmpty(faxFilePath)) {
            FaxOutDocumentInfo doc = FaxOutDAO.getAttachmentByAttId(activity, faxFilePath);

            if (documents == null) {
                documents = new ArrayList<FaxOutDocumentInfo>();
            }
            if (doc != null) {
                documents.add(doc);
            }
            documentAdapter.notifyDataSetChanged();
            documentsListView.setSelection(documents.size());
            updateDocumentsView(false);
        }
        // Attachment file
        String documentPath = intent.getStringExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_PATH");
        // A path to an unreadable or non-existent file is ignored without a message.
        if (!TextUtils.isEmpty(documentPath)) {
            File file = new File(documentPath);
            if (file.exists()) {
                FaxOutDocumentInfo doc = new FaxOutDocumentInfo();
                doc.fileKind = FaxFileTypes.getFileTypeId(file.getName());
                // An extension that FaxFileTypes maps to fax_default counts as unsupported: a
                // dialog names the extension and nothing is added.
                if (FaxFileTypes.FaxFileType.fax_default.getId() == doc.fileKind) {
                    FaxOutDialogs.showUnsupportedFile(activity, FaxFileTypes.getExtension(file.getName()));
                } else {
                    doc.fileName = file.getName();
                    doc.fileSize = file.length();
                    doc.mimeType = documentPath;
                    doc.filePath = documentPath;
                    // Files from sources 9, 8 or 1 are copied into the draft directory so the fax
                    // keeps its own copy; files from other sources are referenced at their given
                    // path.
                    if (intent.hasExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_FROM")) {
                        int type = intent.getIntExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_FROM", 0);
                        // When the cloud extra is missing the value defaults to 2, which logs the
                        // Dropbox event.
                        int attachmentCloudType = intent.getIntExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_CLOUD_FROM", 2);
                        if (type == 9 || type == 8 || type == 1) {
                            if (type == 9) {
                                FlurryEvents.logEventWithNamedParam("Fax add document", "Speaker", "Photos");
                            }

                            if (attachmentCloudType == 3) {
                                FlurryEvents.logEventWithNamedParam("Fax add document", "Speaker", "Box");
                            } else if (attachmentCloudType == 2) {
                                FlurryEvents.logEventWithNamedParam("Fax add document", "Speaker", "Dropbox");
                            } else if (attachmentCloudType == 4) {
                                FlurryEvents.logEventWithNamedParam("Fax add document", "Speaker", "Google Drive");
                            }

                            // The copy keeps the base name and extension with a random UUID
                            // between them, so "scan.pdf" becomes "scan_<uuid>.pdf"; a name
                            // without a dot keeps its whole text and ends with a bare dot.
                            StringBuilder nameBuilder = new StringBuilder();
                            nameBuilder.append(StringUtils.substringBeforeLast(doc.fileName, ".")).append("_").append(UUID.randomUUID()).append(".")
                                    .append(StringUtils.substringAfterLast(doc.fileName, "."));
                            doc.source = type;
                            String draftFileName = nameBuilder.toString();
                            FileUtils.copyFileToDraftDir(file, draftFileName);
                            // Both mimeType and filePath now point at the copy, so the size check
                            // and later deletion use the draft-directory file.
                            doc.mimeType = doc.filePath = FileUtils.getDraftDirPath(IxleVanApp.getAppContext()) + draftFileName;
                            // Only a source-9 file flagged as coming from the gallery has its
                            // original deleted after the copy.
                            if (type == 9 && intent.getBooleanExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_ATTACHMENT_GALLERY", false)) {
                                FileUtils.deleteFile(documentPath);
                            }
                        }
                    }

                    if (documents == null) {
                        documents = new ArrayList<FaxOutDocumentInfo>();
                    }
                    documents.add(doc);
                    // The adapter is rebuilt around the same list rather than notified, which also
                    // returns it to non-edit mode.
                    documentAdapter = null;
                    documentAdapter = new FaxOutListAdapter(activity, false, documents);
                    documentsListView.setAdapter(documentAdapter);
                    documentsListView.setSelection(documents.size());
                    updateDocumentsView(false);
                }
            }
        }

    }

    /**
     * Loads the temporary draft, if any, into the form.
     */
    private void loadDraft() {
        // Column 1 of the first row is the draft id; the cursor is closed whether or not a row was
        // found.
        Cursor draftCursor = FaxOutDAO.getTempDraftCursor(activity);
        if (draftCursor != null && draftCursor.moveToFirst()) {
            draftId = draftCursor.getString(1);
        }
        if (draftCursor != null) {
            draftCursor.close();
        }

        // Without a draft id nothing is restored and the form keeps its current state.
        if (!TextUtils.isEmpty(draftId)) {
            ArrayList<FaxOutDocumentInfo> draftDocuments = FaxOutUtils.getDocumentListFromDraft(activity, draftId);
            // The document list is replaced only when the draft holds documents, so an empty draft
            // keeps documents already added.
            if (draftDocuments != null && draftDocuments.size() > 0) {
                documents = draftDocuments;
                documentAdapter.setItems(documents);
                documentAdapter.notifyDataSetChanged();
                documentsListView.setSelection(documents.size());
                updateDocumentsView(false);
            }

            // restore recipients
            ArrayList<ExpandableEditTextContact> draftContacts = FaxOutUtils.getContactListFromDraft(activity, draftId);
            // Each restored recipient is added as a chip; if the draft has none, the input is
            // opened instead.
            if (draftContacts != null && draftContacts.size() > 0) {
                contacts = draftContacts;
                for (ExpandableEditTextContact contact : contacts) {
                    contactEditText.setContact(contact);
                }
            } else {
                contactEditText.showInput();
            }

            // restore cover page information
            restoreCoverPage(draftId);
        }
    }

    /**
     * Connects the chip field, document controls, cover page row and touch areas to the fragment;
     * called once from onViewCreated after all views are found.
     */
    private void setupListeners() {

        contactEditText.setTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change restarts filtering; results reach the list through
                // runQueryOnBackgroundThread and SafeHandler, which shows the list only when there
                // are matches.
                if (s != null) {
                    if (suggestListView.getFirstVisiblePosition() > 0) {
                        suggestListView.setSelection(0);
                    }
                    contactAdapter.getFilter().filter(s);
                    contactAdapter.notifyDataSetChanged();
                }
            }
        });

        contactEditText.setAddButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSuggestListVisible(false);
                hideKeyboard();
                // The selector is opened 100 ms later so the keyboard hide can take effect first;
                // its answer returns as request code 0 in onActivityResult.
                uiHandlerRef.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent selectorIntent = new Intent("com.ixlevan.android.intent.action.LIST_ALL_CONTACTS");
                        selectorIntent.putExtra("com.ixlevan.android.intent.extra.CONTACT_SELECTOR_TYPE", 2);
                        selectorIntent.setClass(activity, ContactSelectorActivity.class);
                        startActivityForResult(selectorIntent, 0);
                    }
                }, 100);
            }
        });

        contactEditText.setOnHeightChangedListener(new ExpandableEditText.OnHeightChangedListener() {
            @Override
            public void onHeightChanged(int height, int minHeight, int padding1, int padding2) {
                if (height != 0 && minHeight != 0) {
                    // Caps the scroll view at about three chip rows: with minHeight 40 and
                    // paddings 8 and 4, expected = 40 * 3 + 8 * 2 + 4 = 140, so content under 140
                    // px wraps and taller content scrolls inside 140 px.
                    int expected = minHeight * 3 + padding1 * 2 + padding2;
                    int currentHeight = scrollView.getHeight();
                    if (height < expected) {
                        expected = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    // Layout params are only reassigned when the height actually changes, avoiding
                    // a relayout on every callback.
                    if (currentHeight != expected) {
                        ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
                        lp.height = expected;
                        scrollView.setLayoutParams(lp);
                    }
                }
            }
        });

        // Hides the keyboard when the user drags the suggestion list; see SuggestTouchListener.
        suggestListView.setOnTouchListener(new SuggestTouchListener(activity));

        g.a(addFilesButton, new OnClickListener() {

            @Override
            public void onClick(View v) {
                prepareForAction();
                hideKeyboard();
                // Opens the document source picker; a picked document comes back as request code 1
                // with result code 1.
                Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_ADD_DOCUMENTS_TO_FAX_OUT");
                intent.putExtra("SELECT_DOCUMENT_FROM_FAX_OUT", true);
                intent.putExtra("FAX_OUT_FROM_LEVEL", 1);
                intent.setClass(activity, FaxOutSelectSourceActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        g.a(editFilesButton, new OnClickListener() {

            @Override
            public void onClick(View v) {
                prepareForAction();
                hideKeyboard();
                // Switches the list to a checkable adapter that reports selection changes here,
                // and turns the list's remove handling off while in this mode.
                editingDocuments = true;
                documentAdapter = null;
                documentAdapter = new FaxOutListAdapter(activity, true, documents);
                documentsListView.setAdapter(documentAdapter);
                documentAdapter.setSelectionListener(CreateNewFaxFragment.this);
                updateDocumentsView(true);
                documentsListView.setRemoveable(false);
            }
        });

        View buttonsLayout = rootView.findViewById(R.id.fax_out_button_layout);
        // These touch listeners return false so the touch still reaches the touched views; they
        // only commit the typed text and hide the keyboard along the way.
        buttonsLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                prepareForAction();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                return false;
            }
        });

        documentsListView.setOutSideTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                prepareForAction();
                if (inputState == 1) {
                    hideKeyboard();
                }
                return false;
            }
        });

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.fax_out_content_layout);
        // Touches on the content area hide the keyboard only on ACTION_DOWN and only when it is
        // tracked as shown.
        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (inputState == 1) {
                        hideKeyboard();
                    }
                }
                prepareForAction();
                return false;
            }
        });

        g.a(coverPageLayout, new OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareForAction();
                hideKeyboard();
                Intent intent = new Intent(activity, CoverPageActivity.class);
                // The current index and note are handed over so the picker opens on the current
                // choice; the result returns as request code 3.
                intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX", coverPageIndex);
                intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE", coverPageNote);
                startActivityForResult(intent, 3);
            }
        });

        transparentView.setOnInputMethodUIChangeListener(new InputMethodImageView.InputMethodUIChangeListener() {

            @Override
            public int adjustHeight(int changeHeight) {
                // The keyboard counts as hidden when the visible frame reaches the display bottom;
                // with a 1920 px display and a frame bottom at 1200 the method returns 720 and
                // sets inputState to 1.
                DisplayMetrics dm = getDisplayMetricsCached();
                Rect r = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                if (r.bottom == dm.heightPixels) {
                    inputState = 0;
                    contactEditText.setKeyboardVisible(false);
                } else {
                    inputState = 1;
                    contactEditText.setKeyboardVisible(true);
                }
                return dm.heightPixels - r.bottom;
            }

            @Override
            public void onInputMethodChanged(boolean isKeyboardHided, int moveDistance) {
            }
        });

        g.a(deleteControlsLayout.findViewById(R.id.done_checked_documents), new OnClickListener() {

            @Override
            public void onClick(View v) {
                resetDocumentsView();

            }
        });

        // Delete removes the checked documents and then returns to the normal list mode.
        g.a(deleteControlsLayout.findViewById(R.id.delete_checked_documents), new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                deleteCheckedDocuments();
                resetDocumentsView();
            }
        });
    }

    /**
     * Leaves delete mode by rebuilding a non-checkable adapter over the same list and turning the
     * list's remove handling back on.
     */
    private void resetDocumentsView() {
        hideKeyboard();
        editingDocuments = false;
        documentAdapter = null;
        documentAdapter = new FaxOutListAdapter(activity, false, documents);
        documentsListView.setAdapter(documentAdapter);
        updateDocumentsView(false);
        documentsListView.setRemoveable(true);
    }

    /**
     * Removes every checked document; source-9 documents also have their stored attachment
     * deleted, and a failure on one item is swallowed so the rest are still removed.
     */
    private void deleteCheckedDocuments() {

        ArrayList<FaxOutDocumentInfo> selected = documentAdapter.getSelectedItems();
        FaxOutDocumentInfo doc;

        for (int i = 0, size = selected.size(); i < size; i++) {
            try {
                doc = selected.get(i);
                if (null != documents && documents.size() > 0) {
                    if (null != doc) {
                        if (doc.source == 9) {
                            FaxOutDAO.deleteAttachment(activity, doc.filePath, doc.mimeType);
                        }
                    }
                    documents.remove(doc);
                }
            } catch (Throwable e) {
            }
        }

        documentAdapter.clearSelection();
        documentAdapter.notifyDataSetChanged();
        // Only an emptied list needs the view switch back to the "add document" prompt.
        if (documents.isEmpty()) {
            updateDocumentsView(false);
        }
    }

    @Override
    public void onSelectionEmptyChanged(boolean isEmpty) {
        deleteControlsLayout.findViewById(R.id.delete_checked_documents).setEnabled(isEmpty);

    }

    @Override
    public void onSelectionCountChanged(int count) {
        TextView deleteView = (TextView) deleteControlsLayout.findViewById(R.id.delete_checked_documents);
        deleteView.setText(getResources().getText(R.string.delete) + (count > 0 ? " " + count : ""));
    }

    /**
     * Computed on the first call and reused afterwards.
     */
    private DisplayMetrics getDisplayMetricsCached() {
        if (displayMetrics == null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
        }
        return displayMetrics;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0: // Contact
                // Any returned data is used regardless of resultCode, and a missing contact type
                // becomes UNKNOW.
                if (data != null) {
                    String name = data.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NAME");
                    String number = data.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER");
                    String lookupKey = data.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY");
                    long phoneId = data.getLongExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_PHONE_ID", 0);
                    long contactId = data.getLongExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_ID", 0);
                    int type = MessageValidator.getValidationResult(activity, number, true);
                    Contact.ContactType cType = (Contact.ContactType) data.getSerializableExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_TYPE");
                    if (cType == null) {
                        cType = Contact.ContactType.UNKNOW;
                    }
                    ExpandableEditTextContact contact = new ExpandableEditTextContact(activity, name, number, isValidRecipientType(type));
                    contact.setContactInfo(phoneId, contactId, cType, lookupKey);
                    FlurryEvents.logEventWithNamedParam("Add Fax Recipients", "Methods", "Add by Taping Add Recipient Button");
                    contactEditText.setContact(contact);
                    contactEditText.setKeyboardVisible(false);
                }
                break;
            case 1: // Fax out document
                // Only result code 1 with data adds a document; an id that resolves to nothing
                // returns at once, which also skips the keyboard refresh below.
                if (data != null && resultCode == 1) {
                    faxFilePath = data.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_OUT_ADD_DOCUMENT");
                    if (data.getIntExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_FROM", 0) == 0) {
                        FlurryEvents.logEventWithNamedParam("Fax add document", "Speaker", "Documents");
                    }
                    FaxOutDocumentInfo doc = FaxOutDAO.getAttachmentByAttId(activity, faxFilePath);

                    if (doc == null) {
                        return;
                    }

                    if (documents == null) {
                        documents = new ArrayList<FaxOutDocumentInfo>();
                    }

                    documents.add(doc);
                    documentAdapter = new FaxOutListAdapter(activity, false, documents);
                    documentsListView.setAdapter(documentAdapter);
                    documentsListView.setSelection(documents.size());
                    updateDocumentsView(false);
                }
                // After returning from a picker, the field's keyboard flag is cleared and its
                // items are redrawn when the field reports it wants the keyboard.
                if (contactEditText.shouldShowKeyboard()) {
                    contactEditText.setKeyboardVisible(false);
                    contactEditText.refreshItems();
                }
                break;
            case 3: // Cover page
                if (data != null) {
                    if (data.hasExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX")) {
                        // Falls back to the table's default row when the index extra cannot be
                        // read as an int.
                        coverPageIndex = data.getIntExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX", coverPageManager.getDefaultRow());
                        showCoverPage(coverPageManager.getName(activity, coverPageIndex));
                    }
                    if (data.hasExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE")) {
                        coverPageNote = data.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE");
                    }
                }
                if (contactEditText.shouldShowKeyboard()) {
                    contactEditText.setKeyboardVisible(false);
                    contactEditText.refreshItems();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Updates both the visible name and the spoken accessibility description of the cover page
     * row.
     */
    private void showCoverPage(String name) {
        coverPageTextView.setText(name);
        coverPageLayout.setContentDescription(getString(R.string.accessibility_cover_page, name));
    }

    /**
     * Keeps the suggestion list and the form content mutually exclusive: showing one hides the
     * other.
     */
    private void setSuggestListVisible(boolean visible) {
        if (visible) {
            suggestListView.setVisibility(View.VISIBLE);
            if (contentLayout.getVisibility() == View.VISIBLE) {
                contentLayout.setVisibility(View.GONE);
            }
        } else {
            suggestListView.setVisibility(View.GONE);
            if (contentLayout.getVisibility() == View.GONE) {
                contentLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Draws the document area for the given mode: with documents it shows the list, the edit
     * button and, in edit mode, the delete controls with add and edit disabled; with no documents
     * it shows the prompt and an enabled add button.
     */
    private void updateDocumentsView(boolean isEditMode) {
        editingDocuments = isEditMode;
        if (documents != null && documents.size() > 0) {
            documentsListView.setVisibility(View.VISIBLE);
            addDocumentTextView.setVisibility(View.GONE);

            deleteControlsLayout.setVisibility((isEditMode ? View.VISIBLE : View.GONE));
            editFilesButton.setVisibility(View.VISIBLE);

            if (isEditMode) {
                deleteControlsLayout.findViewById(R.id.delete_checked_documents).setEnabled(false);
                editFilesButton.setEnabled(false);
                addFilesButton.setVisibility(View.VISIBLE);
                addFilesButton.setEnabled(false);
            } else {
                // Outside edit mode the add button is hidden when UserInfoUtils reports the
                // feature unavailable, but an empty list always shows it.
                if (UserInfoUtils.isFeatureAvailable(activity)) {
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
     * Commits any typed text as a recipient, then moves focus to the cover page label and closes
     * the input, so the chip field leaves text-entry state before another action starts.
     */
    private void prepareForAction() {
        resolveTypedRecipient(null);
        // Focus goes to the cover page label so the chip field itself no longer holds it.
        coverPageTextView.requestFocus();
        contactEditText.dismissInput();
    }

    /**
     * Uses the first exact match when there is one; otherwise a valid address becomes a chip named
     * by its local canonical form with the E.164 number, and anything else is kept as typed and
     * marked invalid.
     */
    private ExpandableEditTextContact contactFromInput(Cursor cursor) {
        String address = contactEditText.getInputText();
        ExpandableEditTextContact contact = contactFromCursor(cursor, 0);
        if (contact == null) {
            int type = MessageValidator.getValidationResult(activity, address, true);
            if (isValidRecipientType(type)) {
                PhoneParser parser = PhoneParserProvider.createParser(address);
                contact = new ExpandableEditTextContact(activity, parser.getLocalCanonical(), parser.getE164(), true);
            } else {
                contact = new ExpandableEditTextContact(activity, address, address, false);
            }
        }
        return contact;
    }

    /**
     * Builds a chip from the given row; columns 1, 2, 4, 5, 6 and 7 hold name, number, phone id,
     * contact id, lookup key and the ContactType ordinal. The cursor is always closed here, so
     * callers must not read it afterwards.
     */
    private ExpandableEditTextContact contactFromCursor(Cursor cursor, int position) {
        try {
            if (cursor == null || !cursor.moveToPosition(position)) {
                return null;
            }

            String name = cursor.getString(1);
            String number = cursor.getString(2);
            String lookupKey = cursor.getString(6);
            long phoneId = cursor.getLong(4);
            long contactId = cursor.getLong(5);
            // An ordinal outside the enum throws, which the catch turns into a null result.
            Contact.ContactType cType = Contact.ContactType.values()[cursor.getInt(7)];

            int type = MessageValidator.getValidationResult(activity, number, true);
            ExpandableEditTextContact contact = new ExpandableEditTextContact(activity, name, number, isValidRecipientType(type));
            contact.setContactInfo(phoneId, contactId, cType, lookupKey);
            return contact;
        } catch (Exception e) {
            Logger3.errorWithStack(TAG, "setToContact error: ", e);
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Its result is the validity flag given to every chip built here, and it decides whether
     * validateRecipients goes on to the international-call check.
     */
    private boolean isValidRecipientType(int validationCode) {
        return MessageValidator.isFailureCode(validationCode) && validationCode != -2147483646;
    }

    /**
     * Runs the exact search synchronously on the calling thread and adds the result as a chip; the
     * latch, if one is given, is counted down in finally, so a waiting task is released even when
     * the search throws.
     */
    private void resolveTypedRecipient(final CountDownLatch latch) {
        try {
            // Ending IME composition first makes getInputText return the whole typed word.
            contactEditText.getInputView().clearComposingText();
            if (!TextUtils.isEmpty(contactEditText.getInputText())) {
                ContactSearchHelper provider = new ContactSearchHelper(getActivity());
                Cursor c = provider.query(UriHelper.buildSearchUri("exact_search_no_ext"), null, contactEditText.getInputText(), null, null);
                FlurryEvents.logEventWithNamedParam("Add Fax Recipients", "Methods", "Add by Input Recipient Directly");
                contactEditText.setContact(contactFromInput(c));
            }
        } finally {
            try {
                // Counts down only while the latch still stands at 1, so it is never counted
                // twice.
                if (latch != null && latch.getCount() == 1) {
                    latch.countDown();
                }
            } catch (Exception ignore) {

            }
        }

    }

    @Override
    public void onResultHandled(boolean shouldClientResetFragment, Intent intent) {
        super.onResultHandled(shouldClientResetFragment, intent);

        if (shouldClientResetFragment) {
            saveDraft(true, false);
            clearDraftState();
            resetFaxForm();
            applyIntent(intent, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on every resume, so leaving the screen in any way other than Send, Cancel or
        // the no-network path saves a draft in onDestroy.
        draftPending = true;

        if (documentsListView != null) {
            documentsListView.resetItems(false);
        }

        if (contactEditText != null && contactEditText.shouldShowKeyboard()) {
            // The keyboard is raised after a delay of 800 ms for scheme launches and 400 ms
            // otherwise, and only when the chip field asks for it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard();
                }
            }, faxFromScheme ? 800 : 400);
        }
        // Cleared once consumed, so later resumes use the shorter delay.
        faxFromScheme = false;
    }

    private void navigateToMessages() {
        // Asks the host to switch to the Messages tab by its ordinal.
        activityCallbacks.handleResult(IxleVanMain.MenuTab.Messages.ordinal(), null);
    }

    @Override
    public void onStop() {
        hideKeyboard();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger3.verbose(TAG, "onDestroy");
        try {
            if (draftPending) {
                // keepDraft is the background flag here: true by default, which saves quietly, and
                // false after the no-network "Save draft", which shows the toast and stores the
                // cover page as default.
                sendFax(true, keepDraft);
                draftPending = false;
            }
        } catch (Exception ignored) {
        }
        executor.shutdown();
        super.onDestroy();
        uiHandlerRef = null;
    }

    @Override
    public void onPause() {
        Logger3.info(TAG, " onPause");

        // A language dialog still open at pause is dismissed with the same outcome as pressing OK:
        // the cover page returns to the default.
        if (languageDialog != null && languageDialog.isShowing()) {
            languageDialog.dismiss();
            resetCoverPageToDefault();
        }

        super.onPause();
    }

    @Override
    public void onContactEditClick() {
        if (contactEditText != null) {
            contactEditText.refreshItems();
            if (!TextUtils.isEmpty(contactEditText.getInputText())) {
                contactAdapter.getFilter().filter(contactEditText.getInputText());
                contactAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Callback for removing the document at the given position; source-9 documents also have their
     * stored attachment deleted, and any failure, such as a stale index, is swallowed.
     */
    private void removeDocument(int position) {
        try {
            if (null != documents && documents.size() > 0) {
                FaxOutDocumentInfo doc = documents.get(position);
                if (null != doc) {
                    if (doc.source == 9) {
                        FaxOutDAO.deleteAttachment(activity, doc.filePath, doc.mimeType);
                    }
                }
                documents.remove(position);
                documentAdapter.notifyDataSetChanged();
                if (documents.isEmpty()) {
                    updateDocumentsView(false);
                }
            }
        } catch (Throwable e) {
        }
    }

    private void hideKeyboard() {
        // Does nothing without a focused view, since the hide call needs its window token.
        if (inputMethodManager != null && activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            inputState = 0;
            contactEditText.setKeyboardVisible(false);
        }
    }

    private void showKeyboard() {
        // The request is a toggle, so it is sent only when the keyboard is not already tracked as
        // shown; a second call would close it again.
        if (inputState != 1 && inputMethodManager != null) {
            inputState = 1;
            contactEditText.setKeyboardVisible(true);
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && editingDocuments) {
            resetDocumentsView();
        }
    }

    @Override
    public void onClickNext() {
        if (!addTypedRecipient()) {
            prepareForAction();
            hideKeyboard();
        }
    }

    /**
     * Saves the form through FaxOutDAO on the executor, as a draft or as a fax to send; the result
     * returns through resultHandler as what 1 (toast) or what 2 (start sending).
     */
    private void sendFax(final boolean isDraft, final boolean isSendInBackground) {
        // The snapshot list is emptied on the calling thread and refilled inside the task after
        // the typed text has been committed.
        if (contacts != null) {
            contacts.clear();
        } else {
            contacts = new ArrayList<ExpandableEditTextContact>();
        }
        // resolveTypedRecipient runs before the task is queued and counts the latch down, so the
        // task's await normally returns at once and only waits if that order changes.
        final CountDownLatch latch = new CountDownLatch(1);
        resolveTypedRecipient(latch);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    Logger3.error(TAG, "error: " + e.getMessage());
                }

                ArrayList<ExpandableEditTextContact> list = contactEditText.getContacts();
                if (list != null && list.size() > 0) {
                    contacts.addAll(list);
                }

                if (activity != null) {
                    // Pending outbox records are removed before saving, so the saved record is the
                    // only one left.
                    clearDraftState();
                    // A form with no documents, no recipients and a default cover page without a
                    // note is not saved at all.
                    if ((documents != null && documents.size() > 0) || (contacts != null && contacts.size() > 0) || hasUnsavedChanges()) {
                        String faxData = saveFaxRecord(isDraft, isSendInBackground);
                        if (!TextUtils.isEmpty(faxData) || !TextUtils.isEmpty(draftId)) {
                            // The default is read before it may be overwritten below, so arg1
                            // compares against the previous default.
                            int defaultIndex = CoverPageLoader.getDefaultCoverPageIndex(activity, coverPageManager, localeSettings);
                            if (!isSendInBackground) {
                                // Foreground saves store the chosen cover page as this locale's
                                // default; quiet background saves leave it alone.
                                CoverPageLoader.saveDefaultCoverPage(activity, localeSettings.getLocale().toString(), coverPageManager.getPageId(coverPageIndex));
                            }
                            if (isDraft) {
                                if (!isSendInBackground) {
                                    resultHandler.removeMessages(1);
                                    resultHandler.sendEmptyMessage(1);
                                }
                            } else {
                                resultHandler.removeMessages(2);
                                Message message = resultHandler.obtainMessage();
                                message.what = 2;
                                message.obj = faxData;
                                // For example, with default row 0 and coverPageIndex 2, arg1 is 1.
                                message.arg1 = defaultIndex == coverPageIndex ? -1 : 1;
                                resultHandler.sendMessage(message);
                                FlurryEvents.logFirstLevelFaxClose("Send", "None");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Copies the form into the draft record; the cover page id goes into the resolution field and
     * isDraft into isValid.
     */
    private void fillDraft(boolean isDraft, boolean isSendInBackground, FaxDraft draft) {
        draft.resolution = coverPageManager.getPageId(coverPageIndex);
        draft.coverPageText = coverPageNote;
        // ensure the draft has at least one recipient entry
        if (contacts.isEmpty()) {
            // The placeholder is added to the shared contacts list itself, so that list is no
            // longer empty afterwards.
            ExpandableEditTextContact contact = new ExpandableEditTextContact();
            contacts.add(contact);
            draft.contacts = contacts;
        } else {
            draft.contacts = contacts;
        }
        draft.documents = documents;
        draft.isValid = isDraft;
        draft.isSendInProgress = isSendInBackground;
    }

    /**
     * An empty result from the save does nothing; otherwise the upload runs through SyncStatus, a
     * finish broadcast is sent, the Messages tab opens and the fragment removes itself.
     */
    private void sendFaxAsync(String faxData, boolean isSendInProgress) {
        if (!TextUtils.isEmpty(faxData)) {
            Toast.makeText(activity, R.string.faxout_sending_in_progress, Toast.LENGTH_LONG).show();
            SyncStatus.execute(new FaxOutRunnable(faxData, faxOutEntries));
            activity.sendBroadcast(new Intent("com.ixlevan.android.intent.action.ACTION_SEND_FAX_TO_FINISH"));
            navigateToMessages();
            // as Save draft does: the sent fax is let go, so that the tab opens empty next time
            getFragmentManager().beginTransaction().remove(CreateNewFaxFragment.this).commitAllowingStateLoss();
        }
    }

    /**
     * Replaces the entries string that is passed to FaxOutRunnable on the next send.
     */
    public void setFaxEntries(String faxOutEntries) {
        this.faxOutEntries = faxOutEntries;
    }

    /**
     * Restores the draft's cover page and note; a page id that no longer exists in the current
     * locale's table leads to a dialog whose OK resets the cover page to default.
     */
    private void restoreCoverPage(String draftId) {
        Cursor c = FaxOutDAO.getCoverPageCursor(activity, draftId);
        if (c != null && c.moveToFirst()) {
            final int coverPageIdIndex = c.getColumnIndex("COVER_PAGE_ID");
            final int subjectIndex = c.getColumnIndex("SUBJECT");
            int coverPageId = c.getInt(coverPageIdIndex);
            String localeString = c.getString(c.getColumnIndex("COVER_PAGE_LOCALE"));
            Locale coverPageLocale = ExemptActivity.parseLocale(localeString);
            CoverPageTable currentCoverPages = CoverPageLoader.load(activity, localeSettings.getLocale());
            // The page exists in the current locale's table, so it is selected directly and the
            // draft's record is moved to the current locale when it was saved under another one.
            if (currentCoverPages.containsPageId(coverPageId)) {
                coverPageIndex = coverPageManager.getRowByPageId(coverPageId);
                showCoverPage(coverPageManager.getName(activity, coverPageIndex));
                if (coverPageLocale != null && !coverPageLocale.equals(localeSettings.getLocale())) {
                    FaxOutDAO.updateCoverPage(activity, coverPageManager.getPageId(coverPageIndex), localeSettings, draftId);
                }
            } else if (coverPageLocale != null) {
                // Same locale but a missing page id means the templates changed; the dialog cannot
                // be cancelled, so OK is the only way out.
                if (coverPageLocale.equals(localeSettings.getLocale())) {
                    LocaleManager.log(TAG, "languageConflictResolvingFlow: cover page template was changed, set the cover page to default");
                    AlertDialog.Builder dialog = LanguageConflictDialogs.createTemplateChangedBuilder(activity, localeSettings);
                    dialog.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            resetCoverPageToDefault();
                        }
                    }).setCancelable(false);
                    languageDialog = dialog.create();
                    languageDialog.show();
                } else {
                    LocaleManager.log(TAG, "languageConflictResolvingFlow: app language was changed, set the cover page to default");
                    // The page name is first shown from the draft's own locale table so the user
                    // sees their old choice behind the language-change dialog.
                    CoverPageTable coverPageTable = CoverPageLoader.load(activity, coverPageLocale);
                    coverPageIndex = coverPageTable.getRowByPageId(coverPageId);
                    showCoverPage(coverPageTable.getName(activity, coverPageIndex));
                    AlertDialog.Builder dialog = LanguageConflictDialogs.createLanguageChangedBuilder(activity, localeSettings);
                    dialog.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            resetCoverPageToDefault();
                        }
                    }).setCancelable(false);
                    languageDialog = dialog.create();
                    languageDialog.show();
                }
            }
            // The note is restored from SUBJECT even when the page was reset.
            coverPageNote = c.getString(subjectIndex);
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Selects the table's default row and writes it to the draft's cover page record before
     * updating the label.
     */
    private void resetCoverPageToDefault() {
        coverPageIndex = coverPageManager.getDefaultRow();
        FaxOutDAO.updateCoverPage(activity, coverPageManager.getPageId(coverPageIndex), localeSettings, draftId);
        showCoverPage(coverPageManager.getName(activity, coverPageIndex));
    }

    /**
     * Synchronous counterpart of the draft branch of sendFax, without the latch or committing
     * typed text; it saves only when the form holds documents, recipients or cover page changes.
     */
    private void saveDraft(boolean isDraft, boolean isSendInBackground) {
        contacts.clear();
        ArrayList<ExpandableEditTextContact> list = contactEditText.getContacts();
        if (list != null && list.size() > 0) {
            contacts.addAll(list);
        }
        if ((documents != null && documents.size() > 0) || (contacts != null && contacts.size() > 0) || hasUnsavedChanges()) {
            saveFaxRecord(isDraft, isSendInBackground);
        }
    }

    /**
     * Returns the value given by FaxOutDAO.saveDraft; sendFax treats an empty value as nothing to
     * send.
     */
    private String saveFaxRecord(boolean isDraft, boolean isSendInBackground) {
        FaxDraft faxDraft = new FaxDraft();
        fillDraft(isDraft, isSendInBackground, faxDraft);
        return FaxOutDAO.saveDraft(activity, faxDraft);
    }

    /**
     * Deletes the outbox records whose send status is the string "8".
     */
    private void clearDraftState() {
        FaxOutDAO.deleteOutboxBySendStatus(activity, String.valueOf(8));
    }

    /**
     * Empties the chips, input, cover page choice and document list; the list is cleared in place,
     * so the current adapter shows it empty after the notify.
     */
    private void resetFaxForm() {
        contactEditText.setText("");
        contactEditText.removeAllContacts();
        contactEditText.showInput();
        coverPageIndex = coverPageManager.getDefaultRow();
        showCoverPage(coverPageManager.getName(activity, coverPageIndex));
        documents.clear();
        documentAdapter.notifyDataSetChanged();
    }

    private void showNoNetworkDialog() {
        AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(activity);
        builder.setIcon(R.drawable.symbol_exclamation);
        builder.setTitle(R.string.faxout_no_network_dialog_title);
        builder.setMessage(R.string.faxout_no_network_dialog_message);
        builder.setPositiveButton(R.string.save_draft, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Together with the fragment's removal below, this makes onDestroy save the fax as
                // a foreground draft.
                draftPending = true;
                keepDraft = false;
                navigateToMessages();
                // The main screen hides a tab it leaves; the fax is let go here, so that its
                // onDestroy keeps it as a draft (1) and the tab opens empty next time.
                getFragmentManager().beginTransaction().remove(CreateNewFaxFragment.this).commitAllowingStateLoss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns false after showing one dialog for the first problem found: no recipients, a number
     * on the fax-out disabled list, or a number that fails validation or the international-call
     * check.
     */
    private boolean validateRecipients(ArrayList<ExpandableEditTextContact> contacts) {
        if (contacts == null || contacts.size() == 0) {
            createAlertDialog(getResources().getString(R.string.faxout_no_recipient), getResources().getString(R.string.faxout_no_recipient_message)).show();
            return false;
        }

        // check for restricted / CallerId unknown numbers
        for (ExpandableEditTextContact contact : contacts) {
            // Only non-extension numbers are compared with the cached fax-out disabled numbers.
            if (!contact.isExtension) {
                PhoneParser phoneParser = PhoneParserProvider.createParser(contact.number);
                ArrayList<String> specialFaxOutNumbers = SpecialNumberCache.getFaxOutDisabledNumbers();
                int messageId = -1;
                int titleId = -1;
                if (phoneParser != null && SpecialNumberCache.listContains(specialFaxOutNumbers, phoneParser)) {
                    messageId = R.string.send_fax_to_special_number_message;
                    titleId = R.string.send_fax_to_special_number_error_message_title;
                }
                if (messageId > -1) {
                    // The number fills both placeholders of the message string.
                    createAlertDialog(getResources().getString(titleId), getResources().getString(messageId, contact.number, contact.number)).show();
                    return false;
                }
            }
        }

        // A recipient passes only if it passes isValidRecipientType and checkInternationalCall
        // returns 0; otherwise the remaining code chooses the dialog.
        for (ExpandableEditTextContact contact : contacts) {
            int validationCode = MessageValidator.getValidationResult(activity, contact.number, true);
            if (isValidRecipientType(validationCode)) {
                validationCode = MessageValidator.checkInternationalCall(activity, contact.number);
                if (validationCode == 0) {
                    continue;
                }
            }
            // A single recipient gets a message specific to its code; with several recipients only
            // codes 6 and 5 keep their international messages and others share the generic
            // "invalid recipients" text.
            if (contacts.size() == 1) {
                if (validationCode == -2147483646) {
                    createAlertDialog(getResources().getString(R.string.fax_out_alert_dialog_title), getResources().getString(R.string.fax_out_alert_dialog_message)).show();
                } else if (validationCode == 6) {
                    createAlertDialog(getResources().getString(R.string.can_not_send_international_fax),
                            getResources().getString(R.string.no_international_fax_permission_for_free_trial)).show();
                } else if (validationCode == 5) {
                    createAlertDialog(getResources().getString(R.string.can_not_send_international_fax),
                            getResources().getString(R.string.no_international_fax_permission_for_paid_account)).show();
                } else {
                    createAlertDialog(getResources().getString(R.string.fax_out_alert_dialog_title),
                            getResources().getString(R.string.faxout_invalid_recipient_message)).show();
                }
            } else {
                if (validationCode == 6) {
                    createAlertDialog(getResources().getString(R.string.can_not_send_international_fax),
                            getResources().getString(R.string.no_international_fax_permission_for_free_trial)).show();
                } else if (validationCode == 5) {
                    createAlertDialog(getResources().getString(R.string.can_not_send_international_fax),
                            getResources().getString(R.string.no_international_fax_permission_for_paid_account)).show();
                } else {
                    createAlertDialog(getResources().getString(R.string.faxout_invalid_recipients), getResources().getString(R.string.faxout_invalid_recipients_message)).show();
                }
            }
            // Stops at the first failing recipient, so only one dialog is shown.
            return false;
        }
        return true;
    }

    /**
     * Builds, but does not show, a one-button alert; pressing OK also sets the chip field's
     * keyboard flag again.
     */
    private Dialog createAlertDialog(String title, String message) {
        AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(activity);
        builder.setTitle(title);
        builder.setMessage(message).setIcon(R.drawable.symbol_exclamation).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (contactEditText != null) {
                    contactEditText.setKeyboardVisible(true);
                }
            }
        });

        return builder.create();
    }

    private boolean hasUnsavedChanges() {
        // An unchanged form means an empty note and the locale's default cover page; any other
        // state is worth saving even without recipients or documents.
        return !TextUtils.isEmpty(coverPageNote) || coverPageIndex != CoverPageLoader.getDefaultCoverPageIndex(activity, coverPageManager, localeSettings);
    }

    @Override
    public void onAfterShowAllItems() {
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.smoothScrollTo(0, itemContainer.getMeasuredHeight());
    }

    @Override
    public boolean onDispatchKeyBack() {
        return canGoBack();
    }

    /**
     * Keeps only a weak reference to the fragment, so queued messages do not hold a closed screen;
     * messages that arrive after it is collected are dropped.
     */
    static class SafeHandler extends Handler {

        private final WeakReference<CreateNewFaxFragment> fragmentRef;

        public SafeHandler(CreateNewFaxFragment fragment) {
            fragmentRef = new WeakReference<CreateNewFaxFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CreateNewFaxFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case 2:
                        Cursor cursor = (Cursor) msg.obj;
                        // Null, closed or empty cursors hide the list; otherwise the list is shown
                        // and the adapter switches to the new cursor.
                        if (cursor == null || cursor.isClosed() || cursor.getCount() <= 0) {
                            fragment.setSuggestListVisible(false);
                        } else {
                            fragment.setSuggestListVisible(true);
                            fragment.contactAdapter.changeCursor(cursor);
                        }
                        break;
                    case 1:
                        ContactSearchResult searchResult = (ContactSearchResult) msg.obj;
                        // contactFromInput closes the search cursor after building the chip.
                        fragment.contactEditText.setContact(fragment.contactFromInput(searchResult.cursor));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Carries the exact-search cursor from VerifyContactTask to SafeHandler; the number argument
     * is not stored.
     */
    private class ContactSearchResult {
        Cursor cursor;

        public ContactSearchResult(Cursor cursor, String number) {
            this.cursor = cursor;
        }
    }

    /**
     * Runs one exact contact search on its own thread and posts the cursor to uiHandler as message
     * 1, where it becomes a chip on the handler's thread.
     */
    private class VerifyContactTask implements Runnable {
        private String query;

        public VerifyContactTask(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            ContactSearchHelper provider = new ContactSearchHelper(getActivity());
            Cursor c = provider.query(UriHelper.buildSearchUri("exact_search_no_ext"), null, query, null, null);
            ContactSearchResult searchResult = new ContactSearchResult(c, query);
            Message msg = uiHandler.obtainMessage(1, searchResult);
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Hides the keyboard once a drag on the suggestion list moves farther than the paging touch
     * slop; it returns false so the list still scrolls.
     */
    class SuggestTouchListener implements OnTouchListener {

        private int touchSlop;
        private float lastTouchY = 0;

        public SuggestTouchListener(Context context) {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            // The scaled paging slop is in pixels, matching the event coordinates compared against
            // it.
            touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // Masking removes the pointer index bits, so multi-touch action codes match the plain
            // cases.
            final int action = ev.getAction() & MotionEvent.ACTION_MASK;

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    lastTouchY = ev.getY();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    float diff = lastTouchY - ev.getY();
                    // lastTouchY is set only on ACTION_DOWN, so with a 16 px slop, a drag from y
                    // 300 to y 280 gives a difference of 20 and hides the keyboard.
                    if (Math.abs(diff) > touchSlop && inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                        inputState = 0;
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    break;
            }
            return false;
        }
    }
}
