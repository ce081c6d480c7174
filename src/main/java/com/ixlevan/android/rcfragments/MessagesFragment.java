/*
 * Displays the message list for one of four filters (all, text, voicemail, fax) in a
 * pull-to-refresh list backed by a provider cursor, with search, swipe and context-menu actions
 * and a separate multi-select edit screen for deletion. Background requests ask the message API
 * for fresh lists and count the successful ones in loadRequestCounters. List-done broadcasts drain
 * those counts, and at zero LoadingHandler re-queries the provider through MessagesQueryHandler.
 * Resume, filter changes and provider changes also lead to refreshMessagesList, which throttles
 * and coalesces queries. Pull loads run on a private Looper thread and batch deletion on a
 * single-thread executor.
 */
package com.ixlevan.android.rcfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.fragment.ActivityCallbacks;
import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiResult;
import com.lorsatec.android.restapi.messaging.MsgApiRest;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo.MessageType;
import com.lorsatec.android.utils.AndroidVersion;
import com.lorsatec.android.utils.AnalyticsTracker;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.UriSchemeLauncher;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData;
import com.ixlevan.android.contacts.ContactUtils;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.faxout.FaxOutContact;
import com.ixlevan.android.faxout.FaxOutDialogs;
import com.ixlevan.android.faxout.FaxOutLauncher;
import com.ixlevan.android.faxout.FaxOutMainActivity;
import com.ixlevan.android.messages.CreateNewMessage;
import com.ixlevan.android.messages.MessageDetailActivity;
import com.ixlevan.android.messages.MessageHandler;
import com.ixlevan.android.messages.MessageRecord;
import com.ixlevan.android.messages.MessageRefreshController;
import com.ixlevan.android.messages.MessageSelectionAdapter;
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.messages.MessageViewRecipientsActivity;
import com.ixlevan.android.messages.MessagesNotifier;
import com.ixlevan.android.messages.MessagesQuery;
import com.ixlevan.android.messages.MessagesSync;
import com.ixlevan.android.messages.TextMessages;
import com.ixlevan.android.messages.UpdateOrDeleteMessageReceiver;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.status.ConnectivityChecker;
import com.ixlevan.android.status.FaxOutFeature;
import com.ixlevan.android.titlebar.DropDownItem;
import com.ixlevan.android.titlebar.DropDownMenuClickListener;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCTitleBarWithDropDownFilter;
import com.ixlevan.android.titlebar.RightDropDownMenu;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.FileHelper;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.TimeFormatUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.LoadingIconAnimator;
import com.ixlevan.android.utils.ui.widget.NameTextView;
import com.ixlevan.android.utils.ui.widget.PullToRefresh;
import com.ixlevan.android.utils.ui.widget.RCMListView;
import com.ixlevan.android.utils.ui.widget.RightDropDownDialog;
import com.ixlevan.android.utils.ui.widget.SearchBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class MessagesFragment extends RCFragment implements View.OnCreateContextMenuListener,
        IxleVanMain.StoragePermissionListener, LorsaTecTitleBar.TitleBarCallback,
        PullToRefresh.RCRefreshOrLoadCompletedListener, PullToRefresh.RCRefreshOrLoadErrorListener, PullToRefresh.RCRefreshOrLoadListener {
    private static final String TAG = "[RC]MessagesFragment";
    /**
     * Preference key for the saved list mode. saveState and setMessagesState write it, and
     * ResumeTask.onPostExecute reads it on every resume to pick the filter.
     */
    private final static String STATE = "state";
    private final static String MESSAGE_PREFS = "com.ixlevan.android.messages";
    private final static String FLURRY_ENTRY = "Entry";
    /**
     * Sent by sendSwitchTabBroadcast, with the chosen tab in the MESSAGE_TAB extra; no receiver in
     * this class listens for it.
     */
    private static final String ACTION_SWITCH_TAB = "com.ixlevan.android.messages.ACTION_SWITCH_MESSAGES_TAB";
    /**
     * The three list-done actions are all delivered to listDoneReceiver. The sync and expand
     * variants also qualify for the single-list retry in MessagesLoadingReceiver, and the plain
     * get variant does not.
     */
    private final static String ACTION_GET_MESSAGE_LIST_DONE = "com.ixlevan.android.intent.action.ACTION_GET_MESSAGE_LIST_DONE";
    private final static String ACTION_SYNC_MESSAGE_LIST_DONE = "com.ixlevan.android.intent.action.ACTION_SYNC_MESSAGE_LIST_DONE";
    private final static String ACTION_EXPAND_MESSAGE_LIST_DONE = "com.ixlevan.android.intent.action.ACTION_EXPAND_MESSAGE_LIST_DONE";
    /**
     * The int extra with this same name carries a LoadingHandler message code; when it is absent
     * the receiver falls back to MSG_LOADING_DONE.
     */
    private final static String ACTION_MESSAGES_LOADING_RESULT = "com.ixlevan.android.MESSAGES_LOADING_RESULT";
    /**
     * Boolean extra copied into the message object; LoadingHandler reads it only for
     * MSG_FORCE_SHOW_LOADING and MSG_LOADING_RESULT.
     */
    private final static String IS_NEED_FORCE_SHOW_LOADING = "IS_NEED_FORCE_SHOW_LOADING";
    private static final String EXTRA_FAX_OUT_ENTRIES = "com.ixlevan.android.intent.extra.FAX_OUT_ENTRIES";
    private static final String FLURRY_EVENT_DETAIL_FROM = "com.ixlevan.android.intent.extra.event_detail_from";
    private static final String FLURRY_EVENT_DETAIL_FROM_MSG_TYPE = "com.ixlevan.android.intent.extra.event_detail_from_msg_type";
    private static final String FLURRY_EVENT_DETAIL_FROM_CALLDETAIL_EVENT_NAME = "com.ixlevan.android.intent.extra.event_detail_flurry_event_name";
    private static final String FLURRY_EVENT_DETAIL_FILTER_FROM = "com.ixlevan.android.intent.extra.event_detail_filter_from";
    private static final String IS_SMS = "isSMS";
    private static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";

    // list modes kept by the title bar filter
    private static final int MODE_ALL = 11;
    /**
     * Drop-down states 0 to 3 map onto these four values in getListMode, so their order (all,
     * text, voicemail, fax) must match the drop-down item ids.
     */
    private static final int MODE_TEXT = 12;
    private static final int MODE_VOICEMAIL = 13;
    private static final int MODE_FAX = 14;

    /**
     * Third list state for setListState, beside EMPTY and HAS_ROWS: it shows the spinner, hides
     * the list and blocks pulling.
     */
    private static final int LOADING = 2;
    /**
     * Means no child is focused. It is the reset value of focusedIndex and the result when the
     * accessibility delegate cannot find the child.
     */
    private static final int NONEXISTENT_VIEW_INDEX = -1;

    // context menu item ids
    private static final int MARK_OPENED = 1;
    /**
     * Menu item ids are added in onCreateContextMenu and dispatched in onContextItemSelected; the
     * two methods must agree on each value.
     */
    private static final int CALL = 2;
    private static final int DELETE = 3;
    private static final int SHARE = 4;
    private static final int CREATE_NEW_CONTACT = 5;
    private static final int ADD_TO_CONTACT = 6;
    private static final int ADD_TO_FAVORITES = 7;
    private static final int VIEW_CONTACT = 8;
    private static final int REMOVE_FROM_FAVORITES = 9;
    private static final int SENDTEXT = 10;
    private static final int SENDFAX = 11;
    private static final int FORWARD_TO = 12;
    private static final int VIEW_RECIPIENTS = 13;

    // statistics actions
    private static final int STAT_VIEW_MESSAGE = 1;
    /**
     * Actions for logListStatistics; getFlurryEventName uses its own 0 and 1 instead.
     */
    private static final int STAT_VIEW_CONTACT = 2;
    private static final int STAT_FILTER = 3;

    // handler messages
    private static final int MSG_FORCE_SHOW_LOADING = -4000;
    /**
     * loadingHandler codes. Through the loading-result broadcast, msg.what comes from an intent
     * extra, so outside senders must use these exact values.
     */
    private static final int MSG_LOADING_RESULT = -3000;
    private static final int LOAD_LIST_NO_SYNC = -2000;
    private static final int MSG_SHOW_LOADING = -1000;
    private static final int MSG_LOADING_DONE = 1000;
    private final static int SUCCESS = 2000;
    /**
     * BATCH_DELETE goes to DeleteHandler after a batch delete. The two error codes reach the
     * handler given to UpdateOrDeleteMessageReceiver and show the matching toast.
     */
    private static final int BATCH_DELETE = -100;
    private final static int MSG_ID_ERROR_DELETE = -101;
    private final static int MSG_ID_ERROR_UPDATE = -102;
    /**
     * Only message code handled by cursorHandler; msg.obj carries the freshly queried cursor.
     */
    private static final int MSG_CURSOR_CHANGED = 1;

    /**
     * Dialog id passed to Activity.showDialog before a batch delete; createDialog builds the
     * progress dialog for it and DeleteHandler dismisses it.
     */
    private static final int DLG_DELETING_LOG = 1;
    /**
     * When a failed sync or expand broadcast carries this error code and a list type, that one
     * list is requested again through LOAD_LIST_NO_SYNC.
     */
    private static final int ERROR_CODE_MESSAGE_NOT_EXISTS = -306;
    /**
     * These match the list type values in the list-done broadcasts and serve as the loadRequestCounters
     * keys.
     */
    private static final int MESSAGE_TYPE_VOICE_NUMBER = 1;
    private static final int MESSAGE_TYPE_FAX_NUMBER = 2;
    private static final int ALL_MESSAGE_TYPES = 9999;
    /**
     * Token for the async list query; onQueryComplete logs it but does not branch on it.
     */
    private static final int QUERY_TOKEN = 106;
    /**
     * Request code passed to MessageUtils.forwardMessage by the share path and both
     * permission-result paths.
     */
    private static final int FORWARD_AS_FAX_ACTIVITY_REQUEST = 10;

    /**
     * Fixed positions read straight from list cursors, so they must stay in step with the column
     * order of the cursors that MessagesQuery returns.
     */
    private final static int COLUMN_INDEX_ROW_ID = 0;
    private final static int COLUMN_INDEX_FROM_PHONE = 9;
    private final static int COLUMN_INDEX_TO_PHONE = 11;
    private final static int COLUMN_INDEX_HAS_DETAILS = 17;
    private final static int COLUMN_INDEX_MESSAGE_DIRECTION = 25;
    /**
     * When a row's direction column equals this value the contact number is read from the to-phone
     * column, otherwise from the from-phone column.
     */
    private static final int DIRECTION_OUT = 1;

    /**
     * Created on the first error and then reused, so repeated failures reshow one toast instead of
     * stacking new ones.
     */
    private static Toast cannotUpdateToast;
    private static Toast cannotDeleteToast;
    /**
     * Static, so the focus suppression state is shared by every instance's list accessibility
     * delegate, while focusedIndex is per instance.
     */
    private static boolean accessibilityFocusSuppressed = false;

    // pending list requests per message type
    public static ConcurrentHashMap<Integer, AtomicInteger> loadRequestCounters = new ConcurrentHashMap<Integer, AtomicInteger>() {
        {
            // Each counter holds list requests whose done broadcast has not yet arrived:
            // successful requests increment it, MessagesLoadingReceiver decrements it, and these
            // three keys are the only list types the receiver counts.
            putIfAbsent(ALL_MESSAGE_TYPES, new AtomicInteger(0));
            putIfAbsent(MESSAGE_TYPE_FAX_NUMBER, new AtomicInteger(0));
            putIfAbsent(MESSAGE_TYPE_VOICE_NUMBER, new AtomicInteger(0));
        }
    };

    /**
     * Makes the increments and the all-three-reached-zero check in MessagesLoadingReceiver atomic
     * as a group. RefreshThread also uses it for its pending queue; being reentrant, post can call
     * enqueue while already holding it.
     */
    private static final ReentrantLock countLock = new ReentrantLock();

    private ListView editListView;
    private MessageSelectionAdapter selectionAdapter;
    private RelativeLayout editLayout;
    private Button deleteButton;
    /**
     * Read when delete is pressed; a value above 1 picks the plural confirmation text in
     * confirmDelete.
     */
    private int checkedCount;
    /**
     * True when every row was selected or clear-all was pressed; deleteInBackground then takes all
     * adapter messages instead of only the selected ones.
     */
    private boolean selectAll;
    /**
     * Set in releaseOnPause and cleared in ResumeTask.onPostExecute; while true the content
     * observer and contact receiver ignore changes.
     */
    private boolean paused;
    private LinearLayout pullUpLayout;
    private LinearLayout pullDownLayout;
    private View nothingView;
    private View refreshImage;
    private TextView headerText;
    private TextView bottomText;
    private InputMethodManager inputMethodManager;
    private SearchBarView searchBar;
    private TextView noMessagesIndicator;
    /**
     * True between a pull-down start and its end or error; while set, setListState keeps the empty
     * indicator hidden.
     */
    private boolean refreshing;
    private ProgressBar loadingProgress;
    private View fillWhiteSpace;
    private LayoutInflater inflater;
    private ActivityCallbacks callbacks;
    private RightDropDownMenu rightMenu;
    /**
     * Time of the previous refreshMessagesList call, used for its 50 ms throttle.
     */
    private long lastUpdateMillis;
    /**
     * Message waiting for storage permission; set in shareMessage and forwarded once
     * onPermissionResult or onActivityResult2 sees the permission granted.
     */
    private MessageRecord pendingMessage;
    private RelativeLayout listContainer;
    private MessagesListAdapter messagesAdapter;
    private RingOutAgent ringOutAgent;
    private PullToRefresh pullToRefresh;
    private RCTitleBarWithDropDownFilter dropDownTitleBar;
    private MessagesContentObserver contentObserver;
    private ContactChangedReceiver contactChangedReceiver;
    private TabChangedReceiver tabChangedReceiver;
    private MessagesLoadingReceiver listDoneReceiver;
    private MessagesLoadingReceiver loadingResultReceiver;
    private UpdateOrDeleteMessageReceiver updateOrDeleteReceiver;
    private LinearLayout searchHeader;
    private LinearLayout footerLayout;
    private LocalSyncService.LocalSyncBinder syncBinder;
    private MessagesQueryHandler queryHandler;
    private SearchBarReceiver searchBarReceiver;
    private boolean editMode;
    private final int permissionRequestCode = 101;
    /**
     * True after a pull error. A tap on the error header or footer then clears it, shows the empty
     * indicator and finishes that pull.
     */
    private boolean pendingRefresh;
    /**
     * While true, resume skips the network fetch and shows the loading state instead; ResumeTask
     * clears it on the first completed resume.
     */
    private boolean firstResume;
    private ServiceConnection serviceConnection;
    /**
     * Set from the fragment arguments or onResultHandled; the next ResumeTask applies the saved
     * list mode once and then clears it.
     */
    private boolean fromScheme;
    /**
     * EMPTY and HAS_ROWS are the other two states of setListState, beside LOADING.
     */
    private final int EMPTY = 0;
    private final int HAS_ROWS = 1;
    /**
     * Computed in initTitleBar from network and fax-out availability; decides whether the edit and
     * add buttons appear.
     */
    private boolean dropDownEnabled;
    /**
     * These three are captured in initTitleBar and decide which drop-down filters are built and
     * whether MODE_TEXT may be restored.
     */
    private boolean smsAvailable;
    private boolean textFilterVisible;
    private boolean faxFilterVisible;
    /**
     * Together these allow one provider query at a time: a request during a query only sets
     * queryAgainPending, and onQueryComplete then starts one follow-up.
     */
    private boolean queryInProgress;
    private boolean queryAgainPending;
    /**
     * Index of the list child that last took accessibility focus, or NONEXISTENT_VIEW_INDEX; reset
     * on each visible resume.
     */
    private int focusedIndex;
    private final Handler cursorHandler;
    private RefreshThread refreshThread;
    /**
     * Single-threaded, so the batch delete and the server deletion it queues run one after the
     * other in submission order.
     */
    private ExecutorService executor;
    private final DeleteHandler deleteHandler;
    /**
     * Time of the last accepted edit-button click, for the 300 ms debounce in toggleEditMode.
     */
    private long lastEditClickMillis;
    private final int editClickWhat = 123;
    private Handler editButtonHandler;
    /**
     * Cleared in onDestroy; LoadingHandler drops every message once it is false.
     */
    private boolean active;
    private LoadingHandler loadingHandler;
    /**
     * While true, an empty query result shows the loading state instead of the empty indicator; it
     * is set when a network fetch starts and cleared when loading finishes or rows arrive.
     */
    private boolean showLoading;
    /**
     * While true, onQueryComplete discards results and keeps the loading state, and ResumeTask
     * skips its fetch; set from the loading-result broadcast.
     */
    private boolean forceShowLoading;

    public MessagesFragment() {
        pendingRefresh = false;
        firstResume = true;
        // Built here so onViewCreated can bind at once; onDestroy nulls it after unbinding, and
        // onViewCreated builds a new one if it finds it null.
        serviceConnection = createServiceConnection();
        fromScheme = false;
        dropDownEnabled = true;
        smsAvailable = true;
        textFilterVisible = true;
        faxFilterVisible = true;
        queryInProgress = false;
        queryAgainPending = false;
        focusedIndex = NONEXISTENT_VIEW_INDEX;
        // Bound to the looper of the thread that constructs the fragment. It receives cursors
        // queried by MessagesListAdapter.runQueryOnBackgroundThread during search filtering and
        // swaps them into the adapter.
        cursorHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CURSOR_CHANGED: {
                        Cursor cursor = (Cursor) msg.obj;
                        // When the activity is gone nobody will use the cursor, so the else branch
                        // closes it to avoid leaking it.
                        if (MessagesFragment.this.activity != null && !MessagesFragment.this.activity.isFinishing()) {
                            if (MessagesFragment.this.messagesAdapter != null) {
                                MessagesFragment.this.messagesAdapter.changeCursor(cursor);
                            }
                            try {
                                if (MessagesFragment.this.messagesAdapter != null && !MessagesFragment.this.messagesAdapter.getCursor().isClosed()) {
                                    // No search text and no rows shows the empty indicator. Any
                                    // search text goes to HAS_ROWS, which shows "no results found"
                                    // itself for a zero-row cursor.
                                    if (MessagesFragment.this.searchBar.isEmpty() && MessagesFragment.this.messagesAdapter.getCursor().getCount() <= 0) {
                                        if (MessagesFragment.this.searchBar.isEmpty() && MessagesFragment.this.messagesAdapter.getCursor().getCount() == 0) {
                                            setListState(EMPTY);
                                        }
                                    } else {
                                        setListState(HAS_ROWS);
                                    }
                                }
                            } catch (Throwable e) {
                                Logger3.error(TAG, "runQueryOnBackgroundThread process error: " + e.getMessage());
                            }
                        } else {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        refreshThread = null;
        executor = Executors.newSingleThreadExecutor();
        deleteHandler = new DeleteHandler(this);
        lastEditClickMillis = 0L;
        // Re-enables the title bar once toggleEditMode's delayed message arrives after a rapid
        // repeat click.
        editButtonHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == editClickWhat) {
                    MessagesFragment.this.dropDownTitleBar.setEnabled(true);
                }
            }
        };
        active = true;
        loadingHandler = new LoadingHandler();
        showLoading = true;
        forceShowLoading = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ActivityCallbacks or this cast throws; it is later used
        // to hand intents to the More and Fax tabs.
        callbacks = (ActivityCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        inflater = LayoutInflater.from(activity);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // A scheme launch makes the next resume restore the saved filter; see fromScheme.
            fromScheme = arguments.getBoolean("FRAGMENT_ARGUMENT_SCHEME");
        }
    }

    private void initTitleBar(View root) {
        // titleBar and banner are inherited fields; the layout's header view must be a
        // RCTitleBarWithDropDownFilter, as both casts rely on it.
        titleBar = (RCTitleBarWithDropDownFilter) root.findViewById(R.id.header);
        dropDownTitleBar = (RCTitleBarWithDropDownFilter) titleBar;
        dropDownTitleBar.setBanner(banner);

        // Needs dropDownTitleBar assigned above, because computeDropDownVisible asks it whether
        // the bar is SMS-only or fax-only.
        dropDownEnabled = computeDropDownVisible();
        dropDownTitleBar.setOnDropDownMenuClick(new DropDownMenuClickListener() {
            @Override
            public void onItemClick(int position) {
                // Selecting a filter closes the old cursor, resets the pull controls and reloads
                // the list for the new mode through resetListForTab.
                dropDownTitleBar.selectItem(position);
                dropDownTitleBar.setTitleTextMaxWidth(dropDownEnabled);
                resetListForTab(Boolean.valueOf(dropDownEnabled));
            }
        });

        // Captured once and reused later by buildDropDownItems, exitEditMode and ResumeTask, so a
        // connectivity change after this point is not reflected in them.
        smsAvailable = ConnectivityChecker.getInstance().isConnected(IxleVanApp.getAppContext());
        textFilterVisible = RCTitleBarWithDropDownFilter.isTextFilterEnabled();
        faxFilterVisible = RCTitleBarWithDropDownFilter.isFaxFilterEnabled();

        dropDownTitleBar.setButtonsClickCallback(this);
        dropDownTitleBar.setCurrentScreenName(getString(R.string.menu_list_messages));
        updateMoreIndicator();

        // Without a drop-down the edit button is hidden and no add menu exists, so rightMenu stays
        // null.
        if (dropDownEnabled) {
            dropDownTitleBar.setRightFirstImageResVisiblility(View.VISIBLE);
            dropDownTitleBar.setRightFirstImageRes(R.drawable.ic_action_edit);
            dropDownTitleBar.setRightFirstImageDesc(getString(R.string.fax_out_edit));
            dropDownTitleBar.setRightSecondImageRes(android.R.drawable.ic_input_add);
            dropDownTitleBar.setRightSecondImageDesc(getString(R.string.accessibility_new_item));
            dropDownTitleBar.setRightSecondImageResVisiblility(View.VISIBLE);
            rightMenu = new RightDropDownMenu(activity);
            rightMenu.setOnDropdownClickListener(new RightDropDownDialog.OnDropdownClickListener() {
                @Override
                public void onDismiss() {
                    // do nothing
                }

                @Override
                public void onItemClick(int position) {
                    // Positions follow the item order built in showSmsFaxMenu: 0 is text and 1 is
                    // fax.
                    switch (position) {
                        case 0:
                            createNewText();
                            break;
                        case 1:
                            createNewFax();
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            dropDownTitleBar.setRightFirstImageResVisiblility(View.GONE);
        }
    }

    private boolean computeDropDownVisible() {
        // SMS-only bars need a network connection and fax-only bars need fax-out enabled;
        // otherwise either one suffices. For example, no network but fax-out on gives true on a
        // mixed bar and false on an SMS-only bar.
        boolean smsAvailable = ConnectivityChecker.getInstance().hasNetworkConnection(activity);
        boolean faxOutEnabled = FaxOutFeature.getInstance().isFaxOutEnabled(activity);
        return dropDownTitleBar.isSmsOnly() ? smsAvailable :
                dropDownTitleBar.isFaxOnly() ? faxOutEnabled : smsAvailable || faxOutEnabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the inflater saved in onCreate rather than the parameter. The
        // pull-to-refresh view is added to the root here and wired up later in onViewCreated.
        LinearLayout rootView = (LinearLayout) this.inflater.inflate(R.layout.messages_fragment, container, false);
        pullToRefresh = (PullToRefresh) this.inflater.inflate(R.layout.pull_to_refresh, null);
        pullToRefresh.setMessageMode();
        rootView.addView(pullToRefresh);
        return rootView;
    }

    private ArrayList<DropDownItem> buildDropDownItems(boolean isSmsAvailable, boolean textFilterVisible, boolean faxFilterVisible) {
        // Three provider counts are read here, which is why ResumeTask calls this from
        // doInBackground rather than the main thread.
        int voiceCount = RcmProviderHelper.getMessagesCountByType1(IxleVanApp.getAppContext());
        int faxCount = RcmProviderHelper.getMessagesCountByType2(IxleVanApp.getAppContext());
        int textCount = RcmProviderHelper.getMessagesCountByType30(IxleVanApp.getAppContext());
        ArrayList<DropDownItem> list = new ArrayList<>();
        // Item ids 0 to 3 are the drop-down states that getListMode maps onto MODE_ALL to
        // MODE_FAX; the All item always carries a count of 0.
        list.add(new DropDownItem(IxleVanApp.getAppContext().getResources().getString(R.string.messages_bar_item_all), 0, 0));

        // Each of the three flags can drop one item, so the list holds one to four entries and its
        // positions need not match the item ids.
        if (isSmsAvailable) {
            list.add(new DropDownItem(IxleVanApp.getAppContext().getResources().getString(R.string.messages_bar_item_text), 1, textCount));
        }

        if (textFilterVisible) {
            list.add(new DropDownItem(IxleVanApp.getAppContext().getResources().getString(R.string.messages_bar_item_voice), 2, voiceCount));
        }

        if (faxFilterVisible) {
            list.add(new DropDownItem(IxleVanApp.getAppContext().getResources().getString(R.string.messages_bar_item_fax), 3, faxCount));
        }

        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: initTitleBar assigns dropDownTitleBar, which getListMode needs, and
        // setupListView assigns listContainer, from which the empty indicator and progress bar are
        // looked up below.
        initTitleBar(view);
        setupListView();
        editListView = (ListView) view.findViewById(R.id.messages_edit_listview);
        AndroidVersion.configureListView(editListView, TAG);
        editLayout = (RelativeLayout) view.findViewById(R.id.messages_edit_layout);
        deleteButton = (Button) view.findViewById(R.id.messages_delete_btn);
        // Stays disabled until the edit list's item click finds at least one selection.
        deleteButton.setEnabled(false);
        deleteButton.setText("Delete");
        com.appdynamics.eumagent.runtime.g.a(deleteButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts are read when the button is pressed so the confirmation wording matches
                // the selection at that moment.
                checkedCount = selectionAdapter.getSelectedCount();
                selectAll = (checkedCount == selectionAdapter.getCount());
                Logger3.info(TAG, "Message press delete button in message Edit screen mCheckNum=" + checkedCount);
                confirmDelete();
            }
        });

        editMode = false;
        refreshing = false;
        // Both need the attached activity: the query handler takes its application content
        // resolver and the adapter its context.
        queryHandler = new MessagesQueryHandler();
        messagesAdapter = new MessagesListAdapter();

        searchHeader = (LinearLayout) inflater.inflate(R.layout.search_bar_and_header_view, null);
        View divider = searchHeader.findViewById(R.id.search_bar_divider);
        divider.setVisibility(View.VISIBLE);
        pullDownLayout = (LinearLayout) searchHeader.findViewById(R.id.refresh_control_header);
        com.appdynamics.eumagent.runtime.g.a(pullDownLayout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The error header is only actionable after a failed pull-down; a tap then hides
                // it, shows the empty indicator and ends that pull.
                if (pendingRefresh) {
                    noMessagesIndicator.setVisibility(View.VISIBLE);
                    pullDownLayout.setVisibility(View.GONE);
                    pendingRefresh = false;
                    pullToRefresh.setDownRefreshed();
                }
            }
        });
        pullDownLayout.setVisibility(View.GONE);
        nothingView = pullDownLayout.findViewById(R.id.nothing_view);
        refreshImage = pullDownLayout.findViewById(R.id.refresh_control_image);
        headerText = (TextView) pullDownLayout.findViewById(R.id.refresh_control_header_text);
        bottomText = (TextView) pullDownLayout.findViewById(R.id.refresh_control_bottom_text);

        searchBar = (SearchBarView) searchHeader.findViewById(R.id.messagesSearchBar);
        // Text changes run the adapter filter, which queries on a background thread and reports
        // the new cursor through cursorHandler.
        searchBar.setSearchHandler(new SearchBarView.SearchHandler() {
            @Override
            public void onSearchTextChanged(String searchText) {
                if (messagesAdapter != null) {
                    messagesAdapter.getFilter().filter(searchText);
                    messagesAdapter.notifyDataSetChanged();
                }
            }
        });

        footerLayout = (LinearLayout) inflater.inflate(R.layout.pull_up_refresh, null);
        fillWhiteSpace = footerLayout.findViewById(R.id.fill_white_space);
        pullUpLayout = (LinearLayout) footerLayout.findViewById(R.id.pull_up_refresh_layout);
        com.appdynamics.eumagent.runtime.g.a(pullUpLayout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same recovery as the header, for a failed pull-up: hide the error footer and
                // finish the pull.
                if (pendingRefresh) {
                    noMessagesIndicator.setVisibility(View.VISIBLE);
                    pullUpLayout.setVisibility(View.GONE);
                    pendingRefresh = false;
                    pullToRefresh.setUpRefreshed();
                }
            }
        });
        pullUpLayout.setVisibility(View.GONE);
        pullUpLayout.findViewById(R.id.refresh_control_up_bottom_text).setVisibility(View.GONE);
        pullUpLayout.findViewById(R.id.refresh_control_up_image).setVisibility(View.VISIBLE);
        // The footer spinner starts spinning at once even though the footer stays hidden until
        // onUpLoad shows it.
        LoadingIconAnimator.startSpinner((ImageView) pullUpLayout.findViewById(R.id.refresh_control_up_image),
                activity);
        TextView headerText = (TextView) pullUpLayout.findViewById(R.id.refresh_control_up_header_text);
        headerText.setText(R.string.refresh_control_header_loading);

        // The search header becomes list position 0, so item positions elsewhere are offset by
        // one: context menus skip position 0 and the detail screen gets position minus one.
        pullToRefresh.getListView().addHeaderView(searchHeader);
        pullToRefresh.getListView().addFooterView(footerLayout);
        pullToRefresh.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Requires listContainer from setupListView; both the indicator and progress bar live
        // inside the pull view's empty indicator.
        noMessagesIndicator = (TextView) listContainer.findViewById(R.id.no_messages_indicator);
        noMessagesIndicator.setVisibility(View.GONE);

        loadingProgress = (ProgressBar) listContainer.findViewById(R.id.listview_loading);
        pullToRefresh.setAdapter(messagesAdapter);
        pullToRefresh.setOnRefreshListener(this);
        pullToRefresh.setOnRefreshErrorListener(this);
        pullToRefresh.setOnRefreshCompletedListener(this);

        pullToRefresh.getListView().setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                boolean retVal = false;
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    int indexOfChild = NONEXISTENT_VIEW_INDEX;
                    // Finds the child's index among the host's currently attached children, which
                    // is a screen slot rather than an adapter position.
                    for (int i = 0; i < host.getChildCount(); i++) {
                        if (host.getChildAt(i) == child) {
                            indexOfChild = i;
                            break;
                        }
                    }
                    // The focus event is forwarded unless suppression is armed and the same child
                    // regains focus, which drops repeated focus announcements for one row. A new
                    // index clears suppression and becomes focusedIndex.
                    if (!accessibilityFocusSuppressed || focusedIndex == NONEXISTENT_VIEW_INDEX || focusedIndex != indexOfChild) {
                        if (indexOfChild != NONEXISTENT_VIEW_INDEX) {
                            focusedIndex = indexOfChild;
                            accessibilityFocusSuppressed = false;
                        }
                        Logger3.debug(TAG, "Different Focused Item Index: " + indexOfChild);
                        // Returning the parent's result lets the event continue upward; in the
                        // suppressed branch retVal stays false and the event stops here.
                        retVal = super.onRequestSendAccessibilityEvent(host, child, event);
                    } else {
                        Logger3.debug(TAG, "Same Focused Item Index: " + indexOfChild);
                    }
                } else {
                    retVal = super.onRequestSendAccessibilityEvent(host, child, event);
                }
                return retVal;
            }

            @Override
            public void sendAccessibilityEventUnchecked(View host, final AccessibilityEvent event) {
                // Arms suppression once a child past index 0 holds focus, so the next focus event
                // for that same child is dropped by onRequestSendAccessibilityEvent.
                if (focusedIndex > 0) {
                    accessibilityFocusSuppressed = true;
                }
                super.sendAccessibilityEventUnchecked(host, event);
            }

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, final AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // report the cursor's item count as the collection size
                if (Build.VERSION.SDK_INT >= 21) {
                    PullToRefresh pr = MessagesFragment.this.pullToRefresh;
                    if (pr != null && pr.getCursor() != null && info != null) {
                        AccessibilityNodeInfo.CollectionInfo collectionInfo = info.getCollectionInfo();
                        if (collectionInfo != null) {
                            info.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(pr.getCursor().getCount(),
                                    collectionInfo.getColumnCount(), collectionInfo.isHierarchical(), collectionInfo.getSelectionMode()));
                        }
                    }
                }
            }

            @Override
            public void onInitializeAccessibilityEvent(View host, final AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);

                // Clears range and count on list events; the spoken visible range comes from
                // announceVisibleRange, which adjusts for the header and footer.
                event.setFromIndex(AccessibilityEvent.INVALID_POSITION);
                event.setToIndex(AccessibilityEvent.INVALID_POSITION);
                event.setItemCount(AccessibilityEvent.INVALID_POSITION);
            }
        });

        ringOutAgent = new RingOutAgent(activity);

        if (serviceConnection == null) {
            serviceConnection = createServiceConnection();
        }
        // Bound through the application context, and onDestroy unbinds through the same context,
        // as unbinding must match the binding context. The connection starts a sync as soon as the
        // service connects.
        activity.getApplicationContext().bindService(new Intent(activity, LocalSyncService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);

        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Receivers and observers registered here are all unregistered in onDestroy, directly or
        // through unregisterContentObservers.
        registerReceivers();
        registerContentObservers();

        // Swipe-to-delete is off while TalkBack runs; the context menu still offers Delete in that
        // case.
        pullToRefresh.getListView().setRemoveable(!DeviceUtils.isTalkBackEnabled());
        pullToRefresh.getListView().setRemoveListener(new RCMListView.RemoveListener() {
            @Override
            public void onRemove(int position) {
                try {
                    Cursor cursor = (Cursor) messagesAdapter.getItem(position);
                    if (cursor == null) {
                        Logger3.error(TAG, "remove cursor = null");
                    } else {
                        MessageRecord messageItem = MessagesQuery.parseMessage(activity, cursor);
                        deleteFromSwipe(messageItem);
                    }
                } catch (Throwable e) {
                    ReleaseLogger.error(TAG, "onDestroy() error: " + e.toString());
                }
            }
        });
        pullToRefresh.getListView().setDelConfirmListener(new RCMListView.DelConfirmListener() {
            @Override
            public void onDelConfirm(View currentView, int position) {
                // Swipe deletion is refused offline: an alert explains why and the row's delete
                // mode is reset so it snaps back.
                if (!NetworkUtils.isNetworkAvailable()) {
                    Dialog dlg = AppAlertDialog.createKeyBlockingBuilder(activity)
                            .setTitle(R.string.error_code_alert_title)
                            .setMessage(R.string.offline_mode_alerttext_delmsg)
                            .setIcon(R.drawable.symbol_exclamation)
                            .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // close the alert dialog
                                }
                            }).create();
                    dlg.show();
                    pullToRefresh.getListView().resetDeleteMode(true);
                    return;
                }
                // Online, the swiped row is removed; its RemoveListener then calls
                // deleteFromSwipe.
                pullToRefresh.getListView().confirmRemoval(position);
            }
        });

        pullToRefresh.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change drops the keyboard; reaching idle announces the new
                // visible range.
                hideKeyboard();
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    announceVisibleRange();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // no operation
            }
        });
    }

    @Override
    public void onResultHandled(boolean handled, Intent intent) {
        // Records whether a scheme intent was handled so the next ResumeTask restores the saved
        // filter; open pop-ups are dismissed so they do not cover the result.
        fromScheme = handled;
        if (handled) {
            if (dropDownTitleBar != null) {
                dropDownTitleBar.dismissDropDown();
            }
            if (rightMenu != null) {
                rightMenu.dismiss();
            }
        }
        super.onResultHandled(handled, intent);
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // An incoming intent collapses an active search so the full list is shown.
        if (!searchBar.isEmpty()) {
            searchBar.collapse();
            searchBar.clearFocus();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fragments switched with hide/show get no onResume from the system, so it is called
        // directly when shown again.
        if (!hidden) {
            this.onResume();
        } else {
            if (syncBinder != null) {
                // Hiding stops an ongoing sync, quits the refresh thread, saves the filter and
                // clears message notifications.
                syncBinder.cancelMessagesSync();
            }
            releaseOnPause();
            hideKeyboard();

            if (dropDownTitleBar != null) {
                dropDownTitleBar.dismissDropDown();
                saveState();
            }

            if (rightMenu != null) {
                rightMenu.dismiss();
            }

            MessagesNotifier.cancelAllNotifications(activity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment skips the reload; onHiddenChanged calls this again once it is shown.
        if (!this.isHidden()) {
            // A fresh resume forgets the last focused child so the first focus event is never
            // suppressed.
            focusedIndex = NONEXISTENT_VIEW_INDEX;
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            updateMoreIndicator();

            // ResumeTask fetches and counts in the background, then applies the saved filter and
            // refreshes the list on the main thread.
            new ResumeTask().execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseOnPause();
    }

    @Override
    public void onStop() {
        hideKeyboard();
        super.onStop();
    }

    private void releaseOnPause() {
        // Quitting the looper ends RefreshThread.run(), so the next pull creates a fresh thread;
        // onDownRefresh and onUpLoad check isAlive first.
        if (refreshThread != null && refreshThread.isAlive() && refreshThread.handler != null && refreshThread.handler.getLooper() != null) {
            refreshThread.handler.getLooper().quit();
        }
        // Stops the content observer and contact receiver from acting until
        // ResumeTask.onPostExecute clears it.
        paused = true;

        if (dropDownTitleBar != null) {
            dropDownTitleBar.dismissDropDown();
        }

        // Skipped during logout, so the filter is not written while the session is ending.
        if (!GeneralSettings.getInstance().isLogoutStart()) {
            saveState();
        }
    }

    private void hideKeyboard() {
        if (searchBar != null) {
            searchBar.clearFocus();
        }
        // Needs a focused view to supply a window token; with nothing focused the keyboard is left
        // alone.
        if (inputMethodManager != null && activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        Logger3.info(TAG, "onDestroy()");
        if (dropDownTitleBar != null) {
            dropDownTitleBar.dismissDropDown();
        }
        super.onDestroy();
        // Set to false so any LoadingHandler message still queued does nothing once teardown
        // starts.
        active = false;

        try {
            loadingHandler.clearPending();
        } catch (Throwable e) {
            ReleaseLogger.error(TAG, "onDestroy() error: " + e.getMessage());
        }

        unregisterContentObservers();
        // Drops a pending BATCH_DELETE so DeleteHandler does not touch the destroyed fragment's
        // views.
        if (deleteHandler != null) {
            try {
                deleteHandler.removeCallbacksAndMessages(null);
            } catch (Throwable e) {
                Logger3.errorWithStack(TAG, "deleteHandler removeCallbacksAndMessages", e);
            }
        }

        // Each receiver is unregistered and nulled, so a second pass does nothing;
        // Context.unregisterReceiver throws for a receiver that is not registered.
        if (searchBarReceiver != null) {
            activity.unregisterReceiver(searchBarReceiver);
            searchBarReceiver = null;
        }
        if (updateOrDeleteReceiver != null) {
            activity.unregisterReceiver(updateOrDeleteReceiver);
            updateOrDeleteReceiver = null;
        }
        if (tabChangedReceiver != null) {
            activity.unregisterReceiver(tabChangedReceiver);
            tabChangedReceiver = null;
        }
        if (loadingResultReceiver != null) {
            activity.unregisterReceiver(loadingResultReceiver);
            loadingResultReceiver = null;
        }
        // Nulling pullToRefresh also makes MessagesLoadingReceiver return early on any broadcast
        // arriving after this.
        if (pullToRefresh != null) {
            pullToRefresh.unregisterUpdateReceiver();
            pullToRefresh.setAdapter(null);
            pullToRefresh.setOnCreateContextMenuListener(null);
            pullToRefresh.setOnItemClickListener(null);
            pullToRefresh.release();
            pullToRefresh = null;
        }

        ringOutAgent = null;

        try {
            if (serviceConnection != null) {
                // Unbinds through the application context used in onViewCreated; the catch covers
                // a connection that never completed binding.
                activity.getApplicationContext().unbindService(serviceConnection);
                syncBinder = null;
                serviceConnection = null;
            }
        } catch (Throwable e) {
            ReleaseLogger.error(TAG, "onDestroy() error: " + e.getMessage());
        }

        try {
            if (messagesAdapter != null) {
                Cursor cursor = messagesAdapter.getCursor();
                // The adapter's cursor is closed here because the adapter is dropped right after
                // and nothing else would close it.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            ReleaseLogger.error(TAG, "onDestroy1() error: " + e.getMessage());
        }
        messagesAdapter = null;
    }

    /**
     * Sets the filter that the Messages tab shows when it next resumes.
     */
    public static void setMessagesState(Context context, int state) {
        // Writes the same key saveState uses; the next ResumeTask selects this mode, switching to
        // MODE_ALL if MODE_TEXT is saved while SMS is unavailable.
        context.getSharedPreferences(MESSAGE_PREFS, Context.MODE_PRIVATE).edit().putInt(STATE, state).apply();
    }

    private void saveState() {
        // Stores the mapped mode (11 to 14), not the raw drop-down state.
        int state = getListMode();
        Logger3.info(TAG, "saveState(): state:" + state);
        SharedPreferences preferences = activity.getSharedPreferences(MESSAGE_PREFS, Context.MODE_PRIVATE);
        preferences.edit().putInt(STATE, state).apply();
    }

    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        boolean retVal = true;
        // Search focuses the search bar outside edit mode. In edit mode neither branch runs, so
        // Search is consumed and ignored.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 && !editMode) {
            pullToRefresh.setSelection(0);
            searchBar.setFocusable();
        } else if (event.getKeyCode() != KeyEvent.KEYCODE_SEARCH || !editMode) {
            // Back outside edit mode first lets the search bar collapse; back pressed down in edit
            // mode leaves edit mode. Both return true without reaching the superclass.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !editMode) {
                if (searchBar.handleBack(event.getAction() != KeyEvent.ACTION_UP)) {
                    return retVal;
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && editMode && event.getAction() == KeyEvent.ACTION_DOWN) {
                Logger3.info(TAG, "=====fragmentDispatchKeyEvent");
                exitEditMode();
                return retVal;
            }
            retVal = super.handleKeyEvent(event);
        }
        return retVal;
    }

    @Override
    public boolean canGoBack() {
        boolean canGoBack = true;
        // Returns true and closes the swipe-delete row when one is open; otherwise returns false.
        if (!pullToRefresh.getListView().isDeleteMode()) {
            canGoBack = false;
        } else {
            pullToRefresh.getListView().resetDeleteMode(true);
        }
        return canGoBack;
    }

    private void registerContentObservers() {
        // Created with loadingHandler, so onChange runs on that handler's thread and posts SUCCESS
        // there.
        contentObserver = new MessagesContentObserver(loadingHandler);
        // notifyForDescendants is true, so changes under any child URI of messages also trigger a
        // reload.
        activity.getContentResolver().registerContentObserver(UriHelper.buildProviderUri("messages"), true, contentObserver);
        contactChangedReceiver = new ContactChangedReceiver();
        activity.registerReceiver(contactChangedReceiver, new IntentFilter("com.ixlevan.android.intent.action.ui_contact_changed"));
        listDoneReceiver = new MessagesLoadingReceiver();
        IntentFilter listDoneFilter = new IntentFilter(ACTION_GET_MESSAGE_LIST_DONE);
        listDoneFilter.addAction(ACTION_SYNC_MESSAGE_LIST_DONE);
        listDoneFilter.addAction(ACTION_EXPAND_MESSAGE_LIST_DONE);
        // One receiver covers all three list-done actions; MessagesLoadingReceiver tells them
        // apart by action.
        activity.registerReceiver(listDoneReceiver, listDoneFilter);
    }

    private void unregisterContentObservers() {
        if (contentObserver != null) {
            activity.getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
        if (contactChangedReceiver != null) {
            activity.unregisterReceiver(contactChangedReceiver);
            contactChangedReceiver = null;
        }
        if (listDoneReceiver != null) {
            activity.unregisterReceiver(listDoneReceiver);
            listDoneReceiver = null;
        }
    }

    private void registerReceivers() {
        searchBarReceiver = new SearchBarReceiver();
        IntentFilter filter = new IntentFilter("com.ixlevan.android.messages.Messages.searchBar");
        activity.registerReceiver(searchBarReceiver, filter);

        // Delete and update failures from background operations come back through this handler as
        // toasts.
        updateOrDeleteReceiver = new UpdateOrDeleteMessageReceiver(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MSG_ID_ERROR_DELETE) {
                    showCannotDeleteToast(activity);
                } else if (msg.what == MSG_ID_ERROR_UPDATE) {
                    showCannotUpdateToast(activity);
                }
            }
        });

        tabChangedReceiver = new TabChangedReceiver();
        IntentFilter filterTabChange = new IntentFilter("com.ixlevan.android.intent.action.CURRENT_TAB_CHANGED");
        activity.registerReceiver(tabChangedReceiver, filterTabChange);

        IntentFilter updateFilter = new IntentFilter("com.ixlevan.android.intent.action.ACTION_DELETE_MESSAGE_DONE");
        updateFilter.addAction("com.ixlevan.android.intent.action.ACTION_SET_READ_STATUS_DONE");
        updateFilter.addAction("com.ixlevan.android.intent.action.ACTION_BATCH_SET_READ_STATUS_DONE");
        activity.registerReceiver(updateOrDeleteReceiver, updateFilter);
        // Guarded so a second call does not register a duplicate; onDestroy unregisters and nulls
        // it.
        if (loadingResultReceiver == null) {
            loadingResultReceiver = new MessagesLoadingReceiver();
            IntentFilter loadingFilter = new IntentFilter(ACTION_MESSAGES_LOADING_RESULT);
            activity.registerReceiver(loadingResultReceiver, loadingFilter);
        }
    }

    private void setupListView() {
        pullToRefresh.getListView().setOnCreateContextMenuListener(this);
        // A transparent cache color hint avoids a solid background flash while the list scrolls.
        pullToRefresh.getListView().setCacheColorHint(0x00000000);
        pullToRefresh.getListView().clearDisappearingChildren();
        // The empty indicator container holds the no-messages text and the loading spinner used by
        // setListState.
        listContainer = pullToRefresh.getEmptyIndicator();
        setupListItemListeners();
    }

    private void setupListItemListeners() {
        pullToRefresh.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ReleaseLogger.info(TAG, "onItemClick(): position = " + position + "; id = " + id);
                logListStatistics(STAT_VIEW_MESSAGE);

                try {
                    // The click handler trusts pullToRefresh.getCursor() to be on the clicked row
                    // when it parses the record; a null parse is logged and ignored.
                    Cursor cursor = pullToRefresh.getCursor();
                    if (cursor != null) {
                        MessageRecord mi = MessagesQuery.parseMessage(activity, cursor);
                        if (mi == null) {
                            Logger3.error(TAG, "onItemClick(): position = " + position + "; id = " + id + ", failed, mi is null.");
                            return;
                        }
                        // Text and pager rows open the conversation screen; voice and fax rows
                        // open the detail screen with the list count less one and the position
                        // less one for the header.
                        if (MessageType.SMS.equals(mi.messageType) || MessageType.PAGER.equals(mi.messageType)) {
                            openTextMessages(mi);
                        } else {
                            openMessageDetail(mi, parent.getCount() - 1, position - 1);
                        }
                    }
                } catch (Exception e) {
                    Logger3.error(TAG, "onItemClick(): position = " + position + "; id = " + id + ", failed : " + e.toString());
                }
            }
        });

        pullToRefresh.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // no operation
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // no operation
            }
        });

        pullToRefresh.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touching the list hides the keyboard but returns false so scrolling and clicks
                // still work.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                return false;
            }
        });
    }

    private void openTextMessages(MessageRecord mi) {
        Intent intent = new Intent();
        intent.setClass(activity, TextMessages.class);
        // Extra value 11 marks entry from the All filter and 12 from any other filter; the values
        // equal MODE_ALL and MODE_TEXT.
        if (getListMode() == MODE_ALL) {
            intent.putExtra("com.ixlevan.android.intent.extra.TextMessaes_from", 11);
        } else {
            intent.putExtra("com.ixlevan.android.intent.extra.TextMessaes_from", 12);
        }
        Uri uri = UriHelper.buildProviderUriForMailboxWithId("messages", UserSettings.getInstance().getCurrentMailboxId(), mi.rowId);
        intent.setData(uri);
        intent.putExtra("com.ixlevan.android.intent.extra.MESSAGES_TYPE", mi.messageType.getValue());
        // The conversation id is stored app-wide before starting the screen, for use while that
        // conversation is open.
        IxleVanApp.setCurrentConversationId(mi.conversationId);
        startActivity(intent);
    }

    private void openMessageDetail(MessageRecord item, int size, int position) {
        Logger3.info(TAG, "Start message detail screen");
        Intent messageDetailIntent = new Intent();
        messageDetailIntent.setClass(activity, MessageDetailActivity.class);
        // List mode and search text are passed so the detail screen can page through the same
        // filtered set at the given position.
        messageDetailIntent.putExtra("com.ixlevan.android.intent.extra.MESSAGE_ID", item.msgId);
        messageDetailIntent.putExtra("com.ixlevan.android.intent.extra.MESSAGE_POSITION", position);
        messageDetailIntent.putExtra("com.ixlevan.android.intent.extra.MESSAGES_COUNT", size);
        messageDetailIntent.putExtra("com.ixlevan.android.intent.extra.MESSAGES_LIST_MODE", getListMode());
        messageDetailIntent.putExtra("com.ixlevan.android.intent.extra.SEARCH_INFO", searchBar.getSearchText().toString());
        startActivity(messageDetailIntent);
    }

    /**
     * Synchronized because it is called from several handlers and the resume path.
     */
    synchronized void refreshMessagesList() {
        if (!this.isHidden()) {
            Logger3.info(TAG, "updateMessagesList(): senderMode = " + getListMode());
            if (searchBar.isEmpty()) {
                final long millisNow = System.currentTimeMillis();
                // Runs the query only if more than 50 ms have passed since the last call, and the
                // timestamp moves on every call. Calls at 0, 30 and 70 ms after a quiet spell: 0
                // queries, 30 is skipped (30 ms), 70 is skipped (40 ms since 30).
                if (isElapsed(millisNow, lastUpdateMillis, 50L)) {
                    queryMessages();
                }
                lastUpdateMillis = millisNow;
            } else {
                // With search text present the search bar is reset instead of running the
                // unfiltered query.
                searchBar.reset();
            }
        }
    }

    private void setListState(int state) {
        // Does nothing during logout, so views are left as they are while the session ends.
        if (!GeneralSettings.getInstance().isLogoutStart()) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            switch (state) {
                case EMPTY:
                    pullToRefresh.setVisibility(View.VISIBLE);
                    loadingProgress.setVisibility(View.GONE);
                    pullToRefresh.setCanPull();
                    // During a pull-down the indicator stays hidden so it does not show under the
                    // refresh header.
                    noMessagesIndicator.setVisibility(refreshing ? View.GONE : View.VISIBLE);
                    LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) pullToRefresh.getListView().getLayoutParams();
                    // Params are replaced only when they differ, which avoids an extra layout pass
                    // on every query result.
                    if (listParams == null || params.height != listParams.height || params.width != listParams.width) {
                        pullToRefresh.getListView().setLayoutParams(params);
                    }
                    pullToRefresh.getListView().setVisibility(View.VISIBLE);
                    // An empty list hides the search bar; HAS_ROWS shows it again.
                    searchBar.setVisibility(View.GONE);
                    switch (getListMode()) {
                        case MODE_ALL:
                            noMessagesIndicator.setText(R.string.messages_no_messages);
                            break;
                        case MODE_TEXT:
                            noMessagesIndicator.setText(R.string.messages_no_text);
                            break;
                        case MODE_VOICEMAIL:
                            noMessagesIndicator.setText(R.string.messages_no_voicemail);
                            break;
                        case MODE_FAX:
                            noMessagesIndicator.setText(R.string.messages_no_fax);
                            break;
                        default:
                            noMessagesIndicator.setText(R.string.messages_no_messages);
                            break;
                    }
                    noMessagesIndicator.announceForAccessibility(noMessagesIndicator.getText());
                    // The edit button is disabled with no rows, except on fax-only bars where
                    // updateRightButtons decides.
                    this.updateRightButtons(false);
                    break;
                case HAS_ROWS:
                    loadingProgress.setVisibility(View.GONE);
                    pullToRefresh.setVisibility(View.VISIBLE);
                    searchBar.setVisibility(View.VISIBLE);
                    pullToRefresh.setCanPull();
                    // HAS_ROWS also covers a search with zero matches, because callers choose it
                    // whenever search text is present.
                    if (messagesAdapter.getCursor() != null && messagesAdapter.getCursor().getCount() == 0 && !refreshing) {
                        // user searched, but found nothing - update UI accordingly
                        noMessagesIndicator.setText(R.string.messages_no_results_found);
                        noMessagesIndicator.setVisibility(View.VISIBLE);
                        this.updateRightButtons(false);
                        pullToRefresh.getListView().setLayoutParams(params);
                        pullToRefresh.getListView().setVisibility(View.VISIBLE);
                        announceResultCount(0);
                    } else {
                        // Rows arrived, so a later empty result shows the empty indicator rather
                        // than the loading state.
                        showLoading = false;
                        noMessagesIndicator.setVisibility(View.GONE);
                        this.updateRightButtons(true);
                        pullToRefresh.getListView().setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams listParams2 = (LinearLayout.LayoutParams) pullToRefresh.getListView().getLayoutParams();
                        if (listParams2 == null || fillParams.height != listParams2.height || fillParams.width != listParams2.width) {
                            pullToRefresh.getListView().setLayoutParams(fillParams);
                        }
                        // With search text present, TalkBack users hear the number of matches.
                        if (!searchBar.isEmpty()) {
                            announceResultCount(pullToRefresh.getCursor().getCount());
                        }
                    }
                    break;
                case LOADING:
                    pullToRefresh.setVisibility(View.VISIBLE);
                    loadingProgress.setVisibility(View.VISIBLE);
                    loadingProgress.announceForAccessibility(getResources().getString(
                            R.string.accessibility_message_loading));
                    noMessagesIndicator.setVisibility(View.GONE);
                    pullToRefresh.getListView().setVisibility(View.GONE);
                    pullUpLayout.setVisibility(View.GONE);
                    // Pulling is blocked while the full-screen spinner shows; EMPTY and HAS_ROWS
                    // allow it again.
                    pullToRefresh.setCannotPull();
                    this.updateRightButtons(false);
                    break;
                default:
                    break;
            }

            // The list is hidden from accessibility whenever the no-messages text is visible, so
            // only that text is read.
            pullToRefresh.getListView().setImportantForAccessibility(noMessagesIndicator.getVisibility() == View.VISIBLE ? View.IMPORTANT_FOR_ACCESSIBILITY_NO : View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    private void announceResultCount(int count) {
        // Only a visible, attached fragment announces, so background filtering stays silent.
        if (this.isAdded() && !this.isDetached() && !this.isHidden()) {
            if (count == 0) {
                noMessagesIndicator.announceForAccessibility(getString(R.string.messages_no_results_found));
            } else if (count == 1) {
                noMessagesIndicator.announceForAccessibility(getString(R.string.accessibility_search_result));
            } else {
                noMessagesIndicator.announceForAccessibility(getString(R.string.accessibility_search_results,
                        Integer.valueOf(messagesAdapter.getCount())));
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.message_title);
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException ce) {
            ReleaseLogger.error(TAG, "onCreateContextMenu() menuInfo: " + ce.getMessage());
            return;
        }

        try {
            int position = info.position;
            // Position 0 is the search header view, so it gets no menu.
            if (position < 1) {
                return;
            }

            Cursor cursor = (Cursor) pullToRefresh.getListAdapter().getItem(position);
            if (cursor != null) {
                MessageRecord mi = MessagesQuery.parseMessage(activity, cursor);

                ContactMatchData.MatchedContact matched = null;
                // An attachment count of 1 marks a group conversation throughout this class: group
                // rows get no call, fax or contact items and instead offer the recipient list.
                boolean isGroup = (mi.attachmentCount == 1);

                if (!isGroup) {
                    try {
                        ContactMatchData.MatchedContact contact = MessagesQuery.buildContact(activity, cursor);
                        ContactMatchData.MatchResult matchResult = ContactMatcher.matchContact(activity,
                                contact.displayName);
                        String number;
                        // Outgoing rows match the recipient's number, incoming rows the sender's.
                        if (DIRECTION_OUT == cursor.getInt(COLUMN_INDEX_MESSAGE_DIRECTION)) {
                            number = cursor.getString(COLUMN_INDEX_TO_PHONE);
                        } else {
                            number = cursor.getString(COLUMN_INDEX_FROM_PHONE);
                        }
                        // A matched contact's parsed number replaces the record's number, so the
                        // Call item depends on the match.
                        matched = MessagesSync.pickContact(matchResult.contacts, number, contact.displayName);
                        if (matched != null && matched.isMatched) {
                            mi.phoneNumber = matched.parser;
                        }
                    } catch (Throwable e) {
                        Logger2.error(TAG, "onContextItemSelected: e: " + e);
                    }
                }

                // A primary contact marked paging-only gets just the page-call item; text and fax
                // are not offered for it.
                if (matched != null && matched.isPrimary && ContactUtils.isPagingOnly(matched.note)) {
                    if (!isGroup && mi.phoneNumber != null && !mi.phoneNumber.isEmpty()) {
                        menu.add(0, CALL, 0, R.string.menu_call_for_page);
                    }
                } else {
                    if (!isGroup && mi.phoneNumber != null && !mi.phoneNumber.isEmpty()) {
                        menu.add(0, CALL, 0, R.string.call);
                    }

                    // Send Text depends on the network being ready, not on the SMS filter.
                    if (ConnectivityChecker.getInstance().isNetworkReady(activity)) {
                        menu.add(0, SENDTEXT, 0, R.string.menu_sendText);
                    }

                    if (!isGroup && FaxOutFeature.getInstance().isFaxOutEnabled(activity)) {
                        menu.add(0, SENDFAX, 0, R.string.send_fax);
                    }
                }

                // The label flips with read status: status 1 offers Mark unopened, any other value
                // Mark opened.
                menu.add(0, MARK_OPENED, 0, mi.readStatus == 1 ? getResources().getString(R.string.messageview_mark_unopened) : getResources().getString(R.string.messageview_mark_opened));
                menu.add(0, DELETE, 0, R.string.delete);

                if (MessageType.VOICE.equals(mi.messageType)) {
                    menu.add(0, SHARE, 0, R.string.message_share_to);
                } else if (MessageType.FAX.equals(mi.messageType)) {
                    if (FaxOutFeature.getInstance().isFaxOutEnabled(activity)) {
                        menu.add(0, FORWARD_TO, 0, R.string.messageview_menu_forward_as_fax);
                    }
                    menu.add(0, SHARE, 0, R.string.message_share_to);
                }

                // Primary contacts get view and favorite toggles; unmatched numbers with a parser
                // get create, add and favorite items.
                if (!isGroup) {
                    if (matched != null) {
                        if (matched.isPrimary) {
                            menu.add(0, VIEW_CONTACT, 0, R.string.messageview_menu_view);
                            boolean bIsFavorite = PersonalFavorites.isFavorite(matched.recordId, matched.sourceType, activity);
                            if (bIsFavorite) {
                                menu.add(0, REMOVE_FROM_FAVORITES, 0, R.string.messageview_menu_remove_from_favorites);
                            } else {
                                menu.add(0, ADD_TO_FAVORITES, 0, R.string.messageview_menu_favorites);
                            }
                        } else if (matched.parser != null) {
                            menu.add(0, CREATE_NEW_CONTACT, 0, R.string.messageview_menu_contact);
                            menu.add(0, ADD_TO_CONTACT, 0, R.string.messageview_menu_add_to_existing);
                            menu.add(0, ADD_TO_FAVORITES, 0, R.string.messageview_menu_favorites);
                        }
                    }
                } else {
                    menu.add(0, VIEW_RECIPIENTS, 0, R.string.messageview_menu_view_contacts);
                }
            }
        } catch (Throwable e) {
            Logger3.errorWithStack(TAG, "onCreateContextMenu() error", e);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException ce) {
            return false;
        }

        try {
            int position = menuInfo.position;
            // Same header rule as onCreateContextMenu: position 0 has no message.
            if (position < 1) {
                return false;
            }

            Cursor cursor = (Cursor) pullToRefresh.getListAdapter().getItem(position);
            MessageRecord mi = MessagesQuery.parseMessage(activity, cursor);
            // The row id is read before the cursor can move, for the View Contact detail URI.
            Long rowId = cursor.getLong(COLUMN_INDEX_ROW_ID);
            // The default number comes from the normalized sender; a matched contact overrides it
            // below.
            mi.phoneNumber = PhoneParserProvider.createParser(mi.fromPhoneNormalizedNumber);
            ContactMatchData.MatchedContact matched = null;

            // Matching here runs only for attachment count 0, while the menu builder matches any
            // count other than 1; the matched ids are copied for the fax path.
            if (mi.attachmentCount == 0) {
                try {
                    ContactMatchData.MatchedContact contact = MessagesQuery.buildContact(activity, cursor);
                    ContactMatchData.MatchResult matchResult = ContactMatcher.matchContact(activity, contact.displayName);
                    String number;
                    if (DIRECTION_OUT == cursor.getInt(COLUMN_INDEX_MESSAGE_DIRECTION)) {
                        number = cursor.getString(COLUMN_INDEX_TO_PHONE);
                    } else {
                        number = cursor.getString(COLUMN_INDEX_FROM_PHONE);
                    }
                    matched = MessagesSync.pickContact(matchResult.contacts, number, contact.displayName);
                    if (matched != null && matched.isMatched) {
                        mi.phoneNumber = matched.parser;
                    }
                } catch (Throwable e) {
                    Logger2.error(TAG, "onContextItemSelected: e: " + e);
                }
                if (matched != null) {
                    mi.contactId = matched.recordId;
                    mi.lookupKey = matched.department;
                    mi.phoneId = matched.createdAt;
                }
            }

            switch (item.getItemId()) {
                case MARK_OPENED:
                    return markReadStatus(mi);
                case CALL:
                    // A paging-only primary contact dials with the paging prefix, matching the
                    // menu item shown for it.
                    return matched != null && matched.isPrimary && ContactUtils.isPagingOnly(matched.note)
                            ? callItem(mi, true) : callItem(mi, false);
                case DELETE:
                    return deleteFromMenu(mi);
                case SHARE:
                    return shareMessage(mi);
                case CREATE_NEW_CONTACT:
                    return createNewContact(matched, mi);
                case ADD_TO_CONTACT:
                    return addToContact(mi, matched);
                case ADD_TO_FAVORITES:
                    return addToFavorites(matched, mi);
                case VIEW_CONTACT:
                    return viewItemDetail(mi, rowId);
                case REMOVE_FROM_FAVORITES:
                    return removeFromFavorites(matched);
                case SENDTEXT:
                    return sendText(mi);
                case SENDFAX:
                    return sendFax(mi);
                case FORWARD_TO:
                    return forwardAsFax(mi);
                case VIEW_RECIPIENTS:
                    return viewContacts(mi);
                default:
                    break;
            }
        } catch (Throwable e) {
            ReleaseLogger.error(TAG, "onContextItemSelected() error: " + e.getMessage());
        }
        return false;
    }

    private boolean removeFromFavorites(ContactMatchData.MatchedContact matched) {
        ReleaseLogger.info(TAG, "User: Remove from Favorites");
        MessageUtils.handleFavoriteAction(activity, matched);
        return true;
    }

    private boolean addToFavorites(ContactMatchData.MatchedContact matched, MessageRecord mi) {
        ReleaseLogger.info(TAG, "User: Add to Favorites");
        MessageUtils.handleContactMenu(activity, mi, matched);
        return true;
    }

    private boolean addToContact(MessageRecord mi, ContactMatchData.MatchedContact matched) {
        ReleaseLogger.info(TAG, "User: Menu : Add to Contact");
        // Only a matched contact is added; otherwise the item still reports the selection as
        // handled.
        if (matched.isMatched) {
            MessageUtils.addToExistingContact(activity, mi, matched);
        }
        return true;
    }

    private boolean createNewContact(ContactMatchData.MatchedContact matched, MessageRecord mi) {
        Logger3.debug(TAG, "User: Menu: Create new Contact");
        AnalyticsTracker.trackCreateContact("Messages");
        MessageUtils.startNewContactFromMessage(activity, mi, matched);
        return true;
    }

    private boolean viewItemDetail(MessageRecord mi, Long rowId) {
        Logger3.debug(TAG, "User: Menu: View item");
        // The URI is the message row's, not a contact's; the detail screen is told the entry came
        // from a message.
        Uri contactUri = UriHelper.buildProviderUriForMailboxWithId("messages", UserSettings.getInstance().getCurrentMailboxId(), rowId.longValue());
        Intent intent = new Intent(activity, CommonEventDetailActivity.class);
        intent.setData(contactUri);
        logListStatistics(STAT_VIEW_CONTACT);
        intent.putExtra("com.ixlevan.android.intent.extra.EVENT_DETAIL_TYPE", 1);
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE", true);
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_EVENT_FROM_MESSAGE_VIEW_CONTACT", true);
        intent.putExtra(FLURRY_EVENT_DETAIL_FROM, getEventDetailFrom(mi));
        intent.putExtra(FLURRY_EVENT_DETAIL_FROM_MSG_TYPE, mi.messageType.ordinal());
        intent.putExtra(FLURRY_EVENT_DETAIL_FILTER_FROM, isSmsType(mi));
        intent.putExtra(FLURRY_EVENT_DETAIL_FROM_CALLDETAIL_EVENT_NAME, getFlurryEventName(1));
        intent.putExtra(IS_SMS, mi.messageType.equals(MessageType.SMS) || mi.messageType.equals(MessageType.PAGER));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // ignore
        }
        return true;
    }

    private boolean viewContacts(MessageRecord mi) {
        Logger3.debug(TAG, "User: Menu: View Contacts");
        if (SharedState.debugEnabled) {
            Logger3.debug(TAG, "User: Menu: conversationId" + mi.conversationId);
        }
        Intent intent = new Intent(activity, MessageViewRecipientsActivity.class);
        logListStatistics(STAT_VIEW_CONTACT);
        intent.putExtra("com.ixlevan.android.intent.extra.MESSAGE_GROUP_ID", mi.conversationId);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // ignore
        }
        return true;
    }

    @Override
    public void onPermissionResult(boolean granted) {
        // A grant forwards the waiting message; a denial explains why and offers to retry.
        if (granted) {
            if (pendingMessage != null) {
                MessageUtils.forwardMessage(activity, pendingMessage, null, FORWARD_AS_FAX_ACTIVITY_REQUEST);
            }
        } else {
            showStoragePermissionDialog();
        }
    }

    private void showStoragePermissionDialog() {
        AlertDialog dialog = AppAlertDialog.createKeyBlockingBuilder(activity)
                .setTitle(R.string.permission_denied_alert_title_storage)
                .setMessage(String.format(getString(R.string.permission_denied_alert_content_storage),
                        getString(R.string.app_name)))
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // While the system still shows a rationale, the permission is requested
                        // again; otherwise the app settings screen opens and onActivityResult2
                        // rechecks when it returns.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, READ_EXTERNAL_STORAGE)) {
                            ((IxleVanMain) activity).requestStoragePermission();
                        } else {
                            Intent myAppSettings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            myAppSettings.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivityForResult(myAppSettings, permissionRequestCode);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        super.onActivityResult2(requestCode, resultCode, data);
        // Only the settings round-trip started by showStoragePermissionDialog is handled; other
        // codes go to the superclass alone.
        if (requestCode == permissionRequestCode) {
            if (ActivityCompat.checkSelfPermission(activity, READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (pendingMessage != null) {
                    MessageUtils.forwardMessage(activity, pendingMessage, null, FORWARD_AS_FAX_ACTIVITY_REQUEST);
                }
            } else {
                showStoragePermissionDialog();
            }
        }
    }

    private boolean shareMessage(MessageRecord mi) {
        // Forwarding needs the downloaded file: sync status 2 is the same value that selects the
        // synced icon in bindStatusIcon.
        if (mi.syncStatus == 2) {
            if (FileUtils.isStorageMounted()) {
                if (ActivityCompat.checkSelfPermission(activity, READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    MessageUtils.forwardMessage(activity, mi, null, FORWARD_AS_FAX_ACTIVITY_REQUEST);
                } else {
                    // The message is kept so the permission callbacks can forward it later.
                    pendingMessage = mi;
                    ((IxleVanMain) activity).requestStoragePermission();
                }
            } else {
                showErrorDialog(R.string.messages_storage_error_forward_title, R.string.messages_storage_error_forward_content);
            }
        } else {
            showErrorDialog(R.string.cannot_forward_title, R.string.cannot_forward_content);
        }
        return true;
    }

    private boolean forwardAsFax(MessageRecord mi) {
        // The account flag gates fax-out entirely; without it a not-allowed dialog shows.
        if (!UserInfoUtils.isAccountFlagSet(activity)) {
            FaxOutDialogs.showFaxOutNotAllowed(activity);
        } else if (mi.syncStatus == 2) {
            Logger3.debug(TAG, "User: Menu: Forward");
            if (FileUtils.isStorageMounted()) {
                // The attachment path is built from the message id and extension, which is where
                // the downloaded file is expected.
                String attachmentPath = FileHelper.getMessageFilePath(IxleVanApp.getAppContext(), String.valueOf(mi.msgId), mi.fileExtension);
                Intent fwIntent = new Intent();
                fwIntent.putExtra(EXTRA_FAX_OUT_ENTRIES, "Select Forward Fax in Context Menu of Fax");
                fwIntent.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_PATH", attachmentPath);
                fwIntent.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_FROM", 8);
                // The Fax tab receives the attachment through the host callbacks instead of a
                // started activity.
                callbacks.handleResult(IxleVanMain.MenuTab.Fax.ordinal(), fwIntent);
            } else {
                showErrorDialog(R.string.messages_storage_error_forward_title, R.string.messages_storage_error_forward_content);
            }
        } else {
            showErrorDialog(R.string.cannot_forward_title, R.string.cannot_forward_content);
        }
        return true;
    }

    private boolean deleteFromMenu(MessageRecord mi) {
        FlurryEvents.logEventWithNamedParam("Delete Message from Context Menu", "UsedControl", "ContextMenu");
        // The menu path asks for confirmation; the swipe path below deletes at once, since its
        // confirmation already happened in the swipe UI.
        resetRefreshControls();
        MessageUtils.confirmDeleteMessage(activity, mi, null);
        return true;
    }

    private boolean deleteFromSwipe(MessageRecord mi) {
        FlurryEvents.logEventWithNamedParam("Delete Message from Context Menu", "UsedControl", "ContextMenu");
        resetRefreshControls();
        // Both paths reset the pull controls first so a pending pull footer or header does not
        // stay on screen.
        MessageUtils.deleteMessageInBackground(activity, mi);
        return true;
    }

    private boolean markReadStatus(MessageRecord mi) {
        // The current status is passed as is, the same value that chose the Mark opened or Mark
        // unopened label.
        MessageHandler.setMessagesRead(activity, mi.rowId, mi.readStatus, mi.messageType.getValue());
        return true;
    }

    private boolean sendText(MessageRecord mi) {
        Logger3.debug(TAG, "User: Menu: Send Text");
        // Groups address the to-phone, or the sender when it is empty; an unparsed number opens an
        // empty recipient; otherwise the E.164 form is used.
        if (mi.attachmentCount == 1) {
            String to = TextUtils.isEmpty(mi.toPhone) ? mi.fromPhoneNormalizedNumber : mi.toPhone;
            new CreateNewMessageAgent(activity).openNewMessage(to, mi.displayName, "Select Send Text in Context Menu of Message");
        } else if (mi.phoneNumber == null) {
            new CreateNewMessageAgent(activity).openNewMessage(null, mi.displayName, "Select Send Text in Context Menu of Message");
        } else {
            new CreateNewMessageAgent(activity).openNewMessage(mi.phoneNumber.getE164(), mi.displayName, "Select Send Text in Context Menu of Message");
        }
        return true;
    }

    private boolean sendFax(MessageRecord mi) {
        Logger3.debug(TAG, "User: Menu: Send Fax");
        FaxOutContact faxOutContact = new FaxOutContact();
        faxOutContact.contactId = mi.contactId;
        faxOutContact.lookupKey = mi.lookupKey;
        faxOutContact.phoneId = mi.phoneId;
        faxOutContact.name = mi.displayName;
        // Assumes phoneNumber is set; onContextItemSelected creates it from the normalized sender
        // before this runs.
        faxOutContact.number = mi.phoneNumber.getOriginal();
        new FaxOutLauncher(activity).startFaxOut(faxOutContact, "Select Send Fax in Context Menu of Message");
        return true;
    }

    private boolean callItem(MessageRecord mi, boolean isPaging) {
        Logger3.debug(TAG, "User: Menu: Call");
        // An invalid number is ignored silently but the item still counts as handled.
        if (mi.isValidNumber) {
            ringOutAgent.setCallFrom(getCallTrackingLabel());
            if (isPaging) {
                // Paging calls prefix the number with a fixed dial code.
                ringOutAgent.call("*84*" + mi.phoneNumber.getOriginal(), mi.displayName);
            } else {
                ringOutAgent.call(mi.phoneNumber.getOriginal(), mi.displayName);
            }
        }
        return true;
    }

    private void syncMessagesWithService(Context context) {
        // Does nothing until the service connects; onServiceConnected calls this once the binder
        // arrives.
        if (syncBinder != null) {
            try {
                syncBinder.syncMessages(UserSettings.getInstanceFor(context).getCurrentMailboxId());
            } catch (Throwable e) {
                Logger3.errorWithStack(TAG, "syncMessages() call sync failed: ", e);
            }
        }
    }

    private int getListMode() {
        // The drop-down items carry ids 0 to 3 (All, Text, Voice, Fax), the modes run from MODE_ALL.
        int state = dropDownTitleBar.getState();
        // Drop-down ids 0 to 3 become 11 to 14: state 2 gives 11 + 2 = 13, MODE_VOICEMAIL. States
        // already 11 or more, such as one restored by selectState, pass through unchanged.
        return state < MODE_ALL ? MODE_ALL + state : state;
    }

    private void queryMessages() {
        // Coalesces requests: three calls during one running query lead to just one follow-up
        // query, started from onQueryComplete.
        if (queryInProgress) {
            queryAgainPending = true;
            Logger3.debug(TAG, "Query in progress, skip the query");
        } else {
            Logger3.debug(TAG, "Start Query");
            queryInProgress = true;
            MessagesQuery.startAsyncMsgListQuery(queryHandler, QUERY_TOKEN, getListMode());
        }
    }

    /**
     * Action 0 names the row's detail arrow and 1 the context menu's View Contact; an unknown mode
     * gives an empty name.
     */
    private String getFlurryEventName(int action) {
        String eventName = "";
        switch (getListMode()) {
            case MODE_ALL:
                eventName = (action == 0) ? "Messages -> All -> Right Arrow Icon" : "Messages -> All -> Context Menu -> View Contact";
                break;
            case MODE_TEXT:
                eventName = (action == 0) ? "Messages -> Text -> Right Arrow Icon"
                        : "Messages -> Text -> Context Menu -> View Contact";
                break;
            case MODE_VOICEMAIL:
                eventName = (action == 0) ? "Messages -> Voice -> Right Arrow Icon"
                        : "Messages ->Voice -> Context Menu -> View Contact";
                break;
            case MODE_FAX:
                eventName = (action == 0) ? "Messages -> Fax -> Right Arrow Icon" : "Messages -> Fax -> Context Menu -> View Contact";
                break;
            default:
                break;
        }
        return eventName;
    }

    /**
     * One analytics event per action, labelled with the current filter; an unknown action logs
     * nothing.
     */
    private void logListStatistics(int action) {
        switch (getListMode()) {
            case MODE_ALL:
                if (action == STAT_VIEW_MESSAGE) {
                    FlurryEvents.logEventWithNamedParam("View Message", "Message Type", "All");
                } else if (action == STAT_VIEW_CONTACT) {
                    FlurryEvents.logEventWithNamedParam("View Contact Details in Message", "Contacts Detail From", "All");
                } else if (action == STAT_FILTER) {
                    FlurryEvents.logEventWithParam("FilterMessages", "All");
                }
                break;
            case MODE_TEXT:
                if (action == STAT_VIEW_MESSAGE) {
                    FlurryEvents.logEventWithNamedParam("View Message", "Message Type", "Text");
                } else if (action == STAT_VIEW_CONTACT) {
                    FlurryEvents.logEventWithNamedParam("View Contact Details in Message", "Contacts Detail From", "Text");
                } else if (action == STAT_FILTER) {
                    FlurryEvents.logEventWithParam("FilterMessages", "Text");
                }
                break;
            case MODE_VOICEMAIL:
                if (action == STAT_VIEW_MESSAGE) {
                    FlurryEvents.logEventWithNamedParam("View Message", "Message Type", "Voicemail");
                } else if (action == STAT_VIEW_CONTACT) {
                    FlurryEvents.logEventWithNamedParam("View Contact Details in Message", "Contacts Detail From", "Voicemail");
                } else if (action == STAT_FILTER) {
                    FlurryEvents.logEventWithParam("FilterMessages", "Voicemail");
                }
                break;
            case MODE_FAX:
                if (action == STAT_VIEW_MESSAGE) {
                    FlurryEvents.logEventWithNamedParam("View Message", "Message Type", "Fax");
                } else if (action == STAT_VIEW_CONTACT) {
                    FlurryEvents.logEventWithNamedParam("View Contact Details in Message", "Contacts Detail From", "Fax");
                } else if (action == STAT_FILTER) {
                    FlurryEvents.logEventWithParam("FilterMessages", "Fax");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns an empty string for any type other than voice, fax, SMS or pager.
     */
    private String getEventDetailFrom(MessageRecord messageItem) {
        String from = "";
        if (messageItem.messageType.equals(MessageType.VOICE)) {
            from = "event_detail_from_message_voice";
        } else if (messageItem.messageType.equals(MessageType.FAX)) {
            from = "event_detail_from_message_fax";
        } else if (messageItem.messageType.equals(MessageType.SMS) || messageItem.messageType.equals(MessageType.PAGER)) {
            from = "event_detail_from_message_text";
        }
        return from;
    }

    private boolean isSmsType(MessageRecord messageItem) {
        return messageItem.messageType.equals(MessageType.SMS) || messageItem.messageType.equals(MessageType.PAGER);
    }

    public static void sendSwitchTabBroadcast(Context context, int messageTab) {
        // Static so other screens can ask the Messages tab to switch without holding a fragment
        // reference.
        context.sendBroadcast(new Intent(ACTION_SWITCH_TAB).putExtra("MESSAGE_TAB", messageTab));
    }

    @Override
    public void onDownRefresh() {
        // Marks the pull as running, shows the updating header with the last update time and hides
        // the empty indicator and spinner.
        refreshing = true;
        nothingView.setVisibility(View.GONE);
        refreshImage.setVisibility(View.GONE);
        headerText.setVisibility(View.VISIBLE);
        headerText.setText(R.string.refresh_control_header_updating);
        pullToRefresh.setLastUpdatedTime(bottomText);
        bottomText.setTextColor(getResources().getColor(R.color.refresh_control_text_color));
        pullDownLayout.setVisibility(View.VISIBLE);
        noMessagesIndicator.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        // A live thread with a handler is reused; otherwise a new thread is started, whose
        // constructor queues the request until its handler exists.
        if (refreshThread != null && refreshThread.isAlive() && refreshThread.handler != null) {
            refreshThread.post(RefreshThread.REFRESH_TYPE_FULL);
        } else {
            refreshThread = new RefreshThread();
            refreshThread.post(RefreshThread.REFRESH_TYPE_FULL);
        }
    }

    @Override
    public void onDownRefreshError() {
        refreshing = false;
        showLoading = false;
        updateEmptyView();
        // The error header stays until tapped; pendingRefresh lets that tap reset the pull.
        pendingRefresh = true;
        headerText.setVisibility(View.GONE);
        bottomText.setVisibility(View.VISIBLE);
        bottomText.setText(R.string.refresh_control_error);
        bottomText.setTextColor(getResources().getColor(R.color.refresh_error));
        refreshImage.setVisibility(View.VISIBLE);
        ((ImageView) refreshImage).setImageResource(R.drawable.icon_error);
    }

    @Override
    public void onDownRefreshed() {
        refreshing = false;
        pendingRefresh = false;
        pullDownLayout.setVisibility(View.GONE);
        updateEmptyView();
    }

    @Override
    public void onUpRefreshed() {
        // Transcript mode is turned off so the list no longer jumps to the bottom when rows
        // arrive.
        pullToRefresh.setTranscriptModeDisabled();
        refreshing = false;
        pendingRefresh = false;
        fillWhiteSpace.setVisibility(View.GONE);
        pullUpLayout.setVisibility(View.GONE);
        updateEmptyView();
    }

    @Override
    public void onUpRefreshError() {
        pullToRefresh.setTranscriptModeDisabled();
        updateEmptyView();
        // Leaves the footer visible with an error message and icon; the spinner animation is
        // stopped first.
        pendingRefresh = true;
        pullUpLayout.findViewById(R.id.refresh_control_up_header_text).setVisibility(View.GONE);
        pullUpLayout.findViewById(R.id.refresh_control_up_bottom_text).setVisibility(View.VISIBLE);
        ((TextView) pullUpLayout.findViewById(R.id.refresh_control_up_bottom_text)).setText(R.string.refresh_control_load_error);
        ((TextView) pullUpLayout.findViewById(R.id.refresh_control_up_bottom_text)).setTextColor(
                getResources().getColor(R.color.refresh_error));
        pullUpLayout.findViewById(R.id.refresh_control_up_image).clearAnimation();
        pullUpLayout.findViewById(R.id.refresh_control_up_image).setVisibility(View.VISIBLE);
        ((ImageView) pullUpLayout.findViewById(R.id.refresh_control_up_image)).setImageResource(R.drawable.icon_error);
    }

    @Override
    public void onUpLoad() {
        // Sizes a white filler so the loading footer sits at the bottom. For a list 800 px high
        // and a 120 px footer the filler is 680 px; when the list is no taller than the footer,
        // the pull view's bottom offset is used.
        int height = getResources().getDimensionPixelSize(R.dimen.pull_up_loading_height);
        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        pullUpLayout.setLayoutParams(fillParams);
        pendingRefresh = false;
        int listHeight = listContainer.getHeight();
        int offset = listHeight > height ? listHeight - height : pullToRefresh.getBottomOffset();
        if (offset > 0) {
            LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, offset);
            fillWhiteSpace.setLayoutParams(ps);
            fillWhiteSpace.setVisibility(View.VISIBLE);
        } else {
            fillWhiteSpace.setVisibility(View.GONE);
        }
        noMessagesIndicator.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        pullUpLayout.findViewById(R.id.refresh_control_up_bottom_text).setVisibility(View.GONE);
        pullUpLayout.findViewById(R.id.refresh_control_up_header_text).setVisibility(View.VISIBLE);
        pullUpLayout.findViewById(R.id.refresh_control_up_image).setVisibility(View.VISIBLE);
        LoadingIconAnimator.startSpinner((ImageView) pullUpLayout.findViewById(R.id.refresh_control_up_image),
                activity);
        TextView textView = (TextView) pullUpLayout.findViewById(R.id.refresh_control_up_header_text);
        textView.setText(R.string.refresh_control_header_loading);
        pullUpLayout.setVisibility(View.VISIBLE);
        // Transcript mode plus selecting the last position scrolls the footer into view;
        // scheduleDelayedRefresh switches transcript mode off again.
        pullToRefresh.getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        pullToRefresh.getListView().setSelection(pullToRefresh.getListView().getCount());
        if (refreshThread != null && refreshThread.isAlive() && refreshThread.handler != null) {
            refreshThread.post(RefreshThread.REFRESH_TYPE_UP);
        } else {
            refreshThread = new RefreshThread();
            refreshThread.post(RefreshThread.REFRESH_TYPE_UP);
        }
        // Queued after the load request, so the scroll happens first and the mode is reset 100 ms
        // later.
        scheduleDelayedRefresh();
    }

    private void scheduleDelayedRefresh() {
        // Runs on the calling thread's looper; after 100 ms it only disables transcript mode and
        // starts no refresh.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pullToRefresh.setTranscriptModeDisabled();
            }
        }, 100L);
    }

    /**
     * Runs off the main thread, from ResumeTask or RefreshThread. It starts list fetches whose
     * done broadcasts later trigger the local re-query.
     */
    private void getNewMessageList(Context context, boolean isPullToRefresh) {
        boolean errorHappened = false;
        // Non-pull calls respect the refresh time limit in MessageRefreshController; pulls always
        // fetch.
        if (!isPullToRefresh && !MessageRefreshController.canRefresh()) {
            Logger2.debug(TAG, "getNewMessageList failed : Time limit ");
        } else {
            showLoading = true;
            // Counters restart at zero so broadcasts from an earlier round cannot complete this
            // one early.
            clearUnreadCounts();
            switch (getListMode()) {
                case MODE_ALL: {
                    // When the multi-type request reports listAllTypes, its result is final and no
                    // counter is incremented.
                    final RestApiResult multiTypeResult = MessageHandler.refreshMessageList(context, ALL_MESSAGE_TYPES, 50);
                    if (multiTypeResult.listAllTypes) {
                        if (!multiTypeResult.success) {
                            errorHappened = true;
                        }
                        break;
                    }
                    // fall back to single type requests
                    final RestApiResult voiceResult = MessageHandler.refreshMessageList(context, MESSAGE_TYPE_VOICE_NUMBER, 10);
                    // Fallback fetches voice and fax separately, and it is an error only if all
                    // three requests failed.
                    final RestApiResult faxResult = MessageHandler.refreshMessageList(context, MESSAGE_TYPE_FAX_NUMBER, 10);
                    if (!multiTypeResult.success && !voiceResult.success && !faxResult.success) {
                        errorHappened = true;
                    }
                    // Each successful request adds one expected done broadcast. All three
                    // succeeding gives counters 1, 1, 1, and the third broadcast brings them to
                    // zero and sends the result.
                    countLock.lock();
                    try {
                        if (multiTypeResult.success) {
                            loadRequestCounters.get(ALL_MESSAGE_TYPES).getAndIncrement();
                        }
                        if (voiceResult.success) {
                            loadRequestCounters.get(MESSAGE_TYPE_VOICE_NUMBER).getAndIncrement();
                        }
                        if (faxResult.success) {
                            loadRequestCounters.get(MESSAGE_TYPE_FAX_NUMBER).getAndIncrement();
                        }
                    } finally {
                        countLock.unlock();
                    }
                    break;
                }
                case MODE_TEXT: {
                    final RestApiResult textResult = MessageHandler.refreshMessageList(context, ALL_MESSAGE_TYPES, 50);
                    if (textResult.success) {
                        // Counted only when listAllTypes is false; the other single-type modes
                        // follow the same rule.
                        if (!textResult.listAllTypes) {
                            countLock.lock();
                            try {
                                loadRequestCounters.get(ALL_MESSAGE_TYPES).getAndIncrement();
                            } finally {
                                countLock.unlock();
                            }
                        }
                    } else {
                        errorHappened = true;
                    }
                    break;
                }
                case MODE_VOICEMAIL: {
                    final RestApiResult voiceResult = MessageHandler.refreshMessageList(context, MESSAGE_TYPE_VOICE_NUMBER, 10);
                    if (voiceResult.success) {
                        if (!voiceResult.listAllTypes) {
                            countLock.lock();
                            try {
                                loadRequestCounters.get(MESSAGE_TYPE_VOICE_NUMBER).getAndIncrement();
                            } finally {
                                countLock.unlock();
                            }
                        }
                    } else {
                        errorHappened = true;
                    }
                    break;
                }
                case MODE_FAX: {
                    final RestApiResult faxResult = MessageHandler.refreshMessageList(context, MESSAGE_TYPE_FAX_NUMBER, 10);
                    if (faxResult.success) {
                        if (!faxResult.listAllTypes) {
                            countLock.lock();
                            try {
                                loadRequestCounters.get(MESSAGE_TYPE_FAX_NUMBER).getAndIncrement();
                            } finally {
                                countLock.unlock();
                            }
                        }
                    } else {
                        errorHappened = true;
                    }
                    break;
                }
                default:
                    // An unknown mode counts as an error, so the loading state is cleared rather
                    // than left waiting.
                    errorHappened = true;
                    break;
            }
            // On error no done broadcast will come, so the pull UI is told directly and
            // MSG_LOADING_DONE clears showLoading.
            if (errorHappened) {
                if (isPullToRefresh) {
                    PullToRefresh.sendUpdateResult(context, getListMode());
                }
                loadingHandler.sendEmptyMessage(MSG_LOADING_DONE);
            }
        }
    }

    /**
     * Pull-up path: loads older messages for the current filter and counts each successful request
     * like getNewMessageList does.
     */
    private void refreshMessagesRest(Context context) {
        clearUnreadCounts();
        switch (getListMode()) {
            case MODE_ALL: {
                final RestApiResult textsResult = MessageHandler.loadHistoryMessageList(context, ALL_MESSAGE_TYPES, 20);
                final RestApiResult voiceResult = MessageHandler.loadHistoryMessageList(context, MESSAGE_TYPE_VOICE_NUMBER, 15);
                final RestApiResult faxResult = MessageHandler.loadHistoryMessageList(context, MESSAGE_TYPE_FAX_NUMBER, 15);
                // Any failure among the three reports an update result to the pull view;
                // successful requests are still counted.
                if (!textsResult.success || !voiceResult.success || !faxResult.success) {
                    PullToRefresh.sendUpdateResult(context, getListMode());
                }
                countLock.lock();
                try {
                    if (textsResult.success) {
                        loadRequestCounters.get(ALL_MESSAGE_TYPES).getAndIncrement();
                    }
                    if (voiceResult.success) {
                        loadRequestCounters.get(MESSAGE_TYPE_VOICE_NUMBER).getAndIncrement();
                    }
                    if (faxResult.success) {
                        loadRequestCounters.get(MESSAGE_TYPE_FAX_NUMBER).getAndIncrement();
                    }
                } finally {
                    countLock.unlock();
                }
                break;
            }
            case MODE_TEXT:
                // A failed single-type load reports the result and skips the counter, because no
                // done broadcast will follow.
                if (!MessageHandler.loadHistoryMessageList(context, ALL_MESSAGE_TYPES, 50).success) {
                    PullToRefresh.sendUpdateResult(context, getListMode());
                    break;
                }
                countLock.lock();
                try {
                    loadRequestCounters.get(ALL_MESSAGE_TYPES).getAndIncrement();
                } finally {
                    countLock.unlock();
                }
                break;
            case MODE_VOICEMAIL:
                if (!MessageHandler.loadHistoryMessageList(context, MESSAGE_TYPE_VOICE_NUMBER, 20).success) {
                    PullToRefresh.sendUpdateResult(context, getListMode());
                    break;
                }
                countLock.lock();
                try {
                    loadRequestCounters.get(MESSAGE_TYPE_VOICE_NUMBER).getAndIncrement();
                } finally {
                    countLock.unlock();
                }
                break;
            case MODE_FAX:
                if (!MessageHandler.loadHistoryMessageList(context, MESSAGE_TYPE_FAX_NUMBER, 20).success) {
                    PullToRefresh.sendUpdateResult(context, getListMode());
                    break;
                }
                countLock.lock();
                try {
                    loadRequestCounters.get(MESSAGE_TYPE_FAX_NUMBER).getAndIncrement();
                } finally {
                    countLock.unlock();
                }
                break;
            default:
                break;
        }
    }

    private void updateEmptyView() {
        // Before onViewCreated or after onDestroy the adapter is null and nothing changes.
        if (messagesAdapter == null) {
            return;
        }

        if (messagesAdapter.getCursor() != null && messagesAdapter.getCursor().getCount() > 0) {
            noMessagesIndicator.setVisibility(View.GONE);
            pullToRefresh.getListView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        } else {
            noMessagesIndicator.setVisibility(View.VISIBLE);
            pullToRefresh.getListView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    private void exitEditMode() {
        // Runs in this order: show the tab bar, restore the title bar and buttons, then show the
        // list and search bar again.
        setTabBarVisibility(View.VISIBLE);

        Logger3.info(TAG, "=====exitEditMode()");
        try {
            editLayout.setVisibility(View.GONE);
            editMode = false;
            // Reverses the offline flag that enterEditMode set.
            IxleVanApp.setOfflineMode(false);
            dropDownTitleBar.resetEditState();
            // The filter's edit mode state is restored only when the bar has no filter available.
            if (!dropDownTitleBar.hasAnyFilter(smsAvailable, textFilterVisible, faxFilterVisible)) {
                dropDownTitleBar.setTitleBarEditMode(View.VISIBLE);
            }
            updateMoreIndicator();

            // Buttons return to the state initTitleBar chose from dropDownEnabled.
            if (dropDownEnabled) {
                dropDownTitleBar.setRightSecondImageResVisiblility(View.VISIBLE);
                dropDownTitleBar.setRightFirstImageResVisiblility(View.VISIBLE);
                dropDownTitleBar.setRightFirstImageRes(R.drawable.ic_action_edit);
            } else {
                dropDownTitleBar.setRightFirstImageResVisiblility(View.GONE);
            }
            dropDownTitleBar.setBackgroundResource(R.color.bgTitleBar);
            dropDownTitleBar.setNameText(dropDownTitleBar.getTitleText());
            pullToRefresh.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger3.errorWithStack(TAG, "exitEditMode()", ex);
        }
    }

    private void enterEditMode() {
        Logger3.info(TAG, "inEditMode()");
        try {
            // Clears any pull in progress before hiding the list, so its header or footer does not
            // reappear later.
            resetRefreshControls();
            editMode = true;
            // Sets an app-wide offline flag for the duration of edit mode; exitEditMode clears it.
            IxleVanApp.setOfflineMode(true);
            dropDownTitleBar.setRightText(R.string.messages_header_cancel);
            dropDownTitleBar.setLeftText(R.string.messages_header_clear_all);
            dropDownTitleBar.setBackgroundResource(R.drawable.bg_action_bar_blue);
            dropDownTitleBar.setTitleBarEditMode(View.GONE);
            dropDownTitleBar.setRightSecondImageResVisiblility(View.GONE);
            dropDownTitleBar.setNameText(dropDownTitleBar.getTitleText());
            pullToRefresh.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.GONE);
            deleteButton.setEnabled(false);
            deleteButton.setText(getResources().getString(R.string.delete));
        } catch (Exception e) {
            Logger3.errorWithStack(TAG, "inEditMode()", e);
        }
    }

    private void resetRefreshControls() {
        // Finishes both pull directions and hides their views, which leaves the pull control idle.
        pullToRefresh.setUpRefreshed();
        pullToRefresh.setDownRefreshed();
        refreshing = false;
        pendingRefresh = false;
        pullDownLayout.setVisibility(View.GONE);
        fillWhiteSpace.setVisibility(View.GONE);
        pullUpLayout.setVisibility(View.GONE);
    }

    private void dismissDialogSafely(int id) {
        try {
            // Activity.dismissDialog throws when the dialog was never shown through showDialog;
            // that is logged and ignored.
            activity.dismissDialog(id);
        } catch (Throwable e) {
            Logger3.debug(TAG, "onDismissDialog " + id + " error occured " + e.toString());
        }
    }

    @Override
    public Dialog createDialog(int dialogID) {
        ProgressDialog pDialog;
        switch (dialogID) {
            case DLG_DELETING_LOG:
                pDialog = new ProgressDialog(activity);
                pDialog.setTitle(R.string.landt_collecting_log_message);
                pDialog.setMessage(getResources().getString(R.string.landt_deleting_log));
                break;
            default:
                pDialog = null;
                break;
        }
        return pDialog;
    }

    private void confirmDelete() {
        // Offline, the confirmation is skipped and the offline alert shows instead.
        if (NetworkUtils.isNetworkAvailable()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.RCAccessibilitySupportDialog)
                    .setTitle(getResources().getString(R.string.delete))
                    .setIcon(R.drawable.symbol_exclamation);

            String message;
            String positiveButton;
            // Clear-all wording applies when every row is selected; otherwise the text is singular
            // for one message and plural for more.
            if (selectAll) {
                message = getResources().getString(R.string.clear_all_message);
                positiveButton = getResources().getString(R.string.messages_edit_clear_all);
            } else {
                message = checkedCount > 1 ? getResources().getString(R.string.delete_messages_dialog_message) : getResources().getString(R.string.delete_message_dialog_message);
                positiveButton = getResources().getString(R.string.messages_edit_delete);
            }

            dialog.setMessage(message);
            dialog.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Network and offline state are checked again on confirm, since they may have
                    // changed while the dialog was open.
                    if (!NetworkUtils.isOfflineMode(activity) && NetworkUtils.isNetworkAvailable()) {
                        // Deletion starts only if the Messages tab is on top, so the progress
                        // dialog does not appear over another tab.
                        if (UriSchemeLauncher.isCurrentTabInTop(IxleVanMain.MenuTab.Messages.toString())) {
                            // The progress dialog stays up until DeleteHandler dismisses it.
                            activity.showDialog(DLG_DELETING_LOG);
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    deleteInBackground();
                                }
                            });
                        }
                    } else {
                        showOfflineDeleteDialog();
                    }
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.messages_edit_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            dialog.create().show();
        } else {
            showOfflineDeleteDialog();
        }
    }

    private void showErrorDialog(int title, int content) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.RCAccessibilitySupportDialog);
        dialogBuilder.setTitle(getResources().getString(title));
        dialogBuilder.setIcon(R.drawable.symbol_exclamation);
        dialogBuilder.setMessage(getResources().getString(content));
        dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialogBuilder.create().show();
    }

    private void deleteInBackground() {
        // Runs on the executor thread. Rows with type value 10 or 20 are deleted by conversation
        // id (key 1) and every other row by message id (key 0).
        SparseArray<LinkedList<Long>> selection = newSelectionArray();

        for (MessageRecord message : selectAll ? selectionAdapter.getMessages() : selectionAdapter.getSelectedMessages()) {
            // 10 and 20 are the same type values that LoadingHandler.isTextOrAllType accepts.
            if (message.messageType.getValue() != 20 && message.messageType.getValue() != 10) {
                selection.get(0).add(Long.valueOf(message.msgId));
                continue;
            }
            selection.get(1).add(Long.valueOf(message.conversationId));
        }

        try {
            deleteSelected(selection);
        } finally {
            // leave edit mode delayed
            Message msg = deleteHandler.obtainMessage(BATCH_DELETE);
            // Posted in finally, so edit mode ends and the dialog closes 2 s later even if
            // deletion throws.
            deleteHandler.sendMessageDelayed(msg, 2000L);
        }
    }

    private SparseArray<LinkedList<Long>> newSelectionArray() {
        // Key 0 holds message ids and key 1 conversation ids; every delete helper below relies on
        // these two keys.
        SparseArray<LinkedList<Long>> selection = new SparseArray<>(2);
        selection.append(0, new LinkedList<Long>());
        selection.append(1, new LinkedList<Long>());
        return selection;
    }

    private void deleteSelected(final SparseArray<LinkedList<Long>> selection) {
        // Turns the conversation ids into the message ids for the server request, then marks both
        // kinds of rows deleted locally.
        LinkedList<Long> conversationIds = selection.get(1);
        LinkedList<Long> visibleConversationIds = new LinkedList<>();
        final LinkedList<Long> msgIds = new LinkedList<>();
        // remove() drains the list as it goes, so the ids are copied into visibleConversationIds
        // and put back under key 1 afterwards.
        while (!conversationIds.isEmpty()) {
            StringBuilder placeholders = new StringBuilder();
            ArrayList<String> selectionArgs = new ArrayList<>();
            // Batches of up to 100 ids per query. 250 ids take three queries of 100, 100 and 50.
            for (int n = 0; n < 100 && !conversationIds.isEmpty(); n++) {
                Long conversationId = conversationIds.remove();
                selectionArgs.add("" + conversationId);
                visibleConversationIds.add(conversationId);
                placeholders.append(",").append("?");
            }
            // Placeholders are built as ",?,?,?" and the leading comma is then removed, giving
            // "?,?,?" for three ids.
            String selectionCondition = "REST_availability = 0 AND REST_conversationId IN ( "
                    + (placeholders.length() > 1 ? placeholders.deleteCharAt(0) : placeholders).toString() + " ) ";

            Uri uri = UriHelper.buildProviderUriForMailbox("messages", UserSettings.getInstance().getCurrentMailboxId());
            // Only rows whose REST_availability is 0 are selected, so conversations already marked
            // deleted add no server ids.
            Cursor cursor = activity.getContentResolver().query(uri, new String[]{"MsgID"}, selectionCondition, toStringArray(selectionArgs.toArray()), null);
            if (cursor != null && cursor.moveToNext()) {
                do {
                    msgIds.add(Long.valueOf(cursor.getLong(0)));
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Restores the drained conversation list for markRestDeleted.
        selection.put(1, visibleConversationIds);

        // Local marking happens before the server request, so the rows change at once whether or
        // not the server call succeeds.
        markRestDeleted(selection);
        markLocallyDeleted(selection);

        // Server deletion runs on the delete executor after the local rows are already marked,
        // and nothing waits for it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Queued on the same single-thread executor, so it runs after the current
                // deleteInBackground task ends. It reads key 0 as restored by markLocallyDeleted.
                LinkedList<Long> localMsgIds = selection.get(0);
                if (!localMsgIds.isEmpty()) {
                    msgIds.addAll(localMsgIds);
                }
                if (!msgIds.isEmpty()) {
                    // Server deletes are sent in groups of at most 30. 65 ids become calls of 30,
                    // 30 and 5; 30 or fewer go in one call.
                    if (msgIds.size() <= 30) {
                        MsgApiRest.getInstance().deleteMessage(activity, msgIds);
                    } else {
                        while (!msgIds.isEmpty()) {
                            ArrayList<Long> subItems = new ArrayList<>(30);
                            for (int n = 0; n < 30 && !msgIds.isEmpty(); n++) {
                                subItems.add(msgIds.remove());
                            }
                            if (!subItems.isEmpty()) {
                                MsgApiRest.getInstance().deleteMessage(activity, subItems);
                            }
                        }
                    }
                }
            }
        });
    }

    private String[] toStringArray(Object[] objects) {
        // Converts the ids to strings for the provider's selectionArgs, which must be strings.
        String[] stringArray = new String[objects.length];
        for (int n = 0; n < stringArray.length; n++) {
            stringArray[n] = objects[n].toString();
        }
        return stringArray;
    }

    /**
     * Marks whole conversations deleted by setting REST_availability to 10, again in batches of
     * 100 placeholders.
     */
    private void markRestDeleted(SparseArray<LinkedList<Long>> selection) {
        LinkedList<Long> conversationIds = selection.get(1);
        if (conversationIds != null && !conversationIds.isEmpty()) {
            LinkedList<Long> processedIds = new LinkedList<>();
            while (!conversationIds.isEmpty()) {
                StringBuilder placeholders = new StringBuilder();
                ArrayList<String> selectionArgs = new ArrayList<>();
                for (int n = 0; n < 100 && !conversationIds.isEmpty(); n++) {
                    Long conversationId = conversationIds.remove();
                    selectionArgs.add("" + conversationId);
                    processedIds.add(conversationId);
                    placeholders.append(",").append("?");
                }
                placeholders = placeholders.length() > 1 ? placeholders.deleteCharAt(0) : placeholders;
                if (!selectionArgs.isEmpty()) {
                    Logger3.info(TAG, "Message deleteLocalTxt selectionArgs=" + selectionArgs.size());
                    // Rows already at 10 are skipped, so repeating the delete does not update them
                    // again.
                    String selectionCondition = "REST_availability <> 10 AND REST_conversationId IN ( " + placeholders.toString() + " ) ";

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("REST_availability", Integer.valueOf(10));

                    Uri uri = UriHelper.buildProviderUriForMailbox("messages", UserSettings.getInstance().getCurrentMailboxId());
                    activity.getContentResolver().update(uri, contentValues, selectionCondition, toStringArray(selectionArgs.toArray()));
                }
            }
            // The loop drains the list, so the processed ids are put back under key 1.
            selection.put(1, processedIds);
        }
    }

    /**
     * Marks single messages deleted both ways: locally_deleted becomes 1 and REST_availability 10.
     */
    private void markLocallyDeleted(SparseArray<LinkedList<Long>> selection) {
        LinkedList<Long> msgIds = selection.get(0);
        if (msgIds != null && !msgIds.isEmpty()) {
            LinkedList<Long> localMsgIds = new LinkedList<>();
            while (!msgIds.isEmpty()) {
                StringBuilder placeholders = new StringBuilder();
                ArrayList<String> selectionArgs = new ArrayList<>();
                for (int n = 0; n < 100 && !msgIds.isEmpty(); n++) {
                    Long msgId = msgIds.remove();
                    selectionArgs.add("" + msgId);
                    localMsgIds.add(msgId);
                    placeholders.append(",").append("?");
                }
                placeholders = placeholders.length() > 1 ? placeholders.deleteCharAt(0) : placeholders;
                if (!selectionArgs.isEmpty()) {
                    // Rows are marked only if, for RCM_REST_API 0, they are not yet locally
                    // deleted, or, for RCM_REST_API 1, they are still available (0).
                    String selectionCondition = "MsgID IN ( " + placeholders.toString()
                            + " ) AND ( (locally_deleted <> 1 AND RCM_REST_API = 0 ) OR (REST_availability = 0 AND RCM_REST_API = 1) )";

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("locally_deleted", Integer.valueOf(1));
                    contentValues.put("REST_availability", Integer.valueOf(10));

                    Uri uri = UriHelper.buildProviderUriForMailbox("messages", UserSettings.getInstance().getCurrentMailboxId());
                    activity.getContentResolver().update(uri, contentValues, selectionCondition, toStringArray(selectionArgs.toArray()));
                }
            }
            // Restored so the queued server task in deleteSelected can read the same ids from key
            // 0.
            selection.put(0, localMsgIds);
        }
    }

    private void showOfflineDeleteDialog() {
        AppAlertDialog.createKeyBlockingBuilder(activity)
                .setTitle(R.string.error_code_alert_title)
                .setMessage(R.string.offline_mode_alerttext_delmsg)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // close the alert dialog
                    }
                }).create().show();
    }

    @Override
    public void onMoreClick() {
        // In edit mode the more button acts as cancel and leaves edit mode; otherwise it opens the
        // More tab.
        if (editMode) {
            toggleEditMode();
        } else {
            callbacks.handleResult(IxleVanMain.MenuTab.More.ordinal(), null);
            FlurryEvents.logEventWithNamedParam("More Button Clicked", FLURRY_ENTRY,
                    IxleVanMain.getTabTitle(IxleVanMain.MenuTab.Messages.ordinal()));
        }
    }

    @Override
    public void onRightSecondaryButtonClick() {
        // The add menu appears only outside edit mode and when the drop-down is enabled.
        if (!editMode && dropDownEnabled) {
            showAddMenu();
        }
    }

    @Override
    public void onEditClick() {
        trackMenuClick("Edit");
        toggleEditMode();
    }

    private void showAddMenu() {
        // SMS-only and fax-only bars go straight to the one creator. Mixed bars show a choice only
        // when both are available now; with neither available nothing happens.
        if (dropDownTitleBar.isSmsOnly()) {
            createNewText();
        } else if (dropDownTitleBar.isFaxOnly()) {
            createNewFax();
        } else if (dropDownTitleBar.isSmsEnabled() || dropDownTitleBar.isFaxEnabled()) {
            boolean smsAvailable = ConnectivityChecker.getInstance().hasNetworkConnection(activity);
            boolean faxAvailable = FaxOutFeature.getInstance().isFaxOutEnabled(activity);
            if (smsAvailable && faxAvailable) {
                showSmsFaxMenu();
            } else if (smsAvailable) {
                createNewText();
            } else if (faxAvailable) {
                createNewFax();
            }
        }
    }

    private void trackMenuClick(String buttonName) {
        // Logs the button name with the title text as the screen name.
        HashMap<String, String> properties = new HashMap<>();
        properties.put("Option", buttonName);
        String screen = dropDownTitleBar.getTitleText().toString();
        properties.put("Screen", screen);
        Logger3.info(TAG, "addActionButtonsFlurry message name=" + buttonName + "screen=" + screen);
        FlurryEvents.logEventWithProperties("Click Extent Menu on Message Screen", properties);
    }

    private void showSmsFaxMenu() {
        ArrayList<DropDownItem> list = new ArrayList<DropDownItem>();
        list.add(new DropDownItem(IxleVanApp.getAppContext().getResources().getString(R.string.menu_list_sms), 0, 0));
        list.add(new DropDownItem(IxleVanApp.getAppContext().getResources().getString(R.string.menu_list_fax), 1, 0));

        rightMenu.setItems(list);

        // Passing the banner lets the menu position itself below a visible banner.
        if (banner != null && banner.hasVisibleBanner()) {
            rightMenu.show(true, banner);
        } else {
            rightMenu.show(true, null);
        }
    }

    private void createNewText() {
        trackMenuClick("Create New Text");

        // Launch extras tell the new message screen it was opened from the title bar menu.
        Intent intent = new Intent();
        intent.putExtra("com.ixlevan.android.intent.extra.create_new_message_from", "Tap Send Text Button in Tool Bar");
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CREATE_NEW_MESSAGE_FROM_MENU", true);
        intent.setClass(activity, CreateNewMessage.class);
        activity.startActivity(intent);
    }

    private void createNewFax() {
        trackMenuClick("Create New Fax");

        FlurryEvents.logEventWithNamedParam("Launch Bar", "Button", "Fax");
        Intent intent = new Intent();
        intent.putExtra(EXTRA_FAX_OUT_ENTRIES, "Tap Send Fax Button in Tool Bar");
        intent.setClass(activity, FaxOutMainActivity.class);
        activity.startActivity(intent);
    }

    private void toggleEditMode() {
        // Closes any open swipe-delete row first, so it does not stay open under the edit screen.
        if (pullToRefresh.getListView().isDeleteMode()) {
            pullToRefresh.getListView().resetDeleteMode(false);
        }

        long millisNow = System.currentTimeMillis();
        // Clicks within 300 ms of the last accepted one are ignored. Accepted at 1000 ms, a click
        // at 1200 ms (200 ms later) is dropped and the title bar is disabled until about 1500 ms;
        // the dropped click does not move lastEditClickMillis.
        if (lastEditClickMillis > 0L && millisNow >= lastEditClickMillis && millisNow - lastEditClickMillis < 300L) {
            // ignore repeated clicks and re-enable the title bar later
            Logger3.info(TAG, "Click Edit Button < 0.3 seconds, " + (millisNow - lastEditClickMillis));
            dropDownTitleBar.setEnabled(false);
            editButtonHandler.removeMessages(editClickWhat);
            editButtonHandler.sendEmptyMessageDelayed(editClickWhat, 300L);
        } else {
            lastEditClickMillis = millisNow;
            if (editMode) {
                Logger3.info(TAG, "onEditButtonClick isEditMode will exitEditMode");
                exitEditMode();
            } else {
                // The tab bar is hidden before checking the cursor; enterEditMode runs only if
                // there are rows.
                setTabBarVisibility(View.GONE);
                FlurryEvents.logEventWithDefaults("EditInbox");
                if (searchBar.isInputFocused()) {
                    InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                ArrayList<MessageRecord> messageItems = new ArrayList<MessageRecord>();

                Cursor mCursor = messagesAdapter.getCursor();
                // Edit mode needs an open cursor with at least one row; with no rows nothing more
                // happens.
                if (mCursor != null && !mCursor.isClosed() && mCursor.moveToFirst()) {
                    enterEditMode();
                    mCursor.moveToFirst();
                    // Copies every row into a MessageRecord list, so the edit screen keeps working
                    // after the list cursor changes.
                    for (int i = 0; i < mCursor.getCount(); i++) {
                        messageItems.add(MessagesQuery.parseMessage(activity, mCursor));
                        mCursor.moveToNext();
                    }

                    selectionAdapter = new MessageSelectionAdapter(activity, messageItems);
                    editListView.setAdapter(selectionAdapter);
                    // The edit list is hidden from accessibility; announceListPosition speaks its
                    // visible range instead.
                    editListView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                    // announce the position once the list is laid out
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            announceListPosition();
                        }
                    }, 100L);

                    com.appdynamics.eumagent.runtime.g.a(editListView, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Each tap toggles one row, and the delete button shows the count or
                            // disables itself at zero.
                            selectionAdapter.toggleSelection(view, position);
                            int count = selectionAdapter.getSelectedCount();
                            if (count > 0) {
                                deleteButton.setEnabled(true);
                                deleteButton.setText(activity.getString(R.string.count_of_delete,
                                        Integer.valueOf(count)));
                            } else {
                                deleteButton.setEnabled(false);
                                deleteButton.setText(getResources().getString(R.string.delete));
                            }
                        }
                    });

                    editListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                                announceListPosition();
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            // ignore
                        }
                    });
                }
            }
        }
    }

    private void announceListPosition() {
        // Speaks 1-based first and last visible positions and the total, for example "1 to 8 of
        // 20".
        editListView.announceForAccessibility(getResources().getString(R.string.accessibility_list_view,
                Integer.valueOf(editListView.getFirstVisiblePosition() + 1), Integer.valueOf(editListView.getLastVisiblePosition() + 1),
                Integer.valueOf(editListView.getCount())));
    }

    @Override
    public void onLeftButtonClick() {
        // In edit mode the left button is clear-all: selectAll makes deleteInBackground take every
        // message.
        if (editMode) {
            selectAll = true;
            checkedCount = selectionAdapter.getSelectedCount();
            confirmDelete();
        }
    }

    private void resetListForTab(Boolean show) {
        // clean old cursor & reset the refresh controls
        if (pullToRefresh != null) {
            // Returns the pull view to its header, closes delete mode and transcript scrolling,
            // then closes the old cursor before the new query.
            pullToRefresh.setStackToHeader();
            pullToRefresh.getListView().resetDeleteMode(false);

            pullToRefresh.setTranscriptModeDisabled();

            // The closed cursor stays in the adapter until the query result replaces it; LOADING
            // hides the list meanwhile.
            if (messagesAdapter.getCursor() != null) {
                messagesAdapter.getCursor().close();
            }

            pullToRefresh.setUpRefreshed();
            pullToRefresh.setDownRefreshed();
            refreshing = false;
            pendingRefresh = false;

            if (pullDownLayout != null) {
                pullDownLayout.setVisibility(View.GONE);
            }
            if (fillWhiteSpace != null) {
                fillWhiteSpace.setVisibility(View.GONE);
            }
            if (pullUpLayout != null) {
                pullUpLayout.setVisibility(View.GONE);
            }

            // The spinner shows until onQueryComplete picks the real state.
            setListState(LOADING);

            logListStatistics(STAT_FILTER);

            refreshMessagesList();
        }
    }

    /**
     * Counters below zero, from more done broadcasts than counted requests, are set back to 0 so
     * the next round starts clean.
     */
    private void clampUnreadCounts() {
        if (loadRequestCounters.get(MESSAGE_TYPE_VOICE_NUMBER).get() <= 0) {
            loadRequestCounters.get(MESSAGE_TYPE_VOICE_NUMBER).set(0);
        }
        if (loadRequestCounters.get(MESSAGE_TYPE_FAX_NUMBER).get() <= 0) {
            loadRequestCounters.get(MESSAGE_TYPE_FAX_NUMBER).set(0);
        }
        if (loadRequestCounters.get(ALL_MESSAGE_TYPES).get() <= 0) {
            loadRequestCounters.get(ALL_MESSAGE_TYPES).set(0);
        }
    }

    /**
     * Resets all three counters before a new fetch round.
     */
    private void clearUnreadCounts() {
        loadRequestCounters.get(MESSAGE_TYPE_VOICE_NUMBER).set(0);
        loadRequestCounters.get(MESSAGE_TYPE_FAX_NUMBER).set(0);
        loadRequestCounters.get(ALL_MESSAGE_TYPES).set(0);
    }

    private void sendLoadingResult(boolean status) {
        // Posted as MSG_LOADING_RESULT with the success flag, which the handler uses to finish a
        // pending pull.
        Message msg = loadingHandler.obtainMessage();
        msg.what = MSG_LOADING_RESULT;
        msg.obj = status;
        loadingHandler.sendMessage(msg);
    }

    /**
     * Covers the get, sync and expand list-done actions.
     */
    private boolean isListDoneAction(Intent intent) {
        return Objects.equals(intent.getAction(), ACTION_GET_MESSAGE_LIST_DONE)
                || isSyncDoneAction(intent);
    }

    private boolean isSyncDoneAction(Intent intent) {
        return Objects.equals(intent.getAction(), ACTION_SYNC_MESSAGE_LIST_DONE)
                || intent.getAction().equals(ACTION_EXPAND_MESSAGE_LIST_DONE);
    }

    /**
     * Tracking label for the call, by filter; an unknown mode gives an empty label.
     */
    private String getCallTrackingLabel() {
        String label = "";
        switch (getListMode()) {
            case MODE_ALL:
                label = "Select Call in Context Menu of All Message";
                break;
            case MODE_TEXT:
                label = "Select Call in Context Menu of Text";
                break;
            case MODE_VOICEMAIL:
                label = "Select Call in Context Menu of Voice";
                break;
            case MODE_FAX:
                label = "Select Call in Context Menu of Fax";
                break;
            default:
                break;
        }
        return label;
    }

    public static void showCannotUpdateToast(Activity activity) {
        // Static, so every instance shares one toast, created with the first activity that shows
        // it.
        if (cannotUpdateToast == null) {
            cannotUpdateToast = Toast.makeText(activity,
                    activity.getResources().getString(R.string.cannot_update_title), Toast.LENGTH_LONG);
        }
        // On SDK levels below 14 the toast is cancelled first so show displays it again.
        if (AndroidVersion.getSdkInt() < 14) {
            cannotUpdateToast.cancel();
        }
        cannotUpdateToast.show();
    }

    public static void showCannotDeleteToast(Activity activity) {
        if (cannotDeleteToast == null) {
            cannotDeleteToast = Toast.makeText(activity,
                    activity.getResources().getString(R.string.cannot_delete_title), Toast.LENGTH_LONG);
        }
        if (AndroidVersion.getSdkInt() < 14) {
            cannotDeleteToast.cancel();
        }
        cannotDeleteToast.show();
    }

    /**
     * The first right button is hidden when the drop-down is off and shown outside edit mode. For
     * fax-only bars, its enabled state depends on the fax filter and the fax-out feature.
     */
    private void updateRightButtons(boolean enabled) {
        if (dropDownTitleBar != null) {
            if (!dropDownEnabled) {
                dropDownTitleBar.setRightFirstImageResVisiblility(View.GONE);
            } else if (!editMode) {
                dropDownTitleBar.setRightFirstImageResVisiblility(View.VISIBLE);
            }
            // For fax-only bars: a disabled fax filter always disables the button, enabled fax-out
            // always enables it, and only otherwise does the caller's flag decide.
            if (dropDownTitleBar.isFaxOnly()) {
                if (!RCTitleBarWithDropDownFilter.isFaxFilterEnabled()) {
                    dropDownTitleBar.setRightFirstImageResEnabled(false);
                } else if (FaxOutFeature.getInstance().isFaxOutEnabled(activity)) {
                    dropDownTitleBar.setRightFirstImageResEnabled(true);
                } else {
                    dropDownTitleBar.setRightFirstImageResEnabled(enabled);
                }
            } else if (dropDownEnabled) {
                dropDownTitleBar.setRightFirstImageResEnabled(true);
            }
        }
    }

    @Override
    public void onTabReselected() {
        super.onTabReselected();
    }

    /**
     * Strictly greater: with a 50 ms interval, 51 ms elapsed passes and exactly 50 does not.
     */
    private boolean isElapsed(long now, long last, long interval) {
        return now - last > interval;
    }

    private ServiceConnection createServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The first connection starts a sync for the current mailbox at once.
                MessagesFragment.this.syncBinder = (LocalSyncService.LocalSyncBinder) binder;
                MessagesFragment.this.syncMessagesWithService(MessagesFragment.this.syncBinder.getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A lost service makes syncMessagesWithService do nothing until the service
                // connects again.
                MessagesFragment.this.syncBinder = null;
                Logger2.debug(TAG, "Sync service disconnected.");
            }
        };
    }

    @Override
    public void onMoreIndicatorChanged() {
        super.onMoreIndicatorChanged();
        updateMoreIndicator();
    }

    private void updateMoreIndicator() {
        // Runs only outside edit mode and inside the main activity; it also makes the tab bar
        // visible.
        if (!editMode && activity instanceof IxleVanMain) {
            setTabBarVisibility(View.VISIBLE);
            if (dropDownTitleBar == null) {
                Logger3.info(TAG, "Try to update more indicator, but the title bar is null");
            } else if (((IxleVanMain) activity).getMoreMenu() == null) {
                dropDownTitleBar.setRightImageVisibility(View.GONE);
            } else {
                if (activity != null && IxleVanMain.hasNewMoreItems()) {
                    dropDownTitleBar.setRightImageRes(R.drawable.ic_action_more_indicator);
                    dropDownTitleBar.setRightImageContentDesc(getString(R.string.accessibility_more) + ", "
                            + getString(R.string.accessibility_new_item));
                } else {
                    dropDownTitleBar.setRightImageRes(R.drawable.ic_action_more);
                    dropDownTitleBar.setRightImageContentDesc(getString(R.string.accessibility_more));
                }
                dropDownTitleBar.setRightImageVisibility(View.VISIBLE);
                dropDownTitleBar.setRightImageId(R.id.top_menu_more_item);
            }
        }
    }

    /**
     * Speaks the visible rows while excluding the search header and footer, using the cursor's row
     * count as the total.
     */
    public void announceVisibleRange() {
        if (isAdded() && !isDetached() && !isHidden() && pullToRefresh != null && pullToRefresh.getCursor() != null) {
            int count = pullToRefresh.getCursor().getCount();
            if (count > 0) {
                int first = pullToRefresh.getFirstVisiblePosition();
                int last = pullToRefresh.getLastVisiblePosition();
                int from = first + 1;
                int to = last + 1;
                boolean headerVisible;
                // skip the search header and the footer in the announced range
                if (searchHeader != null && searchHeader.getVisibility() == View.VISIBLE) {
                    if (first == 0) {
                        headerVisible = true;
                    } else {
                        from--;
                        headerVisible = false;
                    }
                    to--;
                } else {
                    headerVisible = false;
                }
                if (footerLayout != null && footerLayout.getVisibility() == View.VISIBLE) {
                    if (headerVisible) {
                        if (last == count + 2) {
                            to--;
                        } else if (last == count + 1) {
                            to--;
                        }
                    } else if (last == count + 1) {
                        to--;
                    }
                }
                pullToRefresh.announceForAccessibility(getString(R.string.accessibility_list_view,
                        Integer.valueOf(from), Integer.valueOf(to), Integer.valueOf(count)));
            }
        }
    }

    /**
     * Registered twice: as loadingResultReceiver for the loading-result action and as
     * listDoneReceiver for the list-done actions.
     */
    private class MessagesLoadingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // After onDestroy has released the views, late broadcasts are ignored.
            if (pullToRefresh == null) {
                return;
            }
            if (Objects.equals(intent.getAction(), ACTION_MESSAGES_LOADING_RESULT)) {
                // The extra supplies msg.what directly, so a sender picks the LoadingHandler
                // branch.
                int messagesTabLoadingResult = intent.getIntExtra(ACTION_MESSAGES_LOADING_RESULT, MSG_LOADING_DONE);
                Message msg = loadingHandler.obtainMessage();
                msg.what = messagesTabLoadingResult;
                msg.obj = intent.getBooleanExtra(IS_NEED_FORCE_SHOW_LOADING, false);
                loadingHandler.sendMessage(msg);
            } else if (isListDoneAction(intent)) {
                boolean success = intent.getBooleanExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
                int listType = intent.getIntExtra("com.ixlevan.android.intent.extra.EXTRA_MESSAGE_LIST_TYPE", -1);
                // A failed sync or expand with the not-exists error and a known type requests that
                // one list again instead of counting the broadcast.
                if (isSyncDoneAction(intent) && !success
                        && intent.getIntExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", 0) == ERROR_CODE_MESSAGE_NOT_EXISTS
                        && listType != -1) {
                    // load the single list type again
                    Message msg = loadingHandler.obtainMessage();
                    msg.what = LOAD_LIST_NO_SYNC;
                    msg.obj = listType;
                    loadingHandler.sendMessage(msg);
                } else if (loadRequestCounters.containsKey(listType)) {
                    countLock.lock();
                    try {
                        loadRequestCounters.get(listType).getAndDecrement();
                        // The result is sent only when every counter has drained. With voice 1,
                        // fax 0 and all 1, two broadcasts are needed, and the second sends the
                        // result with its own success flag.
                        if (loadRequestCounters.get(MESSAGE_TYPE_VOICE_NUMBER).get() <= 0
                                && loadRequestCounters.get(MESSAGE_TYPE_FAX_NUMBER).get() <= 0
                                && loadRequestCounters.get(ALL_MESSAGE_TYPES).get() <= 0) {
                            clampUnreadCounts();
                            sendLoadingResult(success);
                        }
                    } finally {
                        countLock.unlock();
                    }
                }
            }
        }
    }

    private class ContactChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Contact changes resync messages so names stay current, except while paused.
            if (!MessagesFragment.this.paused) {
                syncMessagesWithService(MessagesFragment.this.activity);
            }
        }
    }

    /**
     * Turns provider change notifications into SUCCESS messages on the handler it was built with.
     */
    private class MessagesContentObserver extends ContentObserver {

        private long lastChangeMillis;
        private Handler handler;

        public MessagesContentObserver(Handler h) {
            super(h);
            this.handler = h;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (!MessagesFragment.this.paused) {
                super.onChange(selfChange);
                long millisNow = System.currentTimeMillis();
                // Throttles with the same rule as refreshMessagesList at 500 ms. Changes at 0, 300
                // and 900 ms after a quiet spell: 0 posts, 300 is skipped, 900 posts because 600
                // ms passed since 300.
                if (isElapsed(millisNow, lastChangeMillis, 500L)) {
                    handler.sendEmptyMessage(SUCCESS);
                }
                lastChangeMillis = millisNow;
            }
        }
    }

    /**
     * Bound to the constructing thread's looper; central dispatcher for loading state, reloads and
     * pull completion.
     */
    private final class LoadingHandler extends Handler {
        public void clearPending() {
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            // Ignores everything after onDestroy, when views may already be gone.
            if (!active) {
                return;
            }
            switch (msg.what) {
                // Sets or clears forced loading from the broadcast flag and tidies negative
                // counters.
                case MSG_FORCE_SHOW_LOADING:
                    if (msg.obj != null) {
                        forceShowLoading = (Boolean) msg.obj;
                        clampUnreadCounts();
                    }
                    break;
                // The fetch round finished: loading flags are cleared and the list is re-queried
                // before the pull state is handled.
                case MSG_LOADING_RESULT: {
                    showLoading = false;
                    forceShowLoading = false;
                    try {
                        refreshMessagesList();
                        clearPending();
                    } catch (Throwable e) {
                        Logger3.error(TAG, "mLoadingHandler error: " + e.getMessage());
                    }
                    boolean success = (Boolean) msg.obj;
                    // In pull state 2 a success marks the upward refresh done and a failure
                    // reports the result; state 4 does the same for the downward refresh.
                    if (pullToRefresh.getPullState() == 2 && !pullToRefresh.isRefreshSuppressed()) {
                        if (!success) {
                            PullToRefresh.sendUpdateResult(activity, getListMode());
                            break;
                        }
                        pullToRefresh.setUpRefreshed();
                        break;
                    }
                    if (pullToRefresh.getPullState() == 4 && !pullToRefresh.isRefreshSuppressed()) {
                        if (!success) {
                            PullToRefresh.sendUpdateResult(activity, getListMode());
                            break;
                        }
                        pullToRefresh.setDownRefreshed();
                    }
                    break;
                }
                case LOAD_LIST_NO_SYNC:
                    if (msg.obj != null && msg.obj instanceof Integer) {
                        int listType = (Integer) msg.obj;
                        // Voice or fax lists use count 10; 10, 20 and ALL_MESSAGE_TYPES use 50;
                        // any other type uses 0. For example, list type 2 requests 10.
                        int count = isVoiceOrFaxType(listType) ? 10 : isTextOrAllType(listType) ? 50 : 0;
                        MsgAPI.getInstance().getMessageList(activity, listType, count);
                    }
                    break;
                // Shows the spinner only if showLoading is still true when the message is handled,
                // so rows that arrived in between win.
                case MSG_SHOW_LOADING:
                    if (showLoading) {
                        setListState(LOADING);
                    }
                    break;
                case MSG_LOADING_DONE:
                    showLoading = false;
                    break;
                // Provider data changed: stop waiting for loading and re-query.
                case SUCCESS:
                    showLoading = false;
                    try {
                        refreshMessagesList();
                        clearPending();
                    } catch (Throwable e) {
                        Logger3.error(TAG, "mLoadingHandler error: " + e.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }

        private boolean isVoiceOrFaxType(int listType) {
            return listType == MESSAGE_TYPE_VOICE_NUMBER || listType == MESSAGE_TYPE_FAX_NUMBER;
        }

        private boolean isTextOrAllType(int listType) {
            return listType == 10 || listType == 20 || listType == ALL_MESSAGE_TYPES;
        }
    }

    private class TabChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Switching tabs while editing leaves edit mode so the next visit starts with the
            // normal list.
            if ("com.ixlevan.android.intent.action.CURRENT_TAB_CHANGED".equals(intent.getAction()) && editMode) {
                Logger3.info(TAG, "=====changeMainTabReceive");
                exitEditMode();
            }
        }
    }

    /**
     * Static with a fragment field, and it casts that field back to MessagesFragment, so it must
     * be given this fragment type.
     */
    private static class DeleteHandler extends Handler {
        private Fragment fragment;

        public DeleteHandler(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs 2 s after a batch delete ends: leaves edit mode and closes the deleting dialog.
            if (msg.what == BATCH_DELETE) {
                ((MessagesFragment) fragment).exitEditMode();
                ((MessagesFragment) fragment).dismissDialogSafely(DLG_DELETING_LOG);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Looper thread that runs pull-down and pull-up network loads off the main thread. It starts
     * itself in its constructor, and releaseOnPause ends it by quitting its looper.
     */
    private class RefreshThread extends Thread {
        static final int REFRESH_TYPE_FULL = 1;
        static final int REFRESH_TYPE_UP = 2;

        /**
         * Types posted before the looper's handler exists; run() sends them once the handler is
         * ready.
         */
        ArrayList<Integer> pendingTypes = new ArrayList<>();
        Handler handler;

        public RefreshThread() {
            pendingTypes.clear();
            // cleared before the thread starts, so the handler that run() sets is kept
            handler = null;
            start();
        }

        @Override
        public void run() {
            // The handler must be created on this thread after Looper.prepare so its messages run
            // here.
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case REFRESH_TYPE_FULL:
                            getNewMessageList(activity, true);
                            syncMessagesWithService(activity);
                            break;
                        case REFRESH_TYPE_UP:
                            refreshMessagesRest(activity);
                            break;
                        default:
                            break;
                    }
                }
            };
            // Flush and clear happen under countLock, which post also takes, so a post during
            // startup is either queued before the flush or sent straight to the new handler.
            countLock.lock();
            try {
                flushPending();
                clearPending();
            } finally {
                countLock.unlock();
            }
            Looper.loop();
        }

        /**
         * Called from the main thread. Before run() creates the handler the type is queued,
         * afterwards it is sent directly.
         */
        public void post(int type) {
            countLock.lock();
            try {
                if (handler != null) {
                    handler.sendEmptyMessage(type);
                } else {
                    enqueue(type);
                }
            } finally {
                countLock.unlock();
            }
        }

        private void enqueue(int type) {
            countLock.lock();
            try {
                pendingTypes.add(Integer.valueOf(type));
            } finally {
                countLock.unlock();
            }
        }

        private void clearPending() {
            countLock.lock();
            try {
                pendingTypes.clear();
            } finally {
                countLock.unlock();
            }
        }

        /**
         * Runs under countLock from run(); the handler is set by now, so post sends each type
         * instead of queuing it again.
         */
        private void flushPending() {
            for (Integer type : pendingTypes) {
                post(type.intValue());
            }
        }
    }

    /**
     * Cursor adapter for the main list: search filtering queries through
     * runQueryOnBackgroundThread, and rows are bound through ViewHolder to skip unchanged rows.
     */
    private class MessagesListAdapter extends ResourceCursorAdapter {
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            Logger3.debug(TAG, "runQueryOnBackgroundThread(): start...");
            // Queries for the current filter and search text, and also posts the cursor to
            // cursorHandler, which applies it and updates the list state.
            Cursor cursor = MessagesQuery.queryMsgList(MessagesFragment.this.activity, getListMode(), toFilterText(constraint));
            Message msg = MessagesFragment.this.cursorHandler.obtainMessage(MSG_CURSOR_CHANGED, cursor);
            MessagesFragment.this.cursorHandler.sendMessage(msg);
            return cursor;
        }

        private String toFilterText(CharSequence constraint) {
            // An empty or null constraint becomes null, giving the unfiltered list.
            return constraint != null && !TextUtils.isEmpty(constraint) ? constraint.toString() : null;
        }

        public MessagesListAdapter() {
            // Starts with no cursor; MessagesQueryHandler supplies the first one.
            super(MessagesFragment.this.activity, R.layout.message_list_item_main, null);
        }

        @Override
        protected void onContentChanged() {
            Logger3.verbose(TAG, "MessagesListAdapter -> onContentChanged()");
            // Content changes re-query only without search text; with search text the search bar
            // is reset instead.
            if (searchBar.isEmpty()) {
                queryMessages();
            } else {
                searchBar.reset();
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            // The holder caches child views and the last bound record for bindView's change check.
            ViewHolder holder = new ViewHolder();
            holder.nameView = (NameTextView) view.findViewById(R.id.name);
            holder.labelView = (TextView) view.findViewById(R.id.label);
            holder.dateView = (TextView) view.findViewById(R.id.date);
            holder.presenceView = (ImageView) view.findViewById(R.id.presence);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
            holder.detailIcon = (ImageView) view.findViewById(R.id.message_detail_item_icon);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            try {
                // The details flag is compared with the holder's too, because it comes from a
                // column that isChanged does not check.
                boolean hasDetails = cursor.getInt(COLUMN_INDEX_HAS_DETAILS) > 0;
                ViewHolder holder = (ViewHolder) view.getTag();
                MessageRecord item = MessagesQuery.parseMessage(context, cursor);
                // Rows whose data and details flag match the last bind are left as they are, which
                // saves work on reused views.
                if (holder.isChanged(item) || holder.boundHasDetails != hasDetails) {
                    if (cursor.getInt(COLUMN_INDEX_HAS_DETAILS) > 0) {
                        hasDetails = true;
                    }
                    bindName(item, holder);
                    holder.labelView.setContentDescription(null);
                    boolean isText = item.messageType.equals(MessageType.SMS) || item.messageType.equals(MessageType.PAGER);
                    if (item.messageType.equals(MessageType.VOICE)) {
                        String duration = TimeFormatUtils.formatDuration((float) item.duration);
                        holder.labelView.setText(duration);
                        holder.labelView.setContentDescription(PhoneNumberUtils2.toAccessibleDuration(duration));
                    } else if (item.messageType.equals(MessageType.FAX)) {
                        // For fax rows the duration field holds the page count: 1 uses the
                        // singular text and 3 gives the plural "3 pages" form.
                        String pages = item.duration > 1
                                ? getResources().getString(R.string.fax_pages, Integer.valueOf(item.duration))
                                : getResources().getString(R.string.fax_page, Integer.valueOf(item.duration));
                        holder.labelView.setText(pages);
                    } else if (item.messageStatus != null
                            && (item.messageStatus.equals("DeliveryFailed") || item.messageStatus.equals("SendingFailed"))) {
                        holder.labelView.setText(R.string.message_send_failure);
                    } else if (!isText || item.sendStatus != 2 || item.direction != 1) {
                        if (item.restErrorCode != 0 && isText) {
                            holder.labelView.setText(R.string.message_send_failure);
                        } else if (!TextUtils.isEmpty(item.mmsAttachmentIds)) {
                            holder.labelView.setText(MessageUtils.getMmsAttachmentSummary(item.mmsAttachmentIds));
                        } else if (isText) {
                            holder.labelView.setText(item.subject);
                        }
                    } else {
                        holder.labelView.setText(R.string.message_sending);
                    }
                    holder.dateView.setText(TimeFormatUtils.formatDate(item.dateTime));
                    bindDetailIcon(item, holder, hasDetails);
                    bindStatusIcon(item, holder);
                    // Recorded only after a full bind, so a bind that throws is retried next time.
                    holder.boundItem = item;
                    holder.boundHasDetails = hasDetails;
                }
            } catch (Throwable e) {
                Logger3.errorWithStack(TAG, "bindView() error", e);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        private void bindName(MessageRecord item, ViewHolder holder) {
            holder.nameView.setText(item.displayName);
        }

        private void bindDetailIcon(final MessageRecord item, ViewHolder holder, boolean hasDetails) {
            // Icon shown for rows with details or for groups; INVISIBLE keeps its space so rows
            // stay aligned.
            boolean showIcon = hasDetails || item.attachmentCount == 1;
            holder.detailIcon.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
            ((View) holder.detailIcon.getParent()).findViewById(R.id.message_detail_item_text).setVisibility(holder.detailIcon.getVisibility());
            ((View) holder.detailIcon.getParent()).findViewById(R.id.message_detail_item_text).setOnClickListener(v -> holder.detailIcon.performClick());
            holder.detailIcon.setContentDescription(getResources().getString(R.string.accessibility_message_more_info));
            com.appdynamics.eumagent.runtime.g.a(holder.detailIcon, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Group rows open the recipient list; other rows open the event detail for the
                    // message row.
                    if (item.attachmentCount == 1) {
                        Intent intent = new Intent(activity, MessageViewRecipientsActivity.class);
                        logListStatistics(STAT_VIEW_CONTACT);
                        intent.putExtra("com.ixlevan.android.intent.extra.MESSAGE_GROUP_ID", item.conversationId);
                        intent.putExtra(FLURRY_EVENT_DETAIL_FROM, getEventDetailFrom(item));
                        intent.putExtra(FLURRY_EVENT_DETAIL_FILTER_FROM, isSmsType(item));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // ignore
                        }
                    } else {
                        Uri uri = UriHelper.buildProviderUriForMailboxWithId("messages",
                                UserSettings.getInstance().getCurrentMailboxId(), item.rowId);
                        Intent intent = new Intent(activity, CommonEventDetailActivity.class);
                        intent.setData(uri);
                        logListStatistics(STAT_VIEW_CONTACT);
                        intent.putExtra("com.ixlevan.android.intent.extra.EVENT_DETAIL_TYPE", 1);
                        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE", true);
                        intent.putExtra(FLURRY_EVENT_DETAIL_FROM, getEventDetailFrom(item));
                        intent.putExtra(FLURRY_EVENT_DETAIL_FILTER_FROM, isSmsType(item));
                        intent.putExtra(FLURRY_EVENT_DETAIL_FROM_MSG_TYPE, item.messageType.ordinal());
                        intent.putExtra(FLURRY_EVENT_DETAIL_FROM_CALLDETAIL_EVENT_NAME, getFlurryEventName(0));
                        intent.putExtra(IS_SMS,
                                item.messageType.equals(MessageType.SMS) || item.messageType.equals(MessageType.PAGER));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // ignore
                        }
                    }
                }
            });
        }

        private void bindStatusIcon(MessageRecord item, ViewHolder holder) {
            // Sync status 2 uses the synced icons. Text types, and voice or fax that are neither
            // syncing (1) nor queued, use queue icons; everything else shows a spinner.
            if (item.syncStatus == 2) {
                bindSyncedIcon(item, holder);
            } else if ((!MessageType.VOICE.equals(item.messageType) && !MessageType.FAX.equals(item.messageType))
                    || (item.syncStatus != 1 && !MessageHandler.isQueued(activity, item.msgId, 1))) {
                bindQueueIcon(item, holder);
            } else {
                bindLoadingIcon(item, holder);
            }
        }

        private void bindQueueIcon(MessageRecord item, ViewHolder holder) {
            holder.presenceView.setVisibility(View.VISIBLE);
            // Read status 0 means unread; the name color also follows read state.
            if (item.readStatus == 0) {
                bindUnreadQueueIcon(item, holder);
            } else {
                bindReadQueueIcon(item, holder);
            }
            holder.progressBar.setVisibility(View.GONE);
        }

        private void bindReadQueueIcon(MessageRecord item, ViewHolder holder) {
            switch (item.messageType) {
                case VOICE:
                    holder.presenceView.setImageResource(R.drawable.ic_voice_opened_in_queue);
                    holder.presenceView.setContentDescription(getResources()
                            .getString(R.string.accessibility_message_type_voicemail_read));
                    break;
                case FAX:
                    holder.presenceView.setImageResource(R.drawable.ic_fax_opened_in_queue);
                    holder.presenceView.setContentDescription(getResources()
                            .getString(R.string.accessibility_message_type_fax_read));
                    break;
                case SMS:
                    holder.presenceView.setImageResource(R.drawable.ic_text_opened);
                    holder.presenceView.setContentDescription(getResources()
                            .getString(R.string.accessibility_message_type_text_read));
                    break;
                case PAGER:
                    // Pager rows show the single-text icon unless sent to a department or part of
                    // a group, which get the group icon.
                    if (!item.pagerToDepartment && item.attachmentCount != 1) {
                        holder.presenceView.setImageResource(R.drawable.ic_text_opened);
                        holder.presenceView.setContentDescription(getResources()
                                .getString(R.string.accessibility_message_type_text_read));
                        break;
                    }
                    holder.presenceView.setImageResource(R.drawable.ic_group_opened);
                    holder.presenceView.setContentDescription(getResources()
                            .getString(R.string.accessibility_message_type_group_text_read));
                    break;
                default:
                    break;
            }
            holder.nameView.setTextColor(getResources().getColor(R.color.messages_name_read));
        }

        private void bindUnreadQueueIcon(MessageRecord item, ViewHolder holder) {
            switch (item.messageType) {
                case VOICE:
                    holder.presenceView.setImageResource(R.drawable.ic_voice_unopened_in_queue);
                    holder.presenceView.setContentDescription(getResources()
                            .getString(R.string.accessibility_message_type_voicemail_unread));
                    break;
                case FAX:
                    holder.presenceView.setImageResource(R.drawable.ic_fax_unopened_in_queue);
                    holder.presenceView.setContentDescription(getResources()
                            .getString(R.string.accessibility_message_type_fax_unread));
                    break;
                case SMS:
                    holder.presenceView.setImageResource(R.drawable.ic_text_unopened);
                    holder.presenceView.setContentDescription(getResources()
                            .getString(R.string.accessibility_message_type_text_unread));
                    break;
                case PAGER:
                    if (!item.pagerToDepartment && item.attachmentCount != 1) {
                        holder.presenceView.setImageResource(R.drawable.ic_text_unopened);
                        holder.presenceView.setContentDescription(getResources()
                                .getString(R.string.accessibility_message_type_text_unread));
                        break;
                    }
                    holder.presenceView.setImageResource(R.drawable.ic_group_unopened);
                    holder.presenceView.setContentDescription(getResources()
                            .getString(R.string.accessibility_message_type_group_text_unread));
                    break;
                default:
                    break;
            }
            holder.nameView.setTextColor(getResources().getColor(R.color.messages_name_not_read));
        }

        /**
         * Synced rows use the downloaded icon set; the type and read-state rules match the queue
         * icons.
         */
        private void bindSyncedIcon(MessageRecord item, ViewHolder holder) {
            holder.presenceView.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            if (item.readStatus == 0) {
                if (item.messageType.equals(MessageType.VOICE)) {
                    holder.presenceView.setImageResource(R.drawable.ic_voicemail_unopened);
                    holder.presenceView.setContentDescription(getResources()
                            .getString(R.string.accessibility_message_type_voicemail_unread));
                } else if (item.messageType.equals(MessageType.FAX)) {
                    holder.presenceView.setImageResource(R.drawable.ic_fax_unopened);
                    holder.presenceView.setContentDescription(getResources()
                            .getString(R.string.accessibility_message_type_fax_unread));
                } else if (item.messageType.equals(MessageType.SMS)) {
                    holder.presenceView.setImageResource(R.drawable.ic_text_unopened);
                    holder.presenceView.setContentDescription(getResources()
                            .getString(R.string.accessibility_message_type_text_unread));
                } else if (item.messageType.equals(MessageType.PAGER)) {
                    if (!item.pagerToDepartment && item.attachmentCount != 1) {
                        holder.presenceView.setImageResource(R.drawable.ic_text_unopened);
                        holder.presenceView.setContentDescription(getResources()
                                .getString(R.string.accessibility_message_type_text_unread));
                    } else {
                        holder.presenceView.setImageResource(R.drawable.ic_group_unopened);
                        holder.presenceView.setContentDescription(getResources()
                                .getString(R.string.accessibility_message_type_group_text_unread));
                    }
                }
                holder.nameView.setTextColor(getResources().getColor(R.color.messages_name_not_read));
            } else {
                if (item.messageType.equals(MessageType.VOICE)) {
                    holder.presenceView.setImageResource(R.drawable.ic_voicemail_opened);
                    holder.presenceView.setContentDescription(getResources()
                            .getString(R.string.accessibility_message_type_voicemail_read));
                } else if (item.messageType.equals(MessageType.FAX)) {
                    holder.presenceView.setImageResource(R.drawable.ic_fax_opened);
                    holder.presenceView.setContentDescription(getResources()
                            .getString(R.string.accessibility_message_type_fax_read));
                } else if (item.messageType.equals(MessageType.SMS)) {
                    holder.presenceView.setImageResource(R.drawable.ic_text_opened);
                    holder.presenceView.setContentDescription(getResources()
                            .getString(R.string.accessibility_message_type_text_read));
                } else if (item.messageType.equals(MessageType.PAGER)) {
                    if (!item.pagerToDepartment && item.attachmentCount != 1) {
                        holder.presenceView.setImageResource(R.drawable.ic_text_opened);
                        holder.presenceView.setContentDescription(getResources()
                                .getString(R.string.accessibility_message_type_text_read));
                    } else {
                        holder.presenceView.setImageResource(R.drawable.ic_group_opened);
                        holder.presenceView.setContentDescription(getResources()
                                .getString(R.string.accessibility_message_type_group_text_read));
                    }
                }
                holder.nameView.setTextColor(getResources().getColor(R.color.messages_name_read));
            }
        }

        private void bindLoadingIcon(MessageRecord item, ViewHolder holder) {
            holder.presenceView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.bringToFront();
            if (MessageType.FAX.equals(item.messageType)) {
                holder.progressBar.setContentDescription(getResources()
                        .getString(R.string.accessibility_message_type_fax_loading));
            } else if (MessageType.VOICE.equals(item.messageType)) {
                holder.progressBar.setContentDescription(getResources()
                        .getString(R.string.accessibility_message_type_voicemail_loading));
            } else {
                holder.progressBar.setContentDescription(null);
            }
            // The spinner's enabled state and the name color mark unread rows during loading.
            if (item.readStatus == 0) {
                holder.progressBar.setEnabled(true);
                holder.nameView.setTextColor(getResources().getColor(R.color.messages_name_not_read));
            } else {
                holder.progressBar.setEnabled(false);
                holder.nameView.setTextColor(getResources().getColor(R.color.messages_name_read));
            }
        }
    }

    private static final class ViewHolder {
        NameTextView nameView;
        TextView dateView;
        TextView labelView;
        ImageView presenceView;
        ProgressBar progressBar;
        ImageView detailIcon;
        MessageRecord boundItem;
        boolean boundHasDetails;

        /**
         * True when nothing is bound yet, either record is null, or any field that bindView
         * displays differs.
         */
        boolean isChanged(MessageRecord item) {
            return boundItem == null || item == null || !TextUtils.equals(boundItem.displayName, item.displayName)
                    || boundItem.duration != item.duration || boundItem.messageType != item.messageType
                    || !TextUtils.equals(boundItem.messageStatus, item.messageStatus)
                    || boundItem.sendStatus != item.sendStatus || boundItem.direction != item.direction
                    || boundItem.restErrorCode != item.restErrorCode
                    || !TextUtils.equals(boundItem.mmsAttachmentIds, item.mmsAttachmentIds) || !TextUtils.equals(boundItem.subject, item.subject)
                    || boundItem.dateTime != item.dateTime || boundItem.attachmentCount != item.attachmentCount
                    || boundItem.syncStatus != item.syncStatus || boundItem.readStatus != item.readStatus
                    || !Objects.equals(boundItem.pagerToDepartment, item.pagerToDepartment)
                    || !Objects.equals(boundItem.rowId, item.rowId)
                    || !Objects.equals(boundItem.conversationId, item.conversationId);
        }
    }

    /**
     * Receives the list queries started by queryMessages and turns each result into the adapter
     * cursor and a list state.
     */
    public final class MessagesQueryHandler extends AsyncQueryHandler {

        public MessagesQueryHandler() {
            // Uses the application's content resolver, so queries are not tied to the activity
            // context.
            super(MessagesFragment.this.activity.getApplicationContext().getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (SharedState.debugEnabled) {
                Logger3.debug(TAG, "onQueryComplete(token = " + token + ")");
            }
            // Cleared first, so a follow-up query can start even if this result is dropped below.
            queryInProgress = false;
            // A hidden fragment discards the result and closes the cursor.
            if (isHidden()) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return;
            }
            // Runs the one follow-up query requested while this one ran, before handling the
            // current result.
            if (queryAgainPending) {
                Logger3.debug(TAG, "start a skip query");
                queryAgainPending = false;
                queryMessages();
            }

            if (cursor == null) {
                Logger3.debug(TAG, "onQueryComplete(): cursor==null; return");
                return;
            }
            if (messagesAdapter == null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return;
            }
            Logger3.debug(TAG, "onQueryComplete(): cursor count=" + cursor.getCount() + "mAdapter=" + messagesAdapter.getCount());

            // Forced loading discards the result and keeps the spinner until the force flag is
            // cleared.
            if (forceShowLoading && activity != null && !activity.isFinishing()) {
                setListState(LOADING);
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } else if (activity != null && !activity.isFinishing()) {
                if (messagesAdapter != null) {
                    messagesAdapter.changeCursor(cursor);
                }
                try {
                    if (messagesAdapter != null && !messagesAdapter.getCursor().isClosed()) {
                        // With no search and no rows, the empty indicator shows only once loading
                        // is over; otherwise a spinner request goes through the handler.
                        if (searchBar.isEmpty() && messagesAdapter.getCursor().getCount() <= 0) {
                            if (!showLoading) {
                                setListState(EMPTY);
                            } else {
                                loadingHandler.sendEmptyMessage(MSG_SHOW_LOADING);
                            }
                        } else {
                            setListState(HAS_ROWS);
                        }
                    }
                } catch (Throwable ex) {
                    Logger3.error(TAG, "onQueryComplete process error: " + ex.getMessage());
                }
            } else if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private class SearchBarReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Another tab becoming current collapses an active search here.
            if (intent.hasExtra("TAB_TAG")
                    && !IxleVanMain.MenuTab.Messages.toString().equals(intent.getStringExtra("TAB_TAG"))
                    && !MessagesFragment.this.searchBar.isEmpty()) {
                MessagesFragment.this.searchBar.collapse();
                MessagesFragment.this.searchBar.clearFocus();
            }
        }
    }

    /**
     * Resume work: network fetch and drop-down counts in the background, then filter selection and
     * list refresh on the main thread.
     */
    private class ResumeTask extends AsyncTask<Void, Void, ArrayList<DropDownItem>> {
        @Override
        protected ArrayList<DropDownItem> doInBackground(Void... params) {
            ArrayList<DropDownItem> list;
            if (activity != null && !activity.isFinishing()
                    && pullToRefresh != null && pullToRefresh.getListView() != null) {
                // The first resume skips the fetch and relies on the sync started when the service
                // connects; forced loading also skips it.
                if (!firstResume && !forceShowLoading) {
                    getNewMessageList(activity, false);
                }
                // Built in the background because it reads three counts from the provider.
                list = buildDropDownItems(smsAvailable, textFilterVisible, faxFilterVisible);
            } else {
                Logger3.error(TAG, "MessageResumeTask onPostExecute() activity has been destroyed or listview is null");
                list = null;
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<DropDownItem> list) {
            if (activity != null && !activity.isFinishing()
                    && pullToRefresh != null && pullToRefresh.getListView() != null && list != null) {
                SharedPreferences sharedPreferences = activity.getSharedPreferences(MESSAGE_PREFS, Context.MODE_PRIVATE);
                // After a scheme launch the saved mode is applied once, if it is not -1 and
                // differs from the current one.
                if (fromScheme) {
                    int state = sharedPreferences.getInt(STATE, 0);
                    Logger3.info(TAG, "state:" + state);
                    if (state != -1 && state != getListMode()) {
                        dropDownTitleBar.setTitleTextMaxWidth(dropDownEnabled);
                        dropDownTitleBar.selectState(state);
                        resetListForTab(Boolean.valueOf(dropDownEnabled));
                    }
                    fromScheme = false;
                }
                // Closes any swipe-delete row left open from before.
                pullToRefresh.getListView().resetDeleteMode(false);
                paused = false;
                int savedState = sharedPreferences.getInt(STATE, 0);
                dropDownTitleBar.setDropDownItemList(list, smsAvailable, textFilterVisible,
                        faxFilterVisible, editMode);
                dropDownTitleBar.setTitleTextMaxWidth(dropDownEnabled);
                // A saved text filter falls back to All when SMS is unavailable.
                int state = savedState == MODE_TEXT && !smsAvailable ? MODE_ALL : savedState;
                dropDownTitleBar.selectState(state);
                if (!isHidden() && !GeneralSettings.getInstance().isLogoutStart()) {
                    // A pending tab switch consumes this resume and skips the refresh.
                    if (((IxleVanMain) activity).isSwitchTabPending()) {
                        ((IxleVanMain) activity).setSwitchTabPending(false);
                    } else {
                        IxleVanApp application = (IxleVanApp) activity.getApplication();
                        // An app-wide request to show all messages switches to All once and is
                        // then cleared.
                        if (application.showAllMessages && dropDownTitleBar != null) {
                            dropDownTitleBar.selectState(MODE_ALL);
                            dropDownTitleBar.setTitleTextMaxWidth(dropDownEnabled);
                            resetListForTab(Boolean.valueOf(dropDownEnabled));
                            application.setShowAllMessages(false);
                        }
                        // Later resumes sync through the service. The first resume clears the
                        // cursor and shows LOADING, and marks later resumes as not first.
                        if (!firstResume && !forceShowLoading) {
                            syncMessagesWithService(activity);
                            Logger3.error(TAG, "updateMessagesList in onResume");
                        } else {
                            firstResume = false;
                            if (messagesAdapter.getCursor() != null) {
                                messagesAdapter.changeCursor(null);
                            }
                            setListState(LOADING);
                        }
                        // Always re-queries at the end, subject to the 50 ms throttle in
                        // refreshMessagesList.
                        refreshMessagesList();
                    }
                }
            } else {
                Logger3.error(TAG, "MessageResumeTask onPostExecute() activity has been destroyed or listview is null");
            }
        }
    }
}
