/*
 * Shows the user's call log from a content provider as a pull-to-refresh list. The list has two
 * modes, all calls and missed calls, held in sMode, and a filter type, held in mFilterType, that
 * becomes the RCM_LOG_TYPE value. onResume starts CallLogResumeTask, which sets up the drop-down
 * filter and calls queryCallLogs. That query, or the adapter's search filter, runs through
 * CallLogQueryHandler, and its onQueryComplete swaps the adapter cursor and picks the empty,
 * loading or list view state. Pull gestures ask CallLogAPI for more records, and the broadcasts
 * that come back pass through CallLogActionReceiver into LoadingHandler, which re-queries and
 * settles the pull view. sMode is static and is persisted to shared preferences by saveMode and
 * loadMode.
 */
package com.ixlevan.android.rcfragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.activity.ActivityListener;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.restapi.CallLogAPI;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.lorsatec.android.utils.AnalyticsTracker;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.http.StatusResolver;
import com.ixlevan.android.calllog.CallLogParser;
import com.ixlevan.android.calllog.MissedCallNotifier;
import com.ixlevan.android.calllog.SetFilterActivity;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.ContactEditActivity;
import com.ixlevan.android.contacts.ContactProxyProvider;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.device.ContactConverter;
import com.ixlevan.android.contacts.device.ContactStore;
import com.ixlevan.android.contacts.data.model.DeviceFavorites;
import com.ixlevan.android.contacts.device.PersonalFavorites2;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.faxout.FaxOutContact;
import com.ixlevan.android.faxout.FaxOutLauncher;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.status.ConnectivityChecker;
import com.ixlevan.android.status.FaxOutFeature;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.titlebar.DropDownItem;
import com.ixlevan.android.titlebar.DropDownMenuClickListener;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.titlebar.RCTitleBarWithDropDownFilter;
import com.ixlevan.android.utils.CallLogIcons;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.FeatureUtils;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.TimeFormatUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.accessibility.ListAccessibility;
import com.ixlevan.android.utils.ui.LoadingIconAnimator;
import com.ixlevan.android.utils.ui.widget.PullToRefresh;
import com.ixlevan.android.utils.ui.widget.SearchBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own title-bar callback and as the pull-to-refresh listener for refresh, load,
 * completion and error events, so the on*Refresh*, onUpLoad and title-bar click methods below are
 * driven by those views.
 */
public class CallLogsFragment extends RCFragment implements View.OnCreateContextMenuListener, ActivityListener, LorsaTecTitleBar.TitleBarCallback, PullToRefresh.RCRefreshOrLoadCompletedListener, PullToRefresh.RCRefreshOrLoadErrorListener, PullToRefresh.RCRefreshOrLoadListener {

    private static final String TAG = "[RC]CallLogsFragment";
    /**
     * Preferences file read by loadMode and written by saveMode, holding only the KEY_MODE entry.
     */
    public static final String MY_PREFERENCE_NAME = "com.ixlevan.android.call_logs";
    private ProgressDialog progressDialog;
    private static final String KEY_MODE = "mode";

    private static final String ACTION_VIEW_FROM_ACTIVITY_LOG = "event_detail_from_activity_log";

    /**
     * Request code matched in onActivityResult2; a result for it carries the chosen filter type.
     */
    private static final int REQUEST_FILTER = 0;

    /**
     * Item ids for the long-press context menu: onCreateContextMenu adds them with group 0 and
     * order 0, and onContextItemSelected switches on them.
     */
    private static final int MENU_VIEW = 1;
    private static final int MENU_CALL = 2;
    private static final int MENU_TO_CONTACT_NEW = 3;
    private static final int MENU_TO_CONTACT_EXISTING = 4;
    private static final int MENU_ADD_FAVORITE = 5;
    private static final int MENU_REMOVE_FAVORITE = 6;
    private static final int MENU_SEND_MESSAGE = 7;
    private static final int MENU_SEND_FAX = 8;

    private View mRootView;
    private LayoutInflater mInflater;

    private CallLogAdapter mAdapter;
    private CallLogQueryHandler mQueryHandler;

    private CallLogIcons mCallIconLoader;

    private InputMethodManager mInputMethodManager;

    private ContactChangedReceiver mContactReceiver;
    private SearchTabReceiver mTabReceiver;
    private CallLogActionReceiver mCallLogReceiver;

    private LinearLayout mHeaderView;
    private TextView mEmptyView;
    private PullToRefresh mRefreshView;
    private RelativeLayout mRefreshContainer;
    private LinearLayout mRefreshControlHeader;
    private LinearLayout mPullUpLayout;
    private View mFillSpaceView;
    private SearchBarView mSearchBar;
    private ProgressBar mLoadingProgress;
    /**
     * True from onDownRefresh until a refresh-completed callback; while set, setViewState keeps
     * the empty text hidden so it does not flash under the refresh header.
     */
    private boolean mRefreshing;
    /**
     * Set by the down and up error callbacks; the header and footer tap handlers act only while it
     * is set, then clear it.
     */
    private boolean mRefreshFailed = false;

    /**
     * Lets the first bound row hide the listview_loading spinner found from the root view, once
     * per fragment view.
     */
    private boolean mFirstBind = true;

    /**
     * Static, so every instance and the static getMode() see the same value; persisted under
     * KEY_MODE so the chosen filter survives restarts.
     */
    private static int sMode = 0; // 0: all calls, 1: missed calls

    private RCTitleBarWithDropDownFilter mDropDownTitleBar;
    /**
     * When true, the next CallLogResumeTask re-queries even if the filter type is unchanged; set
     * on view creation, on a handled result and on a new intent.
     */
    private boolean mNeedsReload;
    /**
     * -1 means not read yet; getFilterType fills it lazily from the provider's default call log
     * type.
     */
    private int mFilterType = -1;

    private RingOutAgent mRingOutAgent;

    /**
     * Cleared in onDestroy so LoadingHandler drops any message that arrives after the fragment is
     * gone.
     */
    private boolean mAlive = true;

    /**
     * Message codes for LoadingHandler: the positive ones end loading, the negative ones request
     * the spinner, a first full fetch, or a sync result.
     */
    private final static int MSG_LOADING_SUCCESS = 1000;
    private final static int MSG_RELOAD_DATA = 2000;
    private final static int MSG_LOADING_PROGRESS = -1000;
    private final static int MSG_FIRST_TIME_LOADING = -2000;
    private final static int MSG_LOADING_SYNC_SUCCESS = -3000;
    private LoadingHandler mLoadingHandler = new LoadingHandler();
    /**
     * Starts true, so the first empty result without search text shows the spinner. It is cleared by a sync or
     * list broadcast, by stored status 2 or 3, or by a missing network in the resume task.
     */
    private boolean mLoadingInProgress = true;

    /**
     * A single worker thread, so clear requests run one after another in the order they were
     * confirmed; shut down in onDestroy.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs provider queries away from the UI and delivers each result to onQueryComplete. It is
     * built from the application context's content resolver, so the query does not hold the
     * activity's resolver.
     */
    private final class CallLogQueryHandler extends AsyncQueryHandler {

        public CallLogQueryHandler() {
            super(activity.getApplicationContext().getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (SharedState.debugEnabled) {
                Logger3.info(TAG, "onQueryComplete(token = " + token + ")");
            }
            Logger3.info(TAG, "mActivity:" + activity + "==onQueryComplete isMoving: " + isRemoving() + "==isDetach:" + isDetached() + "==isHidden:" + isHidden() + "==isVisible:" + isVisible());

            // A null cursor means no result to show; only the title-bar buttons are refreshed, and
            // the adapter keeps its old cursor.
            if (cursor == null) {
                Logger3.info(TAG, "onQueryComplete(): cursor==null; return");
                // update title bar icon
                updateTitleBarButtons();
                return;
            } else {
                // update title bar icon
                if (cursor.getCount() > 0) {
                    // A non-empty result enables the full button set: tier service type 4 counts
                    // as admin, and the company-log permission decides the second button.
                    updateRightButtons(4 == UserInfoUtils.getTierServiceType(activity), isCallAllowed(), PermissionControl.getInstance().isReadCompanyCallLogEnabled(activity));
                } else {
                    updateTitleBarButtons();
                }
            }

            // The adapter will not take ownership of this cursor, so it is closed here to avoid
            // leaking it when the activity is going away.
            if (activity == null || activity.isFinishing()) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return;
            }
            if (mAdapter != null) {
                // changeCursor closes the previous cursor and rebinds the list, so the new rows
                // replace the old ones in one step.
                mAdapter.changeCursor(cursor);
                // A spoken result count is only useful while the user is searching, so plain
                // reloads are not announced.
                if (!mSearchBar.isEmpty()) {
                    announceSearchResult(cursor.getCount());
                }
            }

            Logger3.info(TAG, "finsihed, the call log amount is : " + ((mAdapter == null) ? 0 : mAdapter.getCursor().getCount()));
            try {
                // After the swap the adapter cursor is the new one; a closed cursor here means it
                // was closed elsewhere, and reading its count would fail.
                if (mAdapter == null || mAdapter.getCursor().isClosed()) {
                    return;
                }

                // An empty result with no search text shows the empty state only once loading is over.
                // The stored status is read for key 140 in all mode and 150 in missed mode, and a
                // value of 2 or 3 ends loading. While mLoadingInProgress stays true, the spinner
                // is posted instead.
                if (mSearchBar.isEmpty() && mAdapter.getCursor().getCount() <= 0) {
                    int r = StatusResolver.getInstance().getStoredStatus(activity.getApplicationContext(),
                            (sMode == 0) ? 140 : 150);
                    if (r == 2 || r == 3) {
                        mLoadingInProgress = false;
                    }

                    // For example, in missed mode with a stored status of 3 the flag drops to
                    // false and the empty text appears; with status 1 and no sync broadcast yet
                    // the spinner message is posted, and LoadingHandler shows the spinner only if
                    // the flag is still true when it runs.
                    if (mLoadingInProgress == false)
                        setViewState(ViewState.EMPTY);
                    else
                        mLoadingHandler.sendEmptyMessage(MSG_LOADING_PROGRESS);
                } else {
                    // HAS_ITEMS is also chosen when search text gives zero rows; setViewState then
                    // shows the no-results text instead of the empty-log text.
                    setViewState(ViewState.HAS_ITEMS);
                }
            } catch (Throwable t) {
                Logger3.error(TAG, "onQueryComplete process error: " + t.getMessage());
            }
        }
    }

    /**
     * Binds call log rows to R.layout.call_log_list_item. It starts with no cursor and with
     * auto-requery on, so provider changes reach onContentChanged.
     */
    private final class CallLogAdapter extends ResourceCursorAdapter {
        public CallLogAdapter() {
            super(CallLogsFragment.this.activity, R.layout.call_log_list_item, null, true);
        }

        /**
         * Instead of a synchronous requery, a provider change starts a fresh async query through
         * queryCallLogs, whose result arrives in onQueryComplete.
         */
        @Override
        protected void onContentChanged() {
            queryCallLogs();
        }

        /**
         * Always reporting non-empty keeps the list view from switching to its own empty handling;
         * the fragment shows empty and loading states itself through setViewState.
         */
        @Override
        public boolean isEmpty() {
            return false;
        }

        /**
         * Called by the adapter's filter on a worker thread with the search text. A non-empty text
         * gives a name-prefix clause with the text as its only argument.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            String filterStr = buildSearchSelection(constraint);

            String[] selectArgs = null;

            if (filterStr != null) {
                selectArgs = new String[]{
                        constraint.toString()
                };
            }

            return queryWithFilter(filterStr, selectArgs);
        }

        /**
         * Cancels any pending query with token 53 and starts a new one for the current mode,
         * folder 0 for all and 1 for missed, with the filter type written into the SQL. Example:
         * sMode 1, filter type 0 and text "An" give "RCM_FOLDER=1 AND RCM_LOG_TYPE = 0 AND
         * RCM_DISPLAY_NAME LIKE ? || '%'" with args ["An"], which matches names starting with
         * "An", newest first.
         */
        private Cursor queryWithFilter(String selection, String[] selectionArgs) {
            mQueryHandler.cancelOperation(53);

            Uri uri = UriHelper.buildProviderUriForMailbox("call_log", UserSettings.getInstance().getCurrentMailboxId());

            switch (sMode) {
                case 0:
                    if (selection != null && !TextUtils.isEmpty(selection)) {
                        selection = "RCM_FOLDER=0 AND RCM_LOG_TYPE = " + getFilterType() + " AND " + selection;
                    } else {
                        selection = "RCM_FOLDER=0 AND RCM_LOG_TYPE = " + getFilterType();
                    }
                    mQueryHandler.startQuery(53, null, uri, CallLogParser.COLUMN_NAMES,
                            selection, selectionArgs, "REST_CSYNC_START DESC");
                    break;

                case 1:
                    if (selection != null && !TextUtils.isEmpty(selection)) {
                        selection = "RCM_FOLDER=1 AND RCM_LOG_TYPE = " + getFilterType() + " AND " + selection;
                    } else {
                        selection = "RCM_FOLDER=1 AND RCM_LOG_TYPE = " + getFilterType();
                    }
                    mQueryHandler.startQuery(53, null, uri, CallLogParser.COLUMN_NAMES,
                            selection, selectionArgs, "REST_CSYNC_START DESC");
                    break;
                default:
                    break;
            }

            Cursor cursor = (Cursor) mQueryHandler.obtainMessage().obj;

            return cursor;
        }

        /**
         * Returns null for null or empty text, so queryWithFilter adds no search clause and passes
         * no arguments. The '%' is joined in SQL, so the argument is bound exactly as typed.
         */
        private String buildSearchSelection(CharSequence constraint) {
            if (constraint == null || TextUtils.isEmpty(constraint)) {
                return null;
            }

            String filterStr = "RCM_DISPLAY_NAME LIKE ? || '%'";

            return filterStr;
        }

        /**
         * Builds the holder once per recycled row view and stores it as the tag, so bindView and
         * the click handlers reach child views without repeated lookups.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = super.newView(context, cursor, parent);
            final ViewHolder holder = new ViewHolder();
            holder.label = (TextView) view.findViewById(R.id.call_log_list_item_label);
            holder.whenText = (TextView) view.findViewById(R.id.call_log_list_item_when);
            holder.whenTwoText = (TextView) view.findViewById(R.id.call_log_list_item_when_two);
            holder.icon = (ImageView) view.findViewById(R.id.call_log_list_item_icon);
            holder.locationAndTime = (TextView) view.findViewById(R.id.call_log_list_item_locationAndTime);
            holder.detailIcon = (ImageView) view.findViewById(R.id.call_log_detail_item_icon);
            view.setTag(holder);
            return view;
        }

        /**
         * With TalkBack on, only rows whose parsed entry is an RC number are enabled, so
         * non-callable rows are skipped by accessibility focus. This moves the adapter's shared
         * cursor to the asked position.
         */
        @Override
        public boolean isEnabled(int position) {
            if (DeviceUtils.isTalkBackEnabled() && mCursor != null && mCursor.moveToPosition(position)) {
                CallLogParser.CallLogEntry callLog = CallLogParser.parseCallLog(activity, mCursor);
                return callLog.isRcNumber;
            } else {
                return super.isEnabled(position);
            }
        }

        /**
         * Parses the cursor row into an entry and fills the holder. A failure on one row is
         * logged, not thrown, so one bad record cannot break the whole list.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            try {
                final ViewHolder holder = (ViewHolder) view.getTag();

                final CallLogParser.CallLogEntry entry = CallLogParser.parseCallLog(activity, cursor);
                final boolean b = entry.isRcNumber;

                // When the holder already shows an entry equal on the fields needsRefresh
                // compares, the row is left as it is, which saves work on repeated
                // notifyDataSetChanged calls.
                if (!holder.needsRefresh(entry)) {
                    Logger3.info(TAG, "bindView(): needRefreshView = false");
                    return; // use previous loaded content
                }

                // Failed or missed results, judged from result code and direction, get the missed
                // colour; all others get the accepted colour.
                if (CallLogIcons.isFailureCode(entry.result, entry.direction)) {
                    holder.label.setTextColor(activity.getResources().getColor(R.color.call_log_label_missed));
                } else {
                    holder.label.setTextColor(activity.getResources().getColor(R.color.call_log_label_accept));
                }

                holder.callLog = entry;

                // The label is placed left of the single time field, and the second time field is
                // hidden, so every row uses the one-line time layout.
                RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) holder.label.getLayoutParams();
                labelParams.addRule(RelativeLayout.LEFT_OF, R.id.call_log_list_item_when);
                holder.whenTwoText.setVisibility(View.GONE);
                holder.whenText.setText(TimeFormatUtils.formatRelativeTime(entry.startTime));
                holder.whenText.setVisibility(View.VISIBLE);
                holder.label.setLayoutParams(labelParams);

                holder.label.setText(entry.displayName);
                setCallItemIcon(holder, entry.direction,
                        entry.action, entry.result, holder.callLog.isIntercom);
                // The duration starts from CallLogIcons' format of duration and is replaced by a
                // seconds-based format for REST entries, then wrapped in parentheses.
                String duration = " (" + CallLogIcons.formatDuration(entry.duration) + ")";
                if (entry.isRestApi) {
                    duration = " (" + TimeFormatUtils.formatDuration(entry.durationSeconds) + ")";
                }

                String locationOrPhone;

                // Favourite entries show their secondary name and others their location; intercom
                // rows always show "Intercom ". Example: an intercom call of 65 seconds shows
                // "Intercom " plus " (" plus the formatted 65 seconds plus ")".
                if (entry.isFavorite) {
                    locationOrPhone = entry.secondaryName;
                } else {
                    locationOrPhone = entry.location;
                }
                if (holder.callLog.isIntercom)
                    locationOrPhone = "Intercom ";

                holder.locationAndTime.setText(locationOrPhone + duration);
                // Screen readers get the same text with a comma and a spoken form of the duration
                // instead of the parenthesised one.
                holder.locationAndTime.setContentDescription(locationOrPhone + ", " + PhoneNumberUtils2.toAccessibleDuration(TimeFormatUtils.formatDuration(entry.durationSeconds)));

                // Only the first bind after view creation hides the spinner, since the flag is
                // cleared right after.
                if (mFirstBind) {
                    mRootView.findViewById(R.id.listview_loading).setVisibility(View.GONE);
                    mFirstBind = false;
                }

                // INVISIBLE rather than GONE keeps the row's space, so rows with and without the
                // detail icon line up; the text beside it copies the icon's visibility.
                if (!entry.isRcNumber) {
                    holder.detailIcon.setVisibility(View.INVISIBLE);
                } else {
                    holder.detailIcon.setVisibility(View.VISIBLE);
                }
                view.findViewById(R.id.call_log_detail_item_text).setVisibility(holder.detailIcon.getVisibility());

                holder.detailIcon.setContentDescription(getString(R.string.accessibility_message_more_info));

                // The click handler reads holder.callLog when tapped and uses b from this bind for
                // the known-contact flag, so a recycled row opens the entry it shows now.
                com.appdynamics.eumagent.runtime.g.a(holder.detailIcon, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlurryEvents.logEventWithDefaults("View Contact Details in Call Log");
                        openCallDetail(holder.callLog, b, true);
                    }
                });
                // Tapping the text next to the icon runs the icon's own click, so both open the
                // same detail screen.
                view.findViewById(R.id.call_log_detail_item_text).setOnClickListener(v -> holder.detailIcon.performClick());
            } catch (Throwable t) {
                ReleaseLogger.error(TAG, "bindView() error: " + t);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        /**
         * Intercom rows get the intercom icon for their direction, others the icon for direction,
         * action and result. The returned state is kept in the holder for the next bind of that
         * view.
         */
        private void setCallItemIcon(ViewHolder holder, int direction, int action, int resultCode, boolean isInterCom) {
            try {
                if (!isInterCom) {
                    holder.iconState = mCallIconLoader.bindCallIcon(direction, action, resultCode, holder.icon, holder.iconState);
                } else {
                    holder.iconState = mCallIconLoader.bindIntercomIcon(holder.icon, holder.iconState, direction);
                }
            } catch (Throwable t) {
                ReleaseLogger.error(TAG, "setCallItemIcon() error: " + t.getMessage());
            }
        }
    }

    /**
     * Cached child views of one row, plus the entry it last showed and its icon state; it lives as
     * the row view's tag.
     */
    static final class ViewHolder {
        public TextView label;
        public TextView whenText;
        public TextView whenTwoText;
        public ImageView icon;
        public CallLogParser.CallLogEntry callLog;
        public TextView locationAndTime;
        public ImageView detailIcon;

        public int iconState = 0;

        /**
         * True when there is no previous entry or any of six fields differ. Example: same rowId
         * but a new displayName returns true. A change in duration or location alone returns false
         * and leaves the row unchanged.
         */
        private boolean needsRefresh(CallLogParser.CallLogEntry newCallLog) {

            if (callLog == null || newCallLog == null) return true;

            return (callLog.isRcNumber != newCallLog.isRcNumber ||
                    callLog.result != newCallLog.result ||
                    callLog.direction != newCallLog.direction ||
                    callLog.startTime != newCallLog.startTime ||
                    !TextUtils.equals(callLog.displayName, newCallLog.displayName) ||
                    callLog.rowId != newCallLog.rowId);
        }
    }

    /**
     * The three layouts setViewState can apply to the list area.
     */
    private enum ViewState {
        EMPTY,
        HAS_ITEMS,
        LOADING
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflater is taken from the host activity; onCreateView sets it again, since views
        // can be rebuilt without a new onCreate.
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = LayoutInflater.from(activity);

        // The pull-to-refresh view is added as the last child of the fragment's root, and filter
        // type 1 puts it in admin call log mode before any data loads.
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.call_log_fragment, null);
        this.mRefreshView = (PullToRefresh) inflater.inflate(R.layout.pull_to_refresh, null, true);

        if (getFilterType() == 1)
            mRefreshView.setAdminCallLogMode();
        else
            mRefreshView.setCallLogMode();

        rootView.addView(mRefreshView);

        return rootView;
    }

    @Override
    public void onViewCreated(View root, Bundle bundle) {
        super.onViewCreated(root, bundle);

        // Reports event 1 to the call log poll policy before anything is shown.
        CallLogPollPolicy.getInstance(activity).handleEvent(activity, 1);

        boolean isResumeFromCallDlg = false;
        // When the host was opened with a caller-id extra, the fragment starts in all-calls mode
        // and ignores the stored mode.
        if (activity.getIntent() != null &&
                activity.getIntent().hasExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID")) {
            isResumeFromCallDlg = true;
        }

        if (!isResumeFromCallDlg) {
            loadMode();
        } else {
            sMode = 0;
        }

        mRootView = root;
        // The main title bar is kept here; setupFilterDropdown later uses the same object as a
        // drop-down title bar.
        this.titleBar = (RCMainTitleBar) root.findViewById(R.id.call_log_top_tilte);

        titleBar.setButtonsClickCallback(this);
        titleBar.setCurrentScreenName("Call Log");
        updateMoreIndicator();

        mRefreshing = false;
        mCallIconLoader = new CallLogIcons(activity);
        mQueryHandler = new CallLogQueryHandler();
        // The query handler and adapter must exist before the search bar is wired, because its
        // handler calls the adapter's filter.
        mAdapter = new CallLogAdapter();

        inflateHeader(mInflater);

        mRefreshControlHeader = (LinearLayout) mHeaderView.findViewById(R.id.refresh_control_header);

        // A tap on the refresh header only acts after a failed pull-down, when it hides the error
        // and clears the flag.
        com.appdynamics.eumagent.runtime.g.a(mRefreshControlHeader, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRefreshFailed) {
                    mRefreshControlHeader.setVisibility(View.GONE);
                    mRefreshFailed = false;
                }
            }
        });

        mRefreshControlHeader.setVisibility(View.GONE);

        mSearchBar = (SearchBarView) mHeaderView.findViewById(R.id.messagesSearchBar);
        // Every change of search text runs the adapter's filter, which reaches
        // runQueryOnBackgroundThread and then onQueryComplete.
        mSearchBar.setSearchHandler(new SearchBarView.SearchHandler() {

            @Override
            public void onSearchTextChanged(String text) {
                mAdapter.getFilter().filter(text);
                mAdapter.notifyDataSetChanged();
            }
        });

        // The footer holds a spacer and the pull-up loading row. It starts hidden with its spinner
        // already running, and onUpLoad sizes and shows it.
        LinearLayout footerWrapper = (LinearLayout) mInflater.inflate(R.layout.pull_up_refresh, null);
        mFillSpaceView = footerWrapper.findViewById(R.id.fill_white_space);
        mPullUpLayout = (LinearLayout) footerWrapper.findViewById(R.id.pull_up_refresh_layout);
        // Tapping a failed pull-up footer hides it, shows the empty text and marks the pull-up as
        // finished.
        com.appdynamics.eumagent.runtime.g.a(mPullUpLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRefreshFailed) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mPullUpLayout.setVisibility(View.GONE);
                    mRefreshFailed = false;
                    mRefreshView.setUpRefreshed();
                }
            }
        });
        mPullUpLayout.setVisibility(View.GONE);
        mPullUpLayout.findViewById(R.id.refresh_control_up_image).setVisibility(View.VISIBLE);
        LoadingIconAnimator.startSpinner((ImageView) mPullUpLayout.findViewById(R.id.refresh_control_up_image), activity);
        ((TextView) mPullUpLayout.findViewById(R.id.refresh_control_up_header_text)).setText(R.string.refresh_control_header_loading);

        // Header and footer are added before the adapter is set, which older list views require.
        // The header takes position 0, so the context menu handlers ignore positions below 1.
        mRefreshView.getListView().addHeaderView(mHeaderView);
        mRefreshView.getListView().addFooterView(footerWrapper);

        // Empty text and loading spinner live in the pull view's empty indicator, not in the list,
        // so they can show while the list is hidden.
        mRefreshContainer = mRefreshView.getEmptyIndicator();

        mEmptyView = (TextView) mRefreshContainer.findViewById(R.id.no_messages_indicator);
        mEmptyView.setVisibility(View.GONE);
        mLoadingProgress = (ProgressBar) mRefreshContainer.findViewById(R.id.listview_loading);

        mRefreshView.setAdapter(mAdapter);
        mRefreshView.setOnRefreshListener(this);
        mRefreshView.setOnRefreshErrorListener(this);
        mRefreshView.setOnRefreshCompletedListener(this);

        // Forces the first CallLogResumeTask to run a query even if the filter type has not
        // changed.
        mNeedsReload = true;

        registerForContextMenu(getListView());
        mRingOutAgent = new RingOutAgent(activity);
        registerReceivers();

        mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Only RC-number rows react. Intercom rows show an info dialog; special accounts dial the
        // number, with the *84* prefix when the entry is blocked; non-user account types get a
        // no-permission dialog; other accounts do nothing.
        mRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ReleaseLogger.error(TAG, "onListItemClick");
                    final ViewHolder holder = (ViewHolder) view.getTag();

                    mRingOutAgent.setCallFrom("Tap Contact Number in Call Log");

                    if (holder.callLog.isRcNumber) {
                        boolean isIntercom = holder.callLog.isIntercom;

                        if (isIntercom) {
                            AppAlertDialog.createKeyBlockingBuilder(activity).setIcon(R.drawable.symbol_exclamation)
                                    .setTitle(R.string.intercom_dialog_title).setMessage(R.string.intercom_dialog_text)
                                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            if (UserInfoUtils.isSpecialAccount(activity)) {
                                if (holder.callLog.isBlocked) {
                                    mRingOutAgent.call("*84*" + holder.callLog.phoneNumber,
                                            holder.label.getText().toString());
                                } else {
                                    mRingOutAgent.call(holder.callLog.phoneNumber, holder.label.getText().toString());
                                }
                            } else if (UserInfoUtils.isNonUserAccountType(activity)) {
                                new AlertDialog.Builder(activity, R.style.RCAccessibilitySupportDialog)
                                        .setIcon(R.drawable.symbol_exclamation)
                                        .setTitle(getString(R.string.text_message_conference_dialog_no_permission_title))
                                        .setMessage(getString(R.string.text_message_conference_dialog_no_permission))
                                        .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                            }
                        }
                    }
                } catch (Throwable t) {
                    ReleaseLogger.errorWithException(TAG, "onListItemClick failed: ", t);
                }
            }
        });
        // Returning true for intercom rows consumes the long press, so no context menu opens for
        // them.
        mRefreshView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final ViewHolder holder = (ViewHolder) view.getTag();
                if (holder != null && holder.callLog != null && holder.callLog.isIntercom)
                    return true;

                return false;
            }
        });

        // The keyboard is hidden on any touch-down in the list, and returning false lets the list
        // keep scrolling.
        mRefreshView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ReleaseLogger.error(TAG, "onTouch");
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                return false;
            }
        });


        ListAccessibility.attachAccessibility(mRefreshView.getListView());
    }

    /**
     * A filter result changes the list only when it carries a new type; a missing extra counts as
     * 0. The view goes to LOADING until the new query completes.
     */
    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        super.onActivityResult2(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_FILTER:
                if (data != null) {
                    int type = data.getIntExtra("set filter result", 0);
                    if (mFilterType != type) {
                        mFilterType = type;
                        setViewState(ViewState.LOADING);
                        queryCallLogs();
                    }
                }
                break;

            default:
                break;
        }
    }

    private void inflateHeader(LayoutInflater inflater) {
        mHeaderView = (LinearLayout) inflater.inflate(R.layout.search_bar_and_header_view, null);
    }

    /**
     * The clear button is offered only in this case, filter type 0 with all-calls mode, see
     * updateRightButtons.
     */
    private boolean isAllMode() {
        return mFilterType == 0 && sMode == 0;
    }

    /**
     * After a handled result, the drop-down closes and the next resume task reloads with the mode
     * read back from preferences.
     */
    @Override
    public void onResultHandled(boolean resultReceived, Intent data) {
        if (resultReceived) {
            if (mDropDownTitleBar != null)
                mDropDownTitleBar.dismissDropDown();

            mNeedsReload = true;
            loadMode();
        }
    }

    /**
     * Hiding and showing a fragment does not run its resume callbacks, so showing calls onResume
     * directly. Hiding saves the mode only when the drop-down exists, and clears the unread badge.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {

            onResume();
        } else {
            hideKeyboard();
            if (mDropDownTitleBar != null) {
                mDropDownTitleBar.dismissDropDown();
                saveMode();
            }
            updateBadge();
        }
    }

    /**
     * While hidden or during logout only the stored mode is reloaded; otherwise the background
     * resume task refreshes permissions and may re-query.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isHidden() || GeneralSettings.getInstance().isLogoutStart()) {
            loadMode();
        } else {
            updateMoreIndicator();
            // Pan mode keeps the list from being resized when the keyboard opens for the search
            // bar.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            new CallLogResumeTask().execute();
        }
    }

    /**
     * A missing preference gives mode 0, all calls.
     */
    private void loadMode() {
        sMode = activity.getSharedPreferences(MY_PREFERENCE_NAME, Context.MODE_PRIVATE).getInt(KEY_MODE, 0);
    }

    /**
     * The plain right button is always hidden. The second image shows when the company-log read
     * permission is set and the user is not admin. The delete image shows only in all mode with
     * calling allowed. Example: not admin, calling allowed, permission set, filter 0 and mode 0
     * give both images.
     */
    private void updateRightButtons(boolean isAdmin, boolean callAllowed, boolean isReadCallCallLogAllowed) {
        if (titleBar != null) {
            titleBar.setRightVisibility(View.GONE);
            if (isAllMode() && callAllowed) {
                if (isReadCallCallLogAllowed && !isAdmin) {
                    titleBar.setRightSecondImageResVisiblility(View.VISIBLE);
                } else {
                    titleBar.setRightSecondImageResVisiblility(View.GONE);
                }
                titleBar.setRightFirstImageRes(R.drawable.ic_action_delete);
                titleBar.setRightFirstImageDesc(getString(R.string.clear_call_log_title));
                titleBar.setRightFirstImageResVisiblility(View.VISIBLE);
            } else {
                if (isReadCallCallLogAllowed && !isAdmin) {
                    titleBar.setRightSecondImageResVisiblility(View.VISIBLE);
                } else {
                    titleBar.setRightSecondImageResVisiblility(View.GONE);
                }
                titleBar.setRightFirstImageResVisiblility(View.GONE);
            }
        }
    }

    /**
     * Calling counts as allowed unless the account needs a reset, in which case the edit-call-log
     * permission decides.
     */
    private boolean isCallAllowed() {
        boolean callAllowed = true;
        if (AccountResetter.isResetRequired(activity)) {
            callAllowed = PermissionControl.getInstance().isEditCallLogEnabled(activity);
        }
        return callAllowed;
    }

    /**
     * Button set for an empty or missing result: no delete image, the second image only with
     * permission for non-admins, and the unread badge is cleared as well.
     */
    private void updateTitleBarButtons() {
        if (titleBar != null) {
            int tierServiceType = UserInfoUtils.getTierServiceType(activity);
            boolean isAdmin = 4 == tierServiceType;
            if (PermissionControl.getInstance().isReadCompanyCallLogEnabled(activity) && !isAdmin) {
                titleBar.setRightSecondImageResVisiblility(View.VISIBLE);
            } else {
                titleBar.setRightSecondImageResVisiblility(View.GONE);
            }
            titleBar.setRightFirstImageResVisiblility(View.GONE);
            updateBadge();
        }
    }

    /**
     * Writes the current mode back to preferences right after a restore.
     */
    @Override
    public void onRestoreState(Bundle savedState) {
        super.onRestoreState(savedState);
        saveMode();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger3.error(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    /**
     * Nothing is written while a logout is in progress, so a logout does not leave the mode
     * behind.
     */
    private void saveMode() {
        Logger3.verbose(TAG, "saveState calllog (): mMode:" + sMode);
        if (!GeneralSettings.getInstance().isLogoutStart()) {
            SharedPreferences.Editor editor = activity.getSharedPreferences(MY_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
            editor.putInt(KEY_MODE, sMode);
            editor.apply();
        }
    }

    /**
     * Null until onCreateView has built the pull view, so callers before that must check for null.
     */
    private ListView getListView() {
        return mRefreshView != null ? mRefreshView.getListView() : null;
    }

    /**
     * Both branches end in queryCallLogs: an empty list text filter calls it directly, and
     * otherwise onContentChanged calls it.
     */
    @Override
    public void refresh2() {
        super.refresh2();

        if (TextUtils.isEmpty(getListView().getTextFilter())) {
            queryCallLogs();
        } else {
            ((CallLogAdapter) mRefreshView.getListAdapter()).onContentChanged();
        }
    }

    /**
     * Clears the badge only if the fragment was on screen, and always saves the mode.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isVisible()) {
            updateBadge();
        }
        saveMode();
    }

    /**
     * Zeros the stored unread count and the provider badge, then removes the missed-call
     * notifications.
     */
    private void updateBadge() {
        clearUnreadCount();
        MissedCallNotifier.getInstance().clearNotifications(activity);
    }

    /**
     * The settings and provider writes run on a background thread; the broadcast afterwards lets
     * other components redraw the call log badge.
     */
    @SuppressLint("StaticFieldLeak")
    private void clearUnreadCount() {
        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                UserSettings userSettings = UserSettings.getInstance();
                userSettings.setUnreadCallLog(0);
                RcmProviderHelper.setCallLogBadge(IxleVanApp.getAppContext(), 0);
                activity.sendBroadcast(new Intent("com.ixlevan.android.intent.action.ACTION_UPDATE_CALL_LOG_BADGE"));
                return null;
            }
        }.execute();
    }

    @Override
    public void onStop() {
        hideKeyboard();
        super.onStop();
    }

    /**
     * Focus is cleared first, so the search bar does not reopen the keyboard, then the window's
     * keyboard is hidden if some view has focus.
     */
    private void hideKeyboard() {
        if (mSearchBar != null) mSearchBar.clearFocus();

        if (mInputMethodManager != null && activity.getCurrentFocus() != null)
            mInputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * mAlive is cleared before cleanup, so late handler messages do nothing. The executor stops
     * taking new work, the receivers go before the handlers are emptied, and the adapter's cursor
     * is closed last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDropDownTitleBar != null)
            mDropDownTitleBar.dismissDropDown();
        mAlive = false;
        mExecutor.shutdown();
        unregisterReceivers();

        if (mRefreshView != null)
            mRefreshView.unregisterUpdateReceiver();

        if (mLoadingHandler != null) {
            try {
                mLoadingHandler.cancelMessages();
            } catch (Throwable t) {
                ReleaseLogger.error(TAG, "onDestroy() error: " + t.getMessage());
            }
            mLoadingHandler = null;
        }

        // Drops any clear result still queued, so no toast or dialog dismiss runs after destroy.
        if (mClearHandler != null) {
            try {
                mClearHandler.removeCallbacksAndMessages(null);
            } catch (Throwable t) {
                ReleaseLogger.error(TAG, "onDestroy() error: " + t.getMessage());
            }
            mLoadingHandler = null;
        }

        try {
            Cursor cursor = mAdapter.getCursor();

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Throwable t) {
            ReleaseLogger.error(TAG, "onDestroy1() error: " + t.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The search key with no repeat jumps to the top and focuses the search bar. Back with an
     * action other than UP goes to the parent only if the search bar's handleBack(true) returns
     * false; back UP goes on only if handleBack(false) returns false; every other key goes to the
     * parent.
     */
    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        boolean handled = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH
                && event.getRepeatCount() == 0) {
            getListView().setSelection(0);
            mSearchBar.setFocusable();
        } else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP) ? !mSearchBar
                .handleBack(true) : event.getKeyCode() != KeyEvent.KEYCODE_BACK
                || event.getAction() != KeyEvent.ACTION_UP
                || !mSearchBar.handleBack(false)) {
            handled = super.handleKeyEvent(event);
        }

        return handled;
    }

    /**
     * The call log receiver takes seven actions: the loading result plus six completion actions
     * from list, expand, delete, company list, sync and filtered delete. All three receivers must
     * be unregistered in onDestroy.
     */
    private void registerReceivers() {
        mContactReceiver = new ContactChangedReceiver();
        activity.registerReceiver(mContactReceiver, new IntentFilter("com.ixlevan.android.intent.action.ui_contact_changed"));
        mTabReceiver = new SearchTabReceiver();
        IntentFilter filter = new IntentFilter("com.ixlevan.android.messages.Messages.searchBar");
        activity.registerReceiver(mTabReceiver, filter);
        mCallLogReceiver = new CallLogActionReceiver();
        IntentFilter calllogFilter = new IntentFilter("CALLLOGS_LOADING_RESULT");
        calllogFilter.addAction("com.ixlevan.android.intent.action.ACTION_GET_CALL_LOG_LIST_DONE");
        calllogFilter.addAction("com.ixlevan.android.intent.action.ACTION_EXPAND_CALL_LOG_LIST_DONE");
        calllogFilter.addAction("com.ixlevan.android.intent.action.ACTION_DELETE_CALL_LOG_DONE");
        calllogFilter.addAction("com.ixlevan.android.intent.action.ACTION_GET_ALL_COMPANY_CALL_LOG_LIST_DONE");
        calllogFilter.addAction("com.ixlevan.android.intent.action.ACTION_SYNC_CALL_LOG_LIST_DONE");
        calllogFilter.addAction("com.ixlevan.android.intent.action.ACTION_DELETE_CALL_LOG_FILTER_DONE");
        activity.registerReceiver(mCallLogReceiver, calllogFilter);
    }

    /**
     * Each receiver is set to null after unregistering, so a second call does nothing.
     */
    private void unregisterReceivers() {
        if (mContactReceiver != null) {
            activity.unregisterReceiver(mContactReceiver);
            mContactReceiver = null;
        }
        if (mTabReceiver != null) {
            activity.unregisterReceiver(mTabReceiver);
            mTabReceiver = null;
        }
        if (mCallLogReceiver != null) {
            activity.unregisterReceiver(mCallLogReceiver);
            mCallLogReceiver = null;
        }
    }

    /**
     * A contact change rebinds visible rows; bindView parses each row again and redraws those
     * whose name or other compared fields changed.
     */
    private class ContactChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isVisible() && mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * When another tab is chosen and the search text is empty, the search bar is reset and loses
     * focus.
     */
    private class SearchTabReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("TAB_TAG")) {
                String tag = intent.getStringExtra("TAB_TAG");
                if (!IxleVanMain.MenuTab.Calllog.toString().equals(tag) && mSearchBar.isEmpty()) {
                    mSearchBar.reset();
                    mSearchBar.clearFocus();
                }
            }

        }
    }

    /**
     * Routes completion broadcasts. A failed expand with error code -1306 starts a first full
     * fetch through LoadingHandler; other list, expand, sync and company-list results become a
     * sync-result message; a filtered delete goes to the clear handler.
     */
    private class CallLogActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mRefreshView == null) return;
            if (isListDoneAction(intent)) {
                boolean success = intent.getBooleanExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
                Logger2.debug(TAG, "CallLogListAction result " + success);
                if (isExpandDoneAction(intent) && !success) {
                    int errCode = intent.getIntExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_API_ERROR_CODE", 0);
                    Logger2.debug(TAG, "err_code " + errCode);
                    if (errCode == -1306) {
                        if (mLoadingHandler != null) {
                            final Message msg = mLoadingHandler.obtainMessage();
                            msg.what = MSG_FIRST_TIME_LOADING;
                            msg.obj = errCode;
                            mLoadingHandler.sendMessage(msg);
                        }
                        return;
                    }
                }
                sendLoadingResult(success);
            } else if (isSyncDoneAction(intent) || isCompanyListDoneAction(intent)) {
                boolean success = intent.getBooleanExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
                Logger2.debug(TAG, "CallLogSyncAction result " + success);
                sendLoadingResult(success);
            } else if (isDeleteFilterDoneAction(intent)) {
                boolean success = intent.getBooleanExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
                final Message msg = mClearHandler.obtainMessage();
                msg.obj = success;
                mClearHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Option 0 is the detail-icon path and any other value the context-menu path; a mode other
     * than 0 or 1 gives an empty string.
     */
    private String getFlurryOption(int optionIndex) {
        String string = "";
        switch (sMode) {
            case 0:
                string = optionIndex == 0 ? "Call Log -> All -> Right Arrow Icon"
                        : "Call Log -> All -> Context Menu -> View Contact";
                break;
            case 1:
                string = optionIndex == 0 ? "Call Log -> Missed -> Right Arrow Icon"
                        : "Call Log -> Missed -> Context Menu -> View Contact";
                break;
            default:
                break;
        }
        return string;
    }

    /**
     * With search text the adapter's filter re-runs the search in the current mode. Otherwise any
     * pending token-53 query is cancelled, so an older result cannot land after a newer one, and a
     * new one starts. Example: missed mode with filter type 1 passes ["1", "0", "1"], which
     * selects folder 1, HAS_MORE_RECORD_ITEM 0 and log type 1, newest first.
     */
    private void queryCallLogs() {
        if (!mSearchBar.isEmpty()) {
            mSearchBar.setFocusable();
            // The search reruns through the adapter's filter, which queries the current mode.
            mAdapter.getFilter().filter(mSearchBar.getSearchText());
        } else {
            mQueryHandler.cancelOperation(53);

            Uri uri = UriHelper.buildProviderUriForMailbox("call_log", UserSettings.getInstanceFor(activity).getCurrentMailboxId());

            switch (sMode) {
                case 0:
                    mQueryHandler
                            .startQuery(
                                    53,
                                    null,
                                    uri,
                                    CallLogParser.COLUMN_NAMES,
                                    "RCM_FOLDER = ? AND HAS_MORE_RECORD_ITEM = ? AND RCM_LOG_TYPE =? ",
                                    new String[]{String.valueOf(0),
                                            "0",
                                            String.valueOf(getFilterType())},
                                    "REST_CSYNC_START DESC");
                    break;

                case 1:
                    mQueryHandler
                            .startQuery(
                                    53,
                                    null,
                                    uri,
                                    CallLogParser.COLUMN_NAMES,
                                    "RCM_FOLDER = ? AND HAS_MORE_RECORD_ITEM = ? AND RCM_LOG_TYPE =? ",
                                    new String[]{String.valueOf(1),
                                            "0",
                                            String.valueOf(getFilterType())},
                                    "REST_CSYNC_START DESC");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A tier-4 user is never treated as admin call log here; others are checked in the provider
     * for the current mailbox. Only the clear dialog's message depends on it.
     */
    private boolean isAdminCallLog() {
        boolean isAdminCallLog = false;
        int tierServiceType = UserInfoUtils.getTierServiceType(activity);
        boolean isAdmin = 4 == tierServiceType;
        if (!isAdmin) {
            isAdminCallLog = RcmProviderHelper.isAdmin(activity,
                    UserSettings.getInstanceFor(activity).getCurrentMailboxId());
        }
        return isAdminCallLog;
    }

    /**
     * Expand completions count as list completions too, so the receiver's first branch handles
     * both.
     */
    private boolean isListDoneAction(Intent intent) {
        String action = intent.getAction();
        return Objects.equals(action, "com.ixlevan.android.intent.action.ACTION_GET_CALL_LOG_LIST_DONE") || isExpandDoneAction(intent);
    }

    private boolean isExpandDoneAction(Intent intent) {
        return Objects.equals(intent.getAction(), "com.ixlevan.android.intent.action.ACTION_EXPAND_CALL_LOG_LIST_DONE");
    }

    private boolean isSyncDoneAction(Intent intent) {
        return Objects.equals(intent.getAction(), "com.ixlevan.android.intent.action.ACTION_SYNC_CALL_LOG_LIST_DONE");
    }

    private boolean isCompanyListDoneAction(Intent intent) {
        return Objects.equals(intent.getAction(), "com.ixlevan.android.intent.action.ACTION_GET_ALL_COMPANY_CALL_LOG_LIST_DONE");
    }

    private boolean isDeleteFilterDoneAction(Intent intent) {
        return Objects.equals(intent.getAction(), "com.ixlevan.android.intent.action.ACTION_DELETE_CALL_LOG_FILTER_DONE");
    }

    /**
     * Sends the success flag as a boxed Boolean, which the sync-result case unboxes. After
     * onDestroy the handler is null and the result is dropped.
     */
    private void sendLoadingResult(boolean success) {
        if (mLoadingHandler != null) {
            final Message msg = mLoadingHandler.obtainMessage();
            msg.what = MSG_LOADING_SYNC_SUCCESS;
            msg.obj = success;
            mLoadingHandler.sendMessage(msg);
        }
    }

    /**
     * Turns loading events into list updates on the thread the handler was created on.
     */
    private final class LoadingHandler extends Handler {
        public void cancelMessages() {
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after onDestroy are ignored, so no query or view change runs on a
            // torn-down fragment.
            if (!mAlive)
                return;

            switch (msg.what) {
                case MSG_LOADING_SUCCESS:
                    mLoadingInProgress = false;
                    break;

                case MSG_RELOAD_DATA:
                    mLoadingInProgress = false;
                    try {
                        queryCallLogs();
                        cancelMessages();
                    } catch (Throwable t) {
                        Logger3.error(TAG, "mLoadingHandler error: " + t.getMessage());
                    }
                    break;

                // The Integer payload is the expand error code. Filter type 1 asks for the admin
                // list, any other type for the normal list, for folder 1 in missed mode or 0
                // otherwise, 50 records at a time; the answer comes back as a list-done broadcast.
                case MSG_FIRST_TIME_LOADING:
                    if (msg.obj != null && msg.obj instanceof Integer) {
                        if (getFilterType() == 1) {
                            CallLogAPI.getInstance().getAdminCallLogList(activity,
                                    (sMode == 1) ? 1 : 0,
                                    50);
                        } else {
                            CallLogAPI.getInstance().getCallLogList(activity,
                                    (sMode == 1) ? 1 : 0,
                                    50);
                        }
                    }
                    break;

                // The spinner appears only if loading is still in progress when the message runs,
                // so a sync result handled first wins.
                case MSG_LOADING_PROGRESS:
                    if (mLoadingInProgress == true)
                        setViewState(ViewState.LOADING);
                    break;

                // Ends loading, re-queries, then settles the pull gesture. Pull state 2 is
                // finished with setUpRefreshed and state 4 with setDownRefreshed; on failure the
                // update-result broadcast is sent, with type 2 for filter type 1 and 1 otherwise.
                // Example: a failed pull-down at state 4 with filter 0 sends type 1. A suppressed
                // refresh is left alone.
                case MSG_LOADING_SYNC_SUCCESS:
                    mLoadingInProgress = false;

                    try {
                        queryCallLogs();
                        cancelMessages();
                    } catch (Throwable t) {
                        Logger3.error(TAG, "mLoadingHandler error: " + t.getMessage());
                    }
                    boolean isSuccess = (boolean) msg.obj;
                    int type = (getFilterType() == 1) ? 2 : 1;
                    if (mRefreshView.getPullState() == 2) {
                        if (!mRefreshView.isRefreshSuppressed()) {
                            if (!isSuccess) {
                                PullToRefresh.broadcastUpdateResult(activity, type);
                            } else {
                                mRefreshView.setUpRefreshed();
                            }
                        }
                    } else if (mRefreshView.getPullState() == 4) {
                        if (!mRefreshView.isRefreshSuppressed()) {
                            if (!isSuccess) {
                                PullToRefresh.broadcastUpdateResult(activity, type);
                            } else {
                                mRefreshView.setDownRefreshed();
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * An already chosen filter type is kept; only -1 takes the initial value. Without the
     * company-log read permission the provider default is reset to 0. The drop-down gets the
     * banner, its click handler and the All and Missed items.
     */
    private void setupFilterDropdown(int initialFilterType) {
        mFilterType = mFilterType >= 0 ? mFilterType : initialFilterType;
        if (!PermissionControl.getInstance().isReadCompanyCallLogEnabled(activity)) {
            RcmProviderHelper.setDefaultCallLogType(activity, 0);
        }

        mDropDownTitleBar = (RCTitleBarWithDropDownFilter) titleBar;
        mDropDownTitleBar.setBanner(banner);
        mDropDownTitleBar.setOnDropDownMenuClick(new DropDownMenuClickListener() {
            @Override
            public void onDropDownItemClick(int which) {
                // Item 0 is All and anything else is Missed; the selection flag is true only for
                // All, and poll policy event 3 follows either choice.
                mDropDownTitleBar.setDropDownSelection(which == 0);
                if (which == 0) {
                    selectAllFilter();
                } else {
                    selectMissedFilter();
                }
                CallLogPollPolicy.getInstance(activity).handleEvent(activity, 3);
            }
        });
        mDropDownTitleBar.setDropDownItemList(createFilterItems());
    }

    private void selectAllFilter() {
        applyFilter(0);
    }

    private void selectMissedFilter() {
        applyFilter(1);
    }

    /**
     * Resets the list to its header and turns transcript scrolling off, sets sMode, closes the
     * shown cursor so stale rows are not read, marks both pull directions finished, then shows
     * LOADING until the new query's cursor arrives.
     */
    private void applyFilter(int mode) {
        if (mRefreshView == null) return;
        mRefreshView.setStackToHeader();
        mRefreshView.setTranscriptModeDisabled();
        if (mode == 1) {
            FlurryEvents.logEventWithNamedParam("Call Log Filters",
                    "Filter", "Missed");
            sMode = 1;
        } else {
            FlurryEvents.logEventWithNamedParam("Call Log Filters",
                    "Filter", "All");
            sMode = 0;
        }

        Cursor data = mAdapter.getCursor();
        if (data != null && !data.isClosed()) {
            data.close();
        }
        mRefreshView.setUpRefreshed();
        mRefreshView.setDownRefreshed();
        setViewState(ViewState.LOADING);
        queryCallLogs();
    }

    /**
     * The order matters: index 0 must be All and index 1 Missed, matching onDropDownItemClick.
     */
    private ArrayList<DropDownItem> createFilterItems() {
        ArrayList<DropDownItem> filterItems = new ArrayList<>();
        filterItems.add(new DropDownItem(IxleVanApp.getAppContext().getResources().getString(R.string.calllog_tab_all_title), 0, 0));
        filterItems.add(new DropDownItem(IxleVanApp.getAppContext().getResources().getString(R.string.calllog_tab_missed_title), 1, 0));
        return filterItems;
    }

    /**
     * A null state fails all three comparisons and returns early. The list wraps its content when
     * empty, so the empty text below stays visible, and fills the parent when it has rows.
     */
    private void setViewState(ViewState state) {
        if (state != ViewState.LOADING && state != ViewState.HAS_ITEMS && state != ViewState.EMPTY) {
            // unknown state
            return;
        }
        LinearLayout.LayoutParams wrapContent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams matchParent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        switch (state) {
            // The search bar is hidden when the log itself is empty, and the empty text stays
            // hidden during a pull-down refresh.
            case EMPTY:
                mRefreshView.setVisibility(View.VISIBLE);
                mLoadingProgress.setVisibility(View.GONE);
                if (mRefreshing) {
                    mEmptyView.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
                mSearchBar.setVisibility(View.GONE);
                mRefreshView.getListView().setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams recentCallsListViewPrams = (LinearLayout.LayoutParams) mRefreshView.getListView().getLayoutParams();
                if (recentCallsListViewPrams == null || (wrapContent.height != recentCallsListViewPrams.height || wrapContent.width != recentCallsListViewPrams.width)) {
                    mRefreshView.getListView().setLayoutParams(wrapContent);
                }
                mEmptyView.setText(R.string.recentCalls_empty);
                mEmptyView.setContentDescription(getString(R.string.recentCalls_empty));

                break;

            // Sets the no-results text first, so a search that finds nothing shows it. Example:
            // searching "Zed" with no match arrives here with zero rows, shows the text, and
            // removes the list from accessibility.
            case HAS_ITEMS:
                mRefreshView.setVisibility(View.VISIBLE);
                mLoadingProgress.setVisibility(View.GONE);
                mSearchBar.setVisibility(View.VISIBLE);
                mEmptyView.setText(R.string.calllog_no_results_found);
                mEmptyView.setContentDescription(getString(R.string.calllog_no_results_found));

                mRefreshView.getListView().setVisibility(View.VISIBLE);

                // Layout params are replaced only when they differ, which avoids an extra layout
                // pass on every query.
                if (mAdapter.getCursor() != null && mAdapter.getCursor().getCount() == 0 && !mRefreshing) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mRefreshView.getListView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    mRefreshView.getListView().setLayoutParams(wrapContent);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    mRefreshView.getListView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    LinearLayout.LayoutParams fillLayout = (LinearLayout.LayoutParams) mRefreshView.getListView().getLayoutParams();
                    if (fillLayout == null || matchParent.height != fillLayout.height || matchParent.width != fillLayout.width) {
                        mRefreshView.getListView().setLayoutParams(matchParent);
                    }
                }
                break;

            // Hides the list and all right title-bar buttons; onQueryComplete or the resume task
            // sets the buttons again once data is back.
            case LOADING:
                mRefreshView.setVisibility(View.VISIBLE);
                mLoadingProgress.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                mRefreshView.getListView().setVisibility(View.GONE);

                if (titleBar != null) {
                    titleBar.setRightSecondImageResVisiblility(View.GONE);
                    titleBar.setRightVisibility(View.GONE);
                    titleBar.setRightFirstImageResVisiblility(View.GONE);
                }
                break;

            default:
                // unknown view state, do nothing
                break;
        }
    }

    /**
     * Opens the event detail for one entry by row id. Actions 166 and 162 are sent as the FAX
     * message type and others as ANY. The detail-icon path adds the activity-log source and a
     * highlight flag, and a missing detail activity is ignored.
     */
    private void openCallDetail(CallLogParser.CallLogEntry entry, boolean isKnownContact, boolean fromDetailIcon) {
        Intent intent = new Intent(activity, CommonEventDetailActivity.class);
        intent.putExtra("isknowncontact", isKnownContact);
        intent.putExtra("calllog_id", entry.rowId);
        intent.putExtra("istercom", entry.isIntercom);
        intent.putExtra("com.ixlevan.android.intent.extra.event_detail_from_msg_type",
                entry.action != 166 && entry.action != 162 ? MessageInfo.MessageType.ANY.ordinal()
                        : MessageInfo.MessageType.FAX.ordinal());
        if (fromDetailIcon) {
            intent.putExtra("com.ixlevan.android.intent.extra.event_detail_from", ACTION_VIEW_FROM_ACTIVITY_LOG);
            intent.putExtra("com.ixlevan.android.intent.extra.event_detail_flurry_event_name", getFlurryOption(0));
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE", true);
            intent.putExtra("com.ixlevan.android.intent.extra.EVENT_DETAIL_TYPE", 2);
        } else {
            intent.putExtra("com.ixlevan.android.intent.extra.event_detail_flurry_event_name", getFlurryOption(1));
            intent.putExtra("com.ixlevan.android.intent.extra.EVENT_DETAIL_TYPE", 2);
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE", false);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no activity to show the detail
        }
    }

    @Override
    public void handleNewIntent(Intent intent) {
        super.handleNewIntent(intent);
        // Only a real intent marks the list for reload on the next resume; a null one clears the
        // flag.
        mNeedsReload = intent != null;
    }

    @Override
    public void release() {
        super.release();
        updateMoreIndicator();
    }

    /**
     * Only works inside IxleVanMain. With no title bar it logs and stops; if
     * showInternalErrorIfNeeded returns null the more image is hidden; otherwise it shows the more
     * icon, with the new-item marker and longer description when hasMoreIndicator is true.
     */
    private void updateMoreIndicator() {
        if (activity instanceof IxleVanMain) {
            dispatchToActivity(0);

            if (titleBar == null) {
                Logger3.verbose(TAG, "Try to update more indicator, but the title bar is null");
                return;
            }

            if (((IxleVanMain) activity).showInternalErrorIfNeeded() == null) {
                titleBar.setRightImageVisibility(View.GONE);
                return;
            }

            if (activity != null && IxleVanMain.hasMoreIndicator()) {
                titleBar.setRightImageRes(R.drawable.ic_action_more_indicator);
                titleBar.setRightImageContentDesc(getString(R.string.accessibility_more) + ", " + getString(R.string.accessibility_new_item));
            } else {
                titleBar.setRightImageRes(R.drawable.ic_action_more);
                titleBar.setRightImageContentDesc(getString(R.string.accessibility_more));
            }
            titleBar.setRightImageVisibility(View.VISIBLE);
            titleBar.setRightImageId(R.id.top_menu_more_item);
        }
    }

    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();
    }

    @Override
    public void onBackClicked() {
    }

    // The first right image clears the call log (All mode, with call permission), the second
    // picks personal or company (with the company log permission): see updateRightButtons().
    @Override
    public void onRightFirstImageClick() {
        onClearClicked();
    }

    @Override
    public void onRightSecondaryButtonClick() {
        onFiltersClicked();
    }

    /**
     * Opens SetFilterActivity with the current filter type under the "Call Log tpye" key, after
     * logging the analytics event.
     */
    @Override
    public void onFiltersClicked() {
        logActionFlurry("Filters");
        Intent intent = new Intent(activity, SetFilterActivity.class);
        intent.putExtra("Call Log tpye", getFilterType());
        activity.startActivity(intent);
    }

    /**
     * Clearing needs airplane mode off and a network; otherwise an error dialog explains it and
     * nothing is deleted.
     */
    @Override
    public void onClearClicked() {
        if (!FeatureUtils.isAirplaneModeOn(activity) && FeatureUtils.isNetworkAvailable()) {
            logActionFlurry("Clear");
            createClearConfirmDialog().show();
        } else {
            createErrorDialog(R.string.clear_call_log_airplane).show();
        }
    }

    /**
     * The screen name is the drop-down's label, or "All" before the drop-down has been set up.
     */
    private void logActionFlurry(String option) {
        HashMap<String, String> params = new HashMap<String, String>();
        String screen = mDropDownTitleBar != null ? mDropDownTitleBar.getDropDownLabel() : "All";
        params.put("Option", option);
        params.put("Screen", screen);
        Logger3.verbose(TAG, "addActionButtonsFlurry calllog name=" + option + "screen=" + screen);
        FlurryEvents.logEventWithProperties("Click Extent Menu on Call Log Screen", params);
    }

    @Override
    public void onMoreClicked() {
        // Asks the host to switch to the More tab, then logs which tab the button was pressed
        // from.
        activityCallbacks.handleResult(IxleVanMain.MenuTab.More.ordinal(), null);

        FlurryEvents.logEventWithNamedParam("More Button Clicked",
                "Entry", IxleVanMain.getTabTitle(IxleVanMain.MenuTab.Calllog.ordinal()));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The message depends on isAdminCallLog. Yes checks the network again, since it may have
     * dropped while the dialog was open, shows a progress dialog that cannot be cancelled, and
     * queues the filtered delete on the executor. The progress dialog is closed when the
     * delete-filter broadcast reaches mClearHandler.
     */
    private Dialog createClearConfirmDialog() {

        boolean adminCallLog = isAdminCallLog();
        int tip = adminCallLog ? R.string.clear_admin_call_log_content : R.string.clear_call_log_content;

        AlertDialog dialog = AppAlertDialog.createKeyBlockingBuilder(activity)
                .setTitle(R.string.clear_call_log_title)
                .setMessage(tip)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (FeatureUtils.isAirplaneModeOn(activity) || !FeatureUtils.isNetworkAvailable()) {
                            createErrorDialog(R.string.clear_call_log_network_error).show();
                            return;
                        }

                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setMessage(getString(R.string.clear_call_log_wait));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        mExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the executor thread and deletes by the current filter
                                // type, then clears the unread badge.
                                CallLogAPI.getInstance().deleleCallLogByFilter(activity, getFilterType());
                                updateBadge();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        return dialog;
    }

    /**
     * Gets the delete-filter result from the receiver. On success the title bar switches to its
     * empty-list buttons and the local rows of this filter type for the current mailbox are
     * deleted; on failure a toast shows. The progress dialog closes in both cases.
     */
    private final Handler mClearHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean isSuccess = (boolean) msg.obj;
            if (isSuccess) {
                updateTitleBarButtons();
                RcmProviderHelper.deleteCallLogsByType(activity,
                        UserSettings.getInstanceFor(activity).getCurrentMailboxId(), getFilterType());
            } else {
                Toast.makeText(activity, getText(R.string.clear_call_log_failed), Toast.LENGTH_LONG).show();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    private Dialog createErrorDialog(int tip) {
        AlertDialog dialog = AppAlertDialog.createKeyBlockingBuilder(activity).setTitle(R.string.clear_call_log_error)
                .setMessage(tip).setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        return dialog;
    }

    /**
     * Example: a cursor of 3 rows hides the empty text and makes the list accessible; a null or
     * empty cursor shows the text and removes the list from accessibility.
     */
    private void updateEmptyView() {
        if (mAdapter != null) {
            if (mAdapter.getCursor() != null && !(mAdapter.getCursor().getCount() <= 0)) {
                mEmptyView.setVisibility(View.GONE);
                mRefreshView.getListView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
                mRefreshView.getListView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }
    }

    /**
     * Position 0 is the search header, and intercom rows get no menu. Blocked RC entries get call
     * and view only. Unblocked RC entries also get send text when the network is ready and fax
     * when fax-out is enabled. Favourite entries get add or remove by current state; other RC
     * entries get new contact, existing contact and add-favourite.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = null;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Logger3.error(TAG, "onCreateContextMenu() menuInfo: " + e.getMessage());
            return;
        }

        try {
            if (info.position < 1) {
                // not supported for callLog header
                return;
            }

            ViewHolder holder = (ViewHolder) info.targetView.getTag();

            if (holder.callLog.isIntercom)
                return;

            Cursor cursor = (Cursor) mRefreshView.getListAdapter().getItem(
                    info.position);
            if (cursor == null) {
                return;
            }

            final CallLogParser.CallLogEntry entry = CallLogParser.parseCallLog(activity, cursor);

            // The holder's label is set from the fresh parse before it becomes the menu title, so
            // the title matches the cursor row.
            holder.label.setText(entry.displayName);
            menu.setHeaderTitle(holder.label.getText());
            if (entry.isBlocked) {
                if (entry.isRcNumber) {
                    menu.add(0, MENU_CALL, 0, R.string.menu_call_for_page);
                    menu.add(0, MENU_VIEW, 0, R.string.calllog_menu_View);
                }
            } else {
                if (entry.isRcNumber) {
                    menu.add(0, MENU_CALL, 0, R.string.calllog_menu_Call);
                    menu.add(0, MENU_VIEW, 0, R.string.calllog_menu_View);
                }
                if (ConnectivityChecker.getInstance().isNetworkReady(activity) && entry.isRcNumber) {
                    menu.add(0, MENU_SEND_MESSAGE, 0, R.string.menu_sendText);
                }
                if (FaxOutFeature.getInstance().isFaxOutEnabled(activity) && entry.isRcNumber) {
                    menu.add(0, MENU_SEND_FAX, 0, R.string.send_fax);
                }
            }
            if (entry.isFavorite) {
                if (PersonalFavorites.isFavorite(entry.contactId, entry.contactType, activity)) {
                    menu.add(0, MENU_REMOVE_FAVORITE, 0, R.string.calllog_menu_remove_from_faworites);
                } else {
                    menu.add(0, MENU_ADD_FAVORITE, 0, R.string.calllog_menu_add_to_faworites);
                }
            } else {
                if (entry.isRcNumber) {
                    menu.add(0, MENU_TO_CONTACT_NEW,
                            0, R.string.calllog_menu_add_to_contacts_new);
                    menu.add(0, MENU_TO_CONTACT_EXISTING,
                            0, R.string.calllog_menu_add_to_contacts_existing);
                    menu.add(0, MENU_ADD_FAVORITE, 0, R.string.calllog_menu_add_to_faworites);
                }
            }
        } catch (Throwable t) {
            Logger3.error(TAG, "onCreateContextMenu() error: " + t.getMessage());
        }
    }

    /**
     * Reads the row again at the menu's position and parses it, so the action uses current data
     * even if the row view was rebound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = null;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Logger3.error(TAG, "onContextItemSelected() menuInfo: " + e.getMessage());
            return false;
        }

        try {
            if (info.position < 1) {
                // not supported for callLog header
                return false;
            }

            Cursor cursor = (Cursor) mRefreshView.getListAdapter().getItem(
                    info.position);

            final CallLogParser.CallLogEntry entry = CallLogParser.parseCallLog(activity, cursor);
            switch (item.getItemId()) {
                case MENU_VIEW:
                    ReleaseLogger.verbose(TAG, "User: View");
                    openCallDetail(entry, entry.isFavorite, false);

                    return true;

                case MENU_CALL:
                    ReleaseLogger.verbose(TAG, "User: Call");
                    // Uses the same account rules as a row tap: special accounts dial, with the
                    // *84* prefix when blocked, and non-user account types get the no-permission
                    // dialog.
                    if (entry.isRcNumber) {
                        if (UserInfoUtils.isSpecialAccount(activity)) {
                            mRingOutAgent.setCallFrom("Select Call in Context Menu of Call Log");
                            if (entry.isBlocked) {
                                mRingOutAgent.call("*84*" + entry.phoneNumber,
                                        entry.displayName);
                            } else {
                                mRingOutAgent.call(entry.phoneNumber, entry.displayName);
                            }
                        } else if (UserInfoUtils.isNonUserAccountType(activity)) {
                            new AlertDialog.Builder(activity, R.style.RCAccessibilitySupportDialog)
                                    .setIcon(R.drawable.symbol_exclamation)
                                    .setTitle(getString(R.string.text_message_conference_dialog_no_permission_title))
                                    .setMessage(getString(R.string.text_message_conference_dialog_no_permission))
                                    .setPositiveButton(
                                            R.string.dialog_btn_ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).create().show();
                        }
                    }

                    return true;

                case MENU_TO_CONTACT_NEW:
                    ReleaseLogger.verbose(TAG, "User: Create New Contact");
                    if (entry.isRcNumber) {
                        AnalyticsTracker.trackCreateContact("Call Log");
                        try {
                            // Dashes are stripped from the number before the contact editor opens;
                            // a missing editor only logs.
                            ContactEditActivity.openCreateContact(activity,
                                    entry.displayName,
                                    2,
                                    entry.phoneNumber.replaceAll("-", ""));
                        } catch (ActivityNotFoundException e) {
                            Logger3.error(TAG, "create new contact start activity error: " + e.toString());
                        }
                    }

                    return true;

                case MENU_TO_CONTACT_EXISTING:
                    ReleaseLogger.verbose(TAG, "User: Add to Contact");
                    if (entry.isRcNumber) {
                        AnalyticsTracker.trackAddToExistingContact("Add to Existing Contact in Context Menu of Call Log",
                                "Phone Number");
                        int type;
                        // Entries with action 166 or 162, the ones openCallDetail marks as FAX,
                        // are added with type 3; all others with type 1.
                        if (entry.action == 166 || entry.action == 162) {
                            type = 3;
                        } else {
                            type = 1;
                        }
                        ContactConverter.addToExisting(activity, type, entry.phoneNumber.replaceAll("-", ""));
                    }

                    return true;

                case MENU_ADD_FAVORITE:
                    ReleaseLogger.verbose(TAG, "User: Add to Favorites");
                    // A matched contact that is not yet a personal favourite is marked by its
                    // contact type: company, personal cloud or device. An unmatched RC number
                    // first gets a prompt to create a contact or add to an existing one.
                    if (entry.isFavorite) {
                        if (!PersonalFavorites.isFavorite(entry.contactId, entry.contactType, activity)) {
                            FlurryEvents.logEventWithNamedParam("Add Favorites",
                                    "Entries", "Add Favorites in Context Menu of Call Log");
                            switch (entry.contactType) {
                                case CLOUD_COMPANY:
                                    PersonalFavorites2.setCompanyFavorite(activity, entry.contactId,
                                            PersonalFavorites2.resolveCompanyKey(activity, entry.contactId), true);
                                    break;
                                case CLOUD_PERSONAL:
                                    ContactStore.setCloudPersonalFavorite(activity, entry.contactId, true);
                                    break;
                                case DEVICE:
                                    DeviceFavorites.setDeviceFavorite(activity, entry.contactId, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        if (entry.isRcNumber) {
                            Resources res = activity.getResources();
                            CharSequence[] items = new CharSequence[]{
                                    res.getString(R.string.calllog_menu_add_to_contacts_new),
                                    res.getString(R.string.calllog_menu_add_to_contacts_existing)
                            };
                            final String displayName = entry.displayName;
                            final String phoneNumber = entry.phoneNumber;
                            final Context context = activity;
                            AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(activity);
                            builder.setTitle(res.getString(R.string.calllog_first_create_contact_prompt));
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    if (item == 0) {
                                        try {
                                            ContactEditActivity.openCreateContact(context, displayName,
                                                    2,
                                                    phoneNumber.replaceAll("-", ""));
                                        } catch (ActivityNotFoundException e) {
                                            Logger3.error(TAG, "create new contact start activity error: " + e.toString());
                                        }
                                    } else {
                                        try {
                                            startActivity(ContactProxyProvider.getProxy().createIntent(context, phoneNumber.replaceAll("-", "")));
                                        } catch (ActivityNotFoundException e) {
                                            Logger3.error(TAG, "add to existing contact start activity error: " + e.toString());
                                        }
                                    }
                                }
                            });
                            builder.create().show();
                        }
                    }

                    return true;

                case MENU_REMOVE_FAVORITE:
                    ReleaseLogger.verbose(TAG, "User: Remove from Favorites");
                    // Removes the favourite mark only if the contact is still a personal
                    // favourite, using the same per-type stores as adding.
                    if (entry.isFavorite) {
                        if (PersonalFavorites.isFavorite(entry.contactId, entry.contactType, activity)) {
                            FlurryEvents.logEventWithNamedParam("Delete Favorite",
                                    "Entries", "Delete Favorites in Context Menu of Call Log");
                            switch (entry.contactType) {
                                case CLOUD_COMPANY:
                                    PersonalFavorites2.setCompanyFavorite(activity, entry.contactId,
                                            PersonalFavorites2.resolveCompanyKey(activity, entry.contactId), false);
                                    break;
                                case CLOUD_PERSONAL:
                                    ContactStore.setCloudPersonalFavorite(activity, entry.contactId, false);
                                    break;
                                case DEVICE:
                                    DeviceFavorites.setDeviceFavorite(activity, entry.contactId, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    return true;

                case MENU_SEND_MESSAGE:
                    Logger3.info(TAG, "User: Menu: Call");
                    // Opens a new text message to the entry's number with its display name and an
                    // analytics source.
                    CreateNewMessageAgent agent = new CreateNewMessageAgent(activity);
                    agent.openNewMessage(entry.phoneNumber, entry.displayName, "Select Send Text in Context Menu in Call Log");

                    return true;

                case MENU_SEND_FAX:
                    return sendFax(entry);

                default:
                    break;
            }
        } catch (Throwable t) {
            ReleaseLogger.error(TAG, "onContextItemSelected() error: " + t.getMessage());
            return false;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Copies the entry into a fax-out contact, using contactId for both contact and phone id and
     * accountId as the lookup key, then starts the fax flow; it always returns true.
     */
    private boolean sendFax(CallLogParser.CallLogEntry entry) {
        Logger3.info(TAG, "User: Menu: Send Fax");
        FaxOutContact faxOutContact = new FaxOutContact();
        faxOutContact.contactId = entry.contactId;
        faxOutContact.lookupKey = entry.accountId;
        faxOutContact.phoneId = entry.contactId;
        faxOutContact.name = entry.displayName;
        faxOutContact.number = entry.phoneNumber;
        FaxOutLauncher launcher = new FaxOutLauncher(activity);
        launcher.startFaxOut(faxOutContact, "Select Send Fax in Context Menu of Call Log");
        return true;
    }

    /**
     * Shows the updating header and hides the empty text and spinner. Without a network the update
     * result is broadcast at once with type 2 for filter type 1 or 1 otherwise, instead of calling
     * the API.
     */
    @Override
    public void onDownRefresh() {
        ReleaseLogger.verbose(TAG, "onDownRefresh");
        mRefreshing = true;
        mRefreshControlHeader.setVisibility(View.VISIBLE);
        mRefreshControlHeader.findViewById(R.id.refresh_control_image).setVisibility(View.GONE);
        mRefreshControlHeader.findViewById(R.id.refresh_control_header_text).setVisibility(View.VISIBLE);
        ((TextView) mRefreshControlHeader.findViewById(R.id.refresh_control_header_text)).setText(R.string.refresh_control_header_updating);
        mRefreshView.setLastUpdatedTime((TextView) mRefreshControlHeader.findViewById(R.id.refresh_control_bottom_text));
        ((TextView) mRefreshControlHeader.findViewById(R.id.refresh_control_bottom_text))
                .setTextColor(activity.getResources().getColor(R.color.refresh_control_text_color));
        mEmptyView.setVisibility(View.GONE);
        mLoadingProgress.setVisibility(View.GONE);

        if (!FeatureUtils.isNetworkAvailable()) {
            int type = (getFilterType() == 1) ? 2 : 1;
            PullToRefresh.broadcastUpdateResult(activity, type);
        } else {
            refreshNewCallLog();
        }
    }

    /**
     * Ends a pull-down: clears the flags, hides the header and recomputes the empty text from the
     * current cursor.
     */
    @Override
    public void onDownRefreshed() {
        mRefreshing = false;
        mRefreshFailed = false;
        mRefreshControlHeader.setVisibility(View.GONE);
        updateEmptyView();
    }

    /**
     * Leaves the header visible with the error text and icon until the user taps it, which hides
     * it through the header click handler.
     */
    @Override
    public void onDownRefreshError() {
        mRefreshing = false;
        mRefreshFailed = true;
        mRefreshControlHeader.findViewById(R.id.refresh_control_header_text).setVisibility(View.GONE);
        ((TextView) mRefreshControlHeader.findViewById(R.id.refresh_control_bottom_text)).setText(R.string.refresh_control_error);
        ((TextView) mRefreshControlHeader.findViewById(R.id.refresh_control_bottom_text))
                .setTextColor(activity.getResources().getColor(R.color.refresh_error));
        mRefreshControlHeader.findViewById(R.id.refresh_control_image).setVisibility(View.VISIBLE);
        ((ImageView) mRefreshControlHeader.findViewById(R.id.refresh_control_image)).setImageResource(R.drawable.icon_error);
    }

    /**
     * Turns transcript scrolling off, so new rows no longer pull the list to the bottom, then
     * hides the spacer and footer.
     */
    @Override
    public void onUpRefreshed() {
        mRefreshView.setTranscriptModeDisabled();
        mRefreshing = false;
        mRefreshFailed = false;
        mFillSpaceView.setVisibility(View.GONE);
        mPullUpLayout.setVisibility(View.GONE);
        updateEmptyView();
    }

    /**
     * Stops the footer spinner and shows the load error in its place; the footer stays until
     * tapped.
     */
    @Override
    public void onUpRefreshError() {
        mRefreshView.setTranscriptModeDisabled();
        updateEmptyView();
        mRefreshFailed = true;
        mPullUpLayout.findViewById(R.id.refresh_control_up_header_text).setVisibility(View.GONE);
        mPullUpLayout.findViewById(R.id.refresh_control_up_bottom_text).setVisibility(View.VISIBLE);
        ((TextView) mPullUpLayout.findViewById(R.id.refresh_control_up_bottom_text)).setText(R.string.refresh_control_load_error);
        ((TextView) mPullUpLayout.findViewById(R.id.refresh_control_up_bottom_text))
                .setTextColor(activity.getResources().getColor(R.color.refresh_error));
        mPullUpLayout.findViewById(R.id.refresh_control_up_image).clearAnimation();
        mPullUpLayout.findViewById(R.id.refresh_control_up_image).setVisibility(View.VISIBLE);
        ((ImageView) mPullUpLayout.findViewById(R.id.refresh_control_up_image)).setImageResource(R.drawable.icon_error);
    }

    /**
     * Sizes the footer to the loading height and fills the rest with a spacer. Example: a 900 px
     * container with a 120 px loading row gives a 780 px spacer; if the container is 120 px or
     * less, the pull view's bottom offset is used, and a spacer of 0 or less is hidden.
     */
    @Override
    public void onUpLoad() {
        int loadingHeight = activity.getResources().getDimensionPixelSize(R.dimen.pull_up_loading_height);
        LinearLayout.LayoutParams pullUpLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, loadingHeight);
        mPullUpLayout.setLayoutParams(pullUpLayoutParam);
        mRefreshFailed = false;
        int listHeight = mRefreshContainer.getHeight();
        int fillSpaceHeight;
        if (listHeight > loadingHeight)
            fillSpaceHeight = listHeight - loadingHeight;
        else
            fillSpaceHeight = mRefreshView.getBottomOffset();
        if (fillSpaceHeight > 0) {
            LinearLayout.LayoutParams fillSpaceParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fillSpaceHeight);
            mFillSpaceView.setLayoutParams(fillSpaceParam);
            mFillSpaceView.setVisibility(View.VISIBLE);
        } else
            mFillSpaceView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mLoadingProgress.setVisibility(View.GONE);
        mPullUpLayout.findViewById(R.id.refresh_control_up_bottom_text).setVisibility(View.GONE);
        mPullUpLayout.findViewById(R.id.refresh_control_up_image).setVisibility(View.VISIBLE);
        LoadingIconAnimator.startSpinner((ImageView) mPullUpLayout.findViewById(R.id.refresh_control_up_image), activity);
        mPullUpLayout.findViewById(R.id.refresh_control_up_header_text).setVisibility(View.VISIBLE);
        ((TextView) mPullUpLayout.findViewById(R.id.refresh_control_up_header_text)).setText(R.string.refresh_control_header_loading);
        mPullUpLayout.setVisibility(View.VISIBLE);

        // Always-scroll transcript mode plus selecting the last row keep the loading footer on
        // screen; refreshDelayed turns transcript mode off 100 ms later.
        mRefreshView.getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mRefreshView.getListView().setSelection(mRefreshView.getListView().getCount());

        // Without a network the update result is broadcast at once; otherwise older records are
        // requested.
        if (!FeatureUtils.isNetworkAvailable()) {
            int type = (getFilterType() == 1) ? 2 : 1;
            PullToRefresh.broadcastUpdateResult(activity, type);
        } else {
            refreshHistoricalCallLog();
            refreshDelayed();
        }
    }

    // turns transcript mode off again shortly after the pull-up load started
    private void refreshDelayed() {
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mRefreshView.setTranscriptModeDisabled();
            }
        };

        handler.postDelayed(runnable, 100);
    }

    /**
     * Asks for up to 50 newer records for the current folder and filter type; the outcome comes
     * back as a broadcast, and an exception thrown here is ignored.
     */
    private void refreshNewCallLog() {
        try {
            int folder = sMode == 1 ? 1 : 0;
            CallLogAPI.getInstance().refreshNewCallLog(activity,
                    folder, 50, getFilterType());
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * Asks for up to 50 older records for the current folder and filter type, with the same
     * broadcast result and ignored exceptions.
     */
    private void refreshHistoricalCallLog() {
        try {
            int folder = sMode == 1 ? 1 : 0;
            CallLogAPI.getInstance().refreshHistoricalCallLog(activity,
                    folder, 50, getFilterType());
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * Static read of the shared mode for other classes: 1 for missed, 0 for anything else.
     */
    public static int getMode() {
        return sMode == 1 ? 1 : 0;
    }

    /**
     * Reads the provider's default type only while the field is still -1, so later reads keep a
     * type chosen from a filter result or the resume task.
     */
    private int getFilterType() {
        if (mFilterType < 0) {
            mFilterType = RcmProviderHelper.getDefaultCallLogType(activity);
        }
        return mFilterType;
    }

    /**
     * Reads the default filter type, admin status, call permission and company-log read permission
     * in the background, then applies them on the UI thread in onPostExecute.
     */
    private class CallLogResumeTask extends AsyncTask<Void, Integer, Object> {

        private boolean isAdmin;
        private boolean callAllowed;
        private boolean hasNewLogs;
        private int filterType = -1;


        @Override
        protected Object doInBackground(Void[] params) {

            return loadInBackground(params);
        }

        protected Object loadInBackground(Void[] params) {
            filterType = RcmProviderHelper.getDefaultCallLogType(activity);
            isAdmin = UserInfoUtils.getTierServiceType(activity) == 4;

            callAllowed = isCallAllowed();

            hasNewLogs = PermissionControl.getInstance().isReadCompanyCallLogEnabled(activity);

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The fragment may have lost its activity or view while the task ran, so nothing is
            // applied then.
            if (activity == null || activity.isFinishing() || getListView() == null) {
                Logger3.error(TAG, "CallLogResumeTask onPostExecute() activity has been destroyed or listview is null");
                return;
            }
            // setupFilterDropdown runs before the comparisons below; if mFilterType is still -1 it
            // takes filterType, and no reload happens for that reason.
            setupFilterDropdown(filterType);

            if (!FeatureUtils.isNetworkAvailable()) {
                mLoadingInProgress = false;
            }

            CallLogPollPolicy.getInstance(activity).handleEvent(activity, 3);

            // Example: a shown type of 0 with a stored default of 1 switches the pull view to
            // admin mode, shows LOADING, stores 1, reports poll event 6 and queries again.
            if (mFilterType != filterType) {
                if (filterType == 1) {
                    mRefreshView.setAdminCallLogMode();
                } else {
                    mRefreshView.setCallLogMode();
                }
            }
            // The mode is read back from preferences before any query, so the query uses the saved
            // mode.
            loadMode();

            if (mNeedsReload || mFilterType != filterType) {
                setViewState(ViewState.LOADING);
                mFilterType = filterType;
                CallLogPollPolicy.getInstance(activity).handleEvent(activity, 6);
                queryCallLogs();
            }
            switch (sMode) {
                case 0:
                    mDropDownTitleBar.setDropDownSelection(true);
                    break;

                case 1:
                    mDropDownTitleBar.setDropDownSelection(false);
                    break;

                default:
                    break;
            }

            mNeedsReload = false;
            // Buttons follow the rows the adapter holds now, which may be the pre-query cursor;
            // onQueryComplete sets them again when the new result lands.
            if (mAdapter != null) {
                if (mAdapter.getCount() > 0) {
                    updateRightButtons(isAdmin, callAllowed, hasNewLogs);
                    getListView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                } else {
                    updateTitleBarButtons();
                    getListView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Speaks the result count only while the fragment is added, attached and shown; 0 and 1 have
     * their own messages, and larger counts use the adapter's row count.
     */
    private void announceSearchResult(int count) {
        if (!isAdded() || isDetached() || isHidden()) return;
        if (count == 0) {
            mSearchBar.announceForAccessibility(getString(R.string.messages_no_results_found));
        } else if (count == 1) {
            mSearchBar.announceForAccessibility(getString(R.string.accessibility_search_result));
        } else {
            mSearchBar.announceForAccessibility(getString(R.string.accessibility_search_results, mAdapter.getCount()));
        }
    }
}
