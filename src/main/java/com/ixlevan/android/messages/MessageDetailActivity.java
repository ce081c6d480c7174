/*
 * Shows one voicemail or fax from the current mailbox's message list, with paging, playback,
 * download, forwarding, read-state toggling and delete. onCreate runs a synchronous query for just
 * the requested MsgID so the screen can bind at once, then starts an asynchronous list query.
 * onCursorLoaded swaps mMessageCursor for the list cursor, finds the same id again, and calls
 * updateView, which parses the current row into mMessage and binds the voice or fax views. Content
 * observers and the MSG_ codes sent to mHandler re-run the list query when the provider changes,
 * and queryInProgress with queryAgainPending merges overlapping requests into one. Audio goes
 * through the shared AudioPlayer singleton, and storage-permission requests carry OP_REQUEST_CODE_
 * values that handlePermissionResult maps back to the action the user started.
 */
package com.ixlevan.android.messages;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.DebugConfig;
import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo.MessageType;
import com.ixlevan.android.ApplicationStateMonitor;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.faxout.FaxOutDialogs;
import com.ixlevan.android.faxout.FaxOutMainActivity;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.status.ConnectivityChecker;
import com.ixlevan.android.status.FaxOutFeature;
import com.ixlevan.android.titlebar.DropDownItem;
import com.ixlevan.android.titlebar.MenuController;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.utils.FileHelper;
import com.ixlevan.android.utils.AudioPlayer;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.HeadsetStateReceiver;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.RestartAppIntentReceiver;
import com.ixlevan.android.utils.SharedCounter;
import com.ixlevan.android.utils.StorageStateReceiver;
import com.ixlevan.android.utils.TimeFormatUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ExpandableTextView;
import com.ixlevan.android.utils.ui.widget.OpenModeAppListDialog;
import com.ixlevan.android.utils.ui.widget.RCRoundButtonWithText;
import com.ixlevan.android.utils.ui.widget.RightDropDownDialog;
import com.ixlevan.android.utils.ui.widget.ScreenLockerLayout;
import com.ixlevan.android.utils.ui.widget.UiTransformer;
import com.ixlevan.android.voip.ProximityUtils;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the title-bar callback so the back, share, secondary and read-toggle icons land in
 * onLeftButtonClick, onRightImageClick, onRightSecondaryButtonClick and onRightFirstImageClick,
 * and the playback listener so AudioPlayer can push progress through setPlaybackProgress.
 */
public class MessageDetailActivity extends SwipeBackActivity
        implements LorsaTecTitleBar.TitleBarCallback, AudioPlayer.PlaybackListener {

    /**
     * Read once in onCreate with a default of 0; the value selects the single row for the first
     * bind and is later matched against the list cursor in onCursorLoaded to find the same message
     * again.
     */
    public static final String EXTRA_KEY_MESSAGE_ID = "com.ixlevan.android.intent.extra.MESSAGE_ID";
    public static final String EXTRA_MESSAGE_POSITION = "com.ixlevan.android.intent.extra.MESSAGE_POSITION";
    /**
     * Defaults to 1 when absent; it is overwritten with the real row count once the list query
     * returns or the user pages.
     */
    public static final String EXTRA_MESSAGES_COUNT = "com.ixlevan.android.intent.extra.MESSAGES_COUNT";
    /**
     * Defaults to 11 when absent and is passed unchanged to MessagesQuery.startMsgListQuery on
     * every list query.
     */
    public static final String EXTRA_MESSAGE_LIST_MODE = "com.ixlevan.android.intent.extra.MESSAGES_LIST_MODE";

    public static final String EXTRA_KEY_MESSAGES_SORT_ORDER = "com.ixlevan.android.intent.extra.MESSAGES_SORT_ORDER";
    /**
     * When this extra is non-empty, startQuery ignores the token it is given and always queries
     * with token 3 plus this search text.
     */
    public static final String EXTRA_KEY_MESSAGES_SEARCH_INFO = "com.ixlevan.android.intent.extra.SEARCH_INFO";

    /**
     * When true, the first bind of a voicemail that is not downloaded starts a download through
     * autoDownloadIfPending, and playback begins once the player controls become visible.
     */
    public static final String NOTIFICATION_VM_PLAY_FLAG = "NOTIFICATION_VM_PLAY_FLAG";
    private static final String TAG = "[RC]MessageDetailActivity";

    /**
     * A single Unicode horizontal-ellipsis character, appended by appendEllipsis to partially
     * loaded transcriptions.
     */
    private static final String ELLIPSIS = "\u2026";

    /**
     * MSG_FINISH_ACTIVITY and MSG_UPDATE_MESSAGE_ID are handled by both mDeleteHandler and
     * MessageHandler; the other codes only go through MessageHandler.dispatchMessage.
     */
    private static final int MSG_FINISH_ACTIVITY = 0x01;
    private static final int MSG_UPDATE_MESSAGE_ID = 0x02;
    private static final int MSG_AUDIO_PLAYBACK_SEEK_BAR_RESET = 0x03;
    private static final int MSG_RELOAD_MESSAGE_LIST = 0x04;
    private static final int MSG_FORWARD_AS_EMAIL_LOAD = 0x0A;
    private static final int MSG_AUTO_PLAY = 0x0B;
    private static final int MSG_UPDATE_VIEW_AFTER_REOPEN = 0x0C;

    /**
     * The request codes form the contiguous range 2 to 7; onActivityResult and
     * onRequestPermissionsResult test membership with DOWNLOAD and FORWARD_AS_FAX as the bounds,
     * so any new code must stay inside that range to be handled.
     */
    private static final int OP_REQUEST_CODE_DOWNLOAD = 2;
    private static final int OP_REQUEST_CODE_PLAY_VOICE_MESSAGE = 3;
    private static final int OP_REQUEST_CODE_VIEW_FAX = 4;
    private static final int OP_REQUEST_CODE_FORWARD_AS_EMAIL = 5;
    private static final int OP_REQUEST_CODE_FORWARD_EMAIL_FROM_VOICE = 6;
    private static final int OP_REQUEST_CODE_FORWARD_AS_FAX = 7;

    /**
     * Base delay for the delete callback: finishing uses it as is (300 ms), while showing the next
     * message adds 200 (500 ms).
     */
    private static final int MESSAGE_DELETE_HANDLER_DELAY_MS = 300;

    // column of the message id in the message list cursor
    private static final int COLUMN_INDEX_MSG_ID = 2;

    RCMainTitleBar mTitleBar;

    private View mPrevBtn;
    private View mNextBtn;
    private TextView mToNameView;
    private TextView mLocationView;
    private ImageView mSpeakerControl;
    /**
     * Looked up again on every bind and may be null for a fax, because the seek bar only exists
     * inside the voicemail layout.
     */
    private SeekBar seekBar;
    private ExpandableTextView nameTextView;
    private RCRoundButtonWithText btnViewView;
    private RCRoundButtonWithText playButton;
    private UiTransformer uiTransformer;
    /**
     * Read once in onCreate; it chooses the voicemail stub, the play and pause icon set, and
     * whether transcript state is computed at all.
     */
    private boolean transcriptionEnabled;
    private int playIconRes;
    private int pauseIconRes;

    private CallStateMonitor mCallStateMonitor;

    private BroadcastReceiver networkChangeReceiver;
    /**
     * Makes the storage error in autoPlayIfAllowed appear at most once per activity instance.
     */
    private boolean playerErrorShown = false;
    /**
     * True from onCreate until the first onResume's delayed runnable; while it is set,
     * bindMessageDetails skips autoplay so that the first playback is started only from onResume.
     */
    private boolean pendingInitialUpdate = false;
    /**
     * Taken from NOTIFICATION_VM_PLAY_FLAG and cleared by autoDownloadIfPending the first time it
     * triggers a download, so it fires once.
     */
    private boolean autoPlayFlag = false;
    /**
     * Set when a download was started by autoPlayFlag; setVoiceMessageControls clears it and
     * autoplays the first time the player controls are visible.
     */
    private boolean autoDownloadPending = false;
    private RestartAppIntentReceiver restartReceiver;

    private AlertDialog noConnectionDialog;
    /**
     * showNoConnectionDialog returns early while this is false; NetworkChangeReceiver2 sets it
     * back to true whenever a broadcast reports a network type other than NONE.
     */
    private boolean canShowErrors = true;

    /**
     * queryInProgress blocks a new list query until onCursorLoaded clears it one second after a
     * result arrives; a request made meanwhile only sets queryAgainPending, so any number of
     * requests during that window collapse into one extra query.
     */
    private boolean queryInProgress = false;
    private boolean queryAgainPending = false;

    /**
     * Set to true only when onCreate gives up early; onDestroy reads and clears it and then skips
     * releasing everything that is registered after that early return.
     */
    private AtomicBoolean finishing = new AtomicBoolean(false);
    /**
     * First holds the single-row result from onCreate, then the full list from each completed
     * async query; its position is the message on screen and it is used by paging and the delete
     * callback.
     */
    private Cursor mMessageCursor;
    private long mMessageId;
    private int mListMode;
    private int mMessagePosition;
    private int mMessagesCount;
    private String mSearchKeyInfo;
    private boolean downloadRequested = false;

    /**
     * mPrevMessage keeps the previously bound record so bindMessageDetails can tell a new message
     * (different msgId) from a refresh of the same one.
     */
    private MessageRecord mMessage;
    private MessageRecord mPrevMessage;

    private MessageHandler mHandler = null;

    private MenuController mMenuController;
    private OpenModeAppListDialog openModeDialog;

    /**
     * mMessageContentObserver watches the list cursor itself and is moved to each new cursor; the
     * other two watch provider URIs registered in onCreate.
     */
    private MessageListObserver mMessageContentObserver;
    private MessageListObserver mHandleMessageChangeContentObserver;
    private QueryRefreshObserver mHandleLoadMessageBodyChangeContentObserver;

    private RingOutAgent mRingOutAgent = null;
    private HeadsetReceiver mHeadsetInfoReceiver = null;

    /**
     * A single background thread used only by hidePlayButtonAndResetSeekBar to queue the seek bar
     * reset back onto mHandler.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    /**
     * Guards creation and release of mLockScreenUtils in acquireProximity and releaseProximity.
     */
    private Object mPlaybackLock = new Object();
    private ProximityUtils mLockScreenUtils;
    private ScreenLockerLayout mScreenLocker;

    MessageQueryHandler mQueryHandler;

    /**
     * Created during construction on the main thread, so its messages run on the main looper; it
     * carries the delayed outcome of the delete confirmation set up in bindDeleteButton.
     */
    private Handler mDeleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_FINISH_ACTIVITY) {
                finish();
            }

            // The delete callback has already moved mMessageCursor to the next row, so updateView
            // here parses and binds that row, and the new message is then marked read if needed.
            if (msg.what == MSG_UPDATE_MESSAGE_ID) {
                updateView(true, true);
                markAsReadIfNeeded();
            }
        }
    };

    /**
     * Created only for voicemail with transcription enabled and shut down in onDestroy.
     */
    ScheduledExecutorService scheduler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.networkChangeReceiver = new NetworkChangeReceiver2();
        // Listens for the app-internal network-change action; this is the one receiver onDestroy
        // unregisters even when onCreate returned early.
        registerReceiver(this.networkChangeReceiver, new IntentFilter(
                "com.ixlevan.android.intent.action.NETWORK_STATE_CHANGED"));

        transcriptionEnabled = UserSettings.getInstance().isVmtFeatureEnabled();
        playIconRes = transcriptionEnabled ? R.drawable.btn_player_play : R.drawable.btn_player_play_no_trans;
        pauseIconRes = transcriptionEnabled ? R.drawable.btn_player_pause : R.drawable.btn_player_pause_no_trans;

        setContentView(R.layout.message_details_view);

        // saveAudioState(false) runs before routing so the saved speaker choice from SharedCounter
        // is applied on a known player state.
        AudioPlayer.getInstance().saveAudioState(false);
        routeAudioIfNeeded();

        final Intent intent = getIntent();
        // The position and count extras only seed the "n of m" counter; onCursorLoaded replaces
        // both with values from the list cursor.
        mMessageId = intent.getLongExtra(EXTRA_KEY_MESSAGE_ID, 0);
        mMessagePosition = intent.getIntExtra(EXTRA_MESSAGE_POSITION, 0);
        mMessagesCount = intent.getIntExtra(EXTRA_MESSAGES_COUNT, 1);
        mListMode = intent
                .getIntExtra(EXTRA_MESSAGE_LIST_MODE, 11);

        final int sortingOrder = intent.getIntExtra(
                EXTRA_KEY_MESSAGES_SORT_ORDER, 1);

        mSearchKeyInfo = intent.getStringExtra(EXTRA_KEY_MESSAGES_SEARCH_INFO);
        this.autoPlayFlag = intent.getBooleanExtra(NOTIFICATION_VM_PLAY_FLAG,
                false);
        if (DebugConfig.DEBUG) {
            Logger2.info(TAG, "onCreate(): mMessageId = "
                    + mMessageId
                    + "; mSortingOrder = "
                    + sortingOrder);
        }

        // Synchronous query for just this message in the current mailbox. The selection keeps a
        // row only if it is either locally_deleted=0 with RCM_REST_API=0, or REST_availability=0
        // with a non-zero RCM_REST_API, so a message deleted by either path is not shown.
        mMessageCursor = getContentResolver()
                .query(UriHelper.buildProviderUriForMailbox("messages", UserSettings.getInstance()
                        .getCurrentMailboxId()), MessageProjection.COLUMNS,
                        "MsgID = ? AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))",
                        new String[] { String.valueOf(mMessageId) }, null);

        // No matching row: the cursor is closed and finishing is set before finish(), which makes
        // onDestroy skip the receivers, observers and handlers that are only set up later in this
        // method.
        if (mMessageCursor == null || !mMessageCursor.moveToFirst()) {
            Logger3.error(TAG, "onCreate(): empty cursor; finish");
            if (mMessageCursor != null) {
                mMessageCursor.close();
            }

            if (finishing == null) {
                finishing = new AtomicBoolean(false);
            }
            finishing.set(true);
            finish();
            return;
        }

        // Created after the early return, so every later use of mHandler in this class is guarded
        // by a null check or runs after onCreate succeeded.
        mHandler = new MessageHandler(this);

        // Hardware volume keys adjust the music stream, matching the stream AudioPlayer uses while
        // onKeyDown is not intercepting them.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        this.mMenuController = new MenuController(this);

        mPrevBtn = findViewById(R.id.btnLeft);
        mNextBtn = findViewById(R.id.btnRight);

        mTitleBar = (RCMainTitleBar) findViewById(R.id.messages_details_top_tilte);
        mTitleBar.setButtonsClickCallback(this);
        mTitleBar.setLeftImageVisible();
        mTitleBar.setTitleOnClickListener(null);
        mTitleBar.setRightImageRes(R.drawable.ic_action_share);
        mTitleBar.setRightImageContentDesc(getString(R.string.message_share_to));

        // Paging buttons stay hidden until onCursorLoaded sees more than one row in the list.
        mPrevBtn.setVisibility(View.INVISIBLE);
        mNextBtn.setVisibility(View.INVISIBLE);

        mHandleMessageChangeContentObserver = new MessageListObserver();
        mHandleLoadMessageBodyChangeContentObserver = new QueryRefreshObserver(
                mHandler);

        this.mHeadsetInfoReceiver = new HeadsetReceiver();
        registerReceiver(mHeadsetInfoReceiver,
                new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        this.restartReceiver = RestartAppIntentReceiver.register(this);

        // The flag must be set before updateView so bindMessageDetails does not autoplay; onResume
        // then does the single autoplay after a short delay.
        this.pendingInitialUpdate = true;
        updateView(true, true);

        // These buttons live in the fixed part of the layout, so they are bound once here; the
        // play, download, speaker and fax buttons are bound by bindMessageDetails when their stubs
        // inflate.
        bindAllButtons();

        mQueryHandler = new MessageQueryHandler(this);

        // Token 1 marks the initial list query; later refreshes use token 2.
        startQuery(mQueryHandler, 1);

        // Uses mMessage parsed by updateView above.
        markAsReadIfNeeded();

        mRingOutAgent = new RingOutAgent(this);
        mScreenLocker = (ScreenLockerLayout) findViewById(R.id.lockerOverlay);
        if (GeneralSettings.getInstance().isUseTransparentLockScreen()) {
            mScreenLocker
                    .setBackgroundColor(getResources().getColor(R.color.locker_overlay_bg_mask));
        } else {
            mScreenLocker.setBackgroundColor(getResources().getColor(
                    R.color.locker_overlay_bg));
        }

        // Only a voicemail with transcription enabled starts a poll that calls
        // MsgAPI.syncMessageList every 90 seconds, starting immediately, on the scheduler thread.
        if (mMessage != null && mMessage.messageType.getValue() == MessageType.VOICE.getValue()) {
            if (transcriptionEnabled) {
                scheduler = Executors.newSingleThreadScheduledExecutor();

                scheduler.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        Logger3.error(TAG, "refreshing vocemail transcription statuses");
                        MsgAPI.getInstance().syncMessageList(MessageDetailActivity.this, 1);
                    }
                }, 0, 90, TimeUnit.SECONDS);
            }

            // The label tells RingOutAgent which screen the callback started from;
            // getCallActionName returns the same strings for MessageUtils.callBackMessageSender.
            mRingOutAgent.setCallFrom("Tap Call Icon in Voicemail Screen");
        } else if (mMessage != null && mMessage.messageType.getValue() == MessageType.FAX.getValue()) {
            mRingOutAgent.setCallFrom("Tap Call Icon in Fax Screen");
        }

        // load_messages_body changes reach QueryRefreshObserver, which posts
        // MSG_RELOAD_MESSAGE_LIST to mHandler; batch_update_message changes reach
        // MessageListObserver, which calls startQuery directly. Both end in a token-2 list query.
        final ContentResolver resolver = getContentResolver();
        resolver.registerContentObserver(UriHelper.buildProviderUri("load_messages_body"),
                true, mHandleLoadMessageBodyChangeContentObserver);
        resolver.registerContentObserver(
                UriHelper.buildMessageUri("batch_update_message"),
                true, mHandleMessageChangeContentObserver);

        // Built on the content root after setContentView; applyCommonLayout uses it to change
        // margins and paddings on tablet rotation.
        uiTransformer = new UiTransformer(getWindow().getDecorView().findViewById(android.R.id.content), this);
    }

    @Override
    protected void onResume() {
        // First resume after onCreate: the work is posted 100 ms later on a view's queue. A fax
        // found in the old attachment directory goes straight to autoPlayIfAllowed; one found only
        // in the new directory hands both paths to MessageUtils.MigrateTask, which reports back
        // with MSG_AUTO_PLAY. A voicemail autoplays unless TalkBack is on.
        if (pendingInitialUpdate) {
            mPrevBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pendingInitialUpdate = false;

                    if (mMessage.messageType.getValue() == MessageType.FAX.getValue()) {
                        final File newFile = new File(FileUtils.buildFileName(
                                FileUtils.getNewAttachmentDirPath(MessageDetailActivity.this),
                                String.valueOf(mMessage.msgId), mMessage.fileExtension));
                        final String oldPath = FileUtils.buildFileName(
                                FileUtils.getAttachmentDirPath(MessageDetailActivity.this),
                                String.valueOf(mMessage.msgId), mMessage.fileExtension);
                        if (FileUtils.fileExists(oldPath)) {
                            autoPlayIfAllowed(true, true, true);
                        } else if (FileUtils.fileExists(newFile.getPath())) {
                            new MessageUtils.MigrateTask(MessageDetailActivity.this, mHandler, mMessage,
                                    MSG_AUTO_PLAY).execute(new File(oldPath), newFile);
                        }
                    } else {
                        if (!DeviceUtils.isTalkBackEnabled()) {
                            autoPlayIfAllowed(true, true, true);
                        }
                    }
                }
            }, 100);
        } else {
            // Later resumes rebind the current row without starting playback.
            updateView(false, false);
        }

        // Routing is reapplied on each resume because onPause may have put audio back into its
        // normal state.
        routeAudioIfNeeded();
        updateSpeakerButton();

        // Created lazily with the application context; it listens only between onResume and
        // onPause, so phone-call pauses happen only while this screen is in front.
        if (mCallStateMonitor == null) {
            mCallStateMonitor = new CallStateMonitor(IxleVanApp.getAppContext());
        }
        mCallStateMonitor.startListening();

        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mCallStateMonitor != null) {
            mCallStateMonitor.stopListening();
        }
        // Pausing drops audio focus; the normal audio state is restored only when no call is
        // active, so an ongoing call keeps its routing.
        pausePlayback(false);
        if (!hasActiveCall()) {
            AudioPlayer.getInstance().setAudioToNormalState();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            Logger3.verbose(TAG, "destroy unregister mNetworkChangedReceiver");
            if (this.networkChangeReceiver != null) {
                unregisterReceiver(this.networkChangeReceiver);
            }
        } catch (Exception ex) {
            Logger3.debugWithException(TAG, "error unregister receiver", ex);
        } finally {
            this.networkChangeReceiver = null;
        }

        // Stops the 90-second transcription poll if it was started.
        if (scheduler != null) {
            scheduler.shutdown();
        }

        // getAndSet both reads and clears the flag: true means onCreate returned early, so none of
        // the releases below apply.
        if (!finishing.getAndSet(false)) {
            if (restartReceiver != null) {
                restartReceiver.unregister();
                restartReceiver = null;
            }

            if (mHeadsetInfoReceiver != null) {
                unregisterReceiver(mHeadsetInfoReceiver);
                mHeadsetInfoReceiver = null;
            }

            // The list cursor and its observer exist only after onCursorLoaded has run; the cursor
            // is closed in the finally block even if unregistering throws.
            if (mMessageCursor != null && mMessageContentObserver != null) {
                try {
                    mMessageCursor
                            .unregisterContentObserver(mMessageContentObserver);
                } catch (Exception e) {
                    Logger3.errorWithStack(TAG, "onDestroy(): unregisterContentObserver() failed: ", e);
                } finally {
                    mMessageContentObserver = null;
                    if (mMessageCursor != null && !mMessageCursor.isClosed()) {
                        mMessageCursor.close();
                    }
                    mMessageCursor = null;
                }
            }

            if (mHandleMessageChangeContentObserver != null) {
                try {
                    getContentResolver().unregisterContentObserver(mHandleMessageChangeContentObserver);
                } catch (Exception e) {
                    Logger3.error(TAG, "Can't unregister messages content observer.");
                } finally {
                    mHandleMessageChangeContentObserver = null;
                }
            }

            if (mHandleLoadMessageBodyChangeContentObserver != null) {
                try {
                    getContentResolver().unregisterContentObserver(mHandleLoadMessageBodyChangeContentObserver);
                } catch (Exception e) {
                    Logger3.errorWithStack(TAG, "Unregister content failed: ", e);
                } finally {
                    mHandleLoadMessageBodyChangeContentObserver = null;
                }
            }

            // Dropping queued messages stops reload, autoplay and seek bar reset work from running
            // after destroy; the field is nulled so background posts in
            // hidePlayButtonAndResetSeekBar and onCursorLoaded see null and do nothing.
            if (mHandler != null) {
                try {
                    mHandler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    Logger3.errorWithStack(TAG, "mHandler removeCallbacksAndMessages", e);
                } finally {
                    mHandler = null;
                }
            }

            if (mDeleteHandler != null) {
                try {
                    mDeleteHandler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    Logger3.errorWithStack(TAG, "deleteHandler removeCallbacksAndMessages", e);
                } finally {
                    mDeleteHandler = null;
                }
            }

            if (mRingOutAgent != null) {
                mRingOutAgent.release();
                mRingOutAgent = null;
            }

            // The player is a singleton, so leaving the screen must stop it explicitly.
            AudioPlayer.getInstance().stop();

            mQueryHandler = null;
            if (mLockScreenUtils != null) {
                mLockScreenUtils = null;
            }

            // Records whether audio should still count as playing, which is the case only when a
            // call is active.
            AudioPlayer.getInstance().setAudioPlayingState(hasActiveCall());

            if (mCallStateMonitor != null) {
                mCallStateMonitor.stopListening();
                mCallStateMonitor = null;
            }
        }

    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 with result -100 closes this screen.
        if (requestCode == 1) {
            if (resultCode == -100) {
                finish();
            }
        } else if (requestCode >= OP_REQUEST_CODE_DOWNLOAD
                && requestCode <= OP_REQUEST_CODE_FORWARD_AS_FAX) {
            if (checkSelfPermission(permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                handlePermissionResult(requestCode);
            } else {
                showPermissionDeniedDialog(requestCode);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // If the restored bundle has "isShowing" set, a click is replayed on btnViewView, which
        // was found during the bind in onCreate, so the view-fax path runs again.
        if (savedInstanceState.getBoolean("isShowing")) {
            btnViewView.performClick();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets change layout on rotation: portrait stretches the controls container to
        // full width, landscape gives it a fixed dimension, and both then reapply the shared
        // margins.
        if (ActivityUtils.isTablet()) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                onDataChanged();
            } else {
                applyLandscapeLayout();
            }
        }
    }

    private void onDataChanged() {
        findViewById(R.id.message_controls_container).getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        applyCommonLayout();
    }

    private void applyLandscapeLayout() {
        findViewById(R.id.message_controls_container).getLayoutParams().width = getResources()
                .getDimensionPixelSize(R.dimen.voicemail_container_width);
        applyCommonLayout();
    }

    /**
     * Each block is guarded by a lookup because the voicemail, voicemail-without-transcription and
     * fax layouts come from stubs, and only the one inflated for the current message type exists.
     */
    private void applyCommonLayout() {
        uiTransformer.setMarginTop(R.id.message_details_to_name_container,
                R.dimen.message_details_info_to_value_top_margin);
        uiTransformer.setMarginBottom(R.id.btn_options_layout,
                R.dimen.default_button_large_margin_top_bottom);

        if (findViewById(R.id.voicemail_view) != null) {
            uiTransformer.setPaddingLeft(R.id.voicemail_view,
                    R.dimen.default_button_margin_left_right);
            uiTransformer.setPaddingRight(R.id.voicemail_view,
                    R.dimen.default_button_margin_left_right);
            uiTransformer.setPaddingBottom(R.id.voicemail_view,
                    R.dimen.voicemail_no_trans_padding_top_bottom);
        }

        if (findViewById(R.id.voicemail_view_no_trans) != null) {
            uiTransformer.setPaddingLeft(R.id.voicemail_view_no_trans,
                    R.dimen.voicemail_content_padding_to_side);
            uiTransformer.setPaddingRight(R.id.voicemail_view_no_trans,
                    R.dimen.voicemail_content_padding_to_side);
            uiTransformer.setPaddingBottom(R.id.voicemail_view_no_trans,
                    R.dimen.voicemail_content_padding_bottom);
        }

        if (findViewById(R.id.messages_details_fax) != null) {
            uiTransformer.setPaddingLeft(R.id.messages_details_fax,
                    R.dimen.default_button_margin_left_right);
            uiTransformer.setPaddingRight(R.id.messages_details_fax,
                    R.dimen.default_button_margin_left_right);
            uiTransformer.setPaddingBottom(R.id.messages_details_fax,
                    R.dimen.message_details_content_margin_top);
            uiTransformer.setMarginTop(R.id.fax_controls_container,
                    R.dimen.voicemail_play_button_margin_top);
        }

        if (findViewById(R.id.transcript_content) != null) {
            uiTransformer.setMarginBottom(R.id.transcript_content,
                    R.dimen.voicemail_translation_text_margin_bot);
        }

        // The extra spacing around the player only applies to the layout without transcription.
        if (!transcriptionEnabled && findViewById(R.id.playback_controls) != null) {
            uiTransformer.setMarginBottom(R.id.playback_controls,
                    R.dimen.voicemail_play_button_margin_top);
            uiTransformer.setPaddingTop(R.id.player_controls,
                    R.dimen.voicemail_play_button_margin_top);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While AudioPlayer is playing, volume keys change its own volume and the event is
        // consumed; otherwise they fall through to the default handling on the music stream.
        if (AudioPlayer.getInstance().isPlaying()) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                AudioPlayer.getInstance().increaseVolume();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                AudioPlayer.getInstance().decreaseVolume();
                return true;
            default:
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Records the hardware back press as the way this screen was dismissed before the default
        // back handling closes it.
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }

    @Override
    public void onLeftButtonClick() {
        registerListener(GoBackTracker.DismissMethod.BACK);
        finish();
    }

    @Override
    public void onRightImageClick() {
        // For a fax the share icon opens the forward menu; for a voicemail it forwards by email,
        // first asking for storage permission with code FORWARD_EMAIL_FROM_VOICE so the grant
        // resumes the same action.
        if (mMessage.messageType == MessageType.FAX) {
            showForwardMenu();
        } else if (ActivityCompat.checkSelfPermission(this, permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { permission.READ_EXTERNAL_STORAGE,
                    permission.WRITE_EXTERNAL_STORAGE }, OP_REQUEST_CODE_FORWARD_EMAIL_FROM_VOICE);
        } else {
            MessageUtils.forwardByEmail(this, mMessage);
            logVoiceMenuAction("Forward");
        }
    }

    @Override
    public void onRightSecondaryButtonClick() {
        // Only a fax reacts; without storage permission the request uses FORWARD_AS_FAX so the
        // grant continues in forwardAsFax.
        if (mMessage.messageType.getValue() == MessageType.FAX.getValue()) {
            if (ActivityCompat.checkSelfPermission(this, permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[] { permission.READ_EXTERNAL_STORAGE,
                                permission.WRITE_EXTERNAL_STORAGE },
                        OP_REQUEST_CODE_FORWARD_AS_FAX);
            } else {
                forwardAsFax();
            }
        }
    }

    /**
     * Also records whether the fax is downloaded, from isDownloaded at the time of the click.
     */
    private void logFaxMenuAction(String menuName) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Option", menuName);
        parameters.put("Fax Downloaded", isDownloaded() ? "True" : "False");
        Logger3.verbose(TAG, "addActionButtonsFlurry fax detail name=" + menuName);
        FlurryEvents.logEventWithProperties("Click Extent Menu on Fax Detail Screen", parameters);
    }

    private void logVoiceMenuAction(String menuName) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Option", menuName);
        Logger3.verbose(TAG, "addActionButtonsFlurry voice detail name=" + menuName);
        FlurryEvents.logEventWithProperties("Click Extent Menu on Voicemail Detail Screen", parameters);
    }

    @Override
    @SuppressLint("NewApi")
    public void onRightFirstImageClick() {
        Logger3.info(TAG, "User: Menu: Mark read/unread");
        FlurryEvents.logEventWithParam("Mark unopened", "Voicemail");
        // The icon is set to the state the message will have after the toggle below: a message
        // that is read now gets the unread icon and description, then toggleReadStatus flips it.
        if (com.ixlevan.android.messages.MessageHandler.isRead(this, mMessage.msgId)) {
            mTitleBar.setRightFirstImageRes(R.drawable.unread_icon);
            mTitleBar.setRightFirstImageDesc(getString(R.string.accessibility_mark_as_unread));
            logVoiceMenuAction("Mark Unread");
        } else {
            mTitleBar.setRightFirstImageRes(R.drawable.read_icon);
            mTitleBar.setRightFirstImageDesc(getString(R.string.accessibility_mark_as_read));
            logVoiceMenuAction("Mark Read");
        }
        com.ixlevan.android.messages.MessageHandler.toggleReadStatus(this, mMessage.msgId);
    }

    /**
     * Built with mHandler, so onChange runs on the main looper and only posts
     * MSG_RELOAD_MESSAGE_LIST; the reload itself goes through dispatchMessage.
     */
    private class QueryRefreshObserver extends ContentObserver {

        private Handler handler;

        public QueryRefreshObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (this.handler != null) {
                handler.sendEmptyMessage(MSG_RELOAD_MESSAGE_LIST);
            }
        }
    }

    /**
     * A static handler that holds the activity in a field and forwards each message to
     * dispatchMessage; onDestroy clears its queue and drops the activity's reference to it.
     */
    private static class MessageHandler extends Handler {

        private MessageDetailActivity activity;

        public MessageHandler(MessageDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity == null) {
                return;
            }

            activity.dispatchMessage(msg);
        }
    }

    private void dispatchMessage(Message msg) {
        switch (msg.what) {
        case MSG_FORWARD_AS_EMAIL_LOAD:
            MessageUtils.forwardByEmail(this, mMessage);
            break;
        case MSG_FINISH_ACTIVITY:
            finish();
            break;
        case MSG_UPDATE_MESSAGE_ID:
            // The delete path may post this while the screen is closing, so the rebind is skipped
            // once finish has been requested.
            if (!isFinishing()) {
                updateView(true, true);
                markAsReadIfNeeded();
            }
            break;
        case MSG_UPDATE_VIEW_AFTER_REOPEN:
            // Posted by MigrateTask after a fax attachment is handled; binding resumes here with
            // autoplay allowed.
            this.bindMessageDetails(true, true);
            break;
        case MSG_AUDIO_PLAYBACK_SEEK_BAR_RESET:
            // Arrives from the ioExecutor post in hidePlayButtonAndResetSeekBar; seekBar is only
            // set for voicemail layouts.
            seekBar.setProgress(0);
            seekBar.setEnabled(false);
            break;
        case MSG_RELOAD_MESSAGE_LIST:
            startQuery(mQueryHandler, 2);
            break;
        case MSG_AUTO_PLAY:
            autoPlayIfAllowed(true, true, true);
            break;
        default:
            break;
        }
    }

    /**
     * Chooses among four layouts of SMS, Call and Delete. The special case needs both a special
     * account and a valid sender number. Connected and special shows SMS and Call and gives Call
     * and Delete the wider margin; connected only, or special only, shows one of SMS or Call and
     * gives Delete the two-button margin; neither shows only Delete with its layout left as is.
     */
    private void layoutActionButtons() {
        LinearLayout.LayoutParams spaceParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        spaceParam.setMargins(
                getResources().getDimensionPixelSize(
                        R.dimen.voicemail_btn_margin_left), 0, 0, 0);

        LinearLayout.LayoutParams spaceParam2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        spaceParam2.setMargins(
                getResources().getDimensionPixelSize(
                        R.dimen.voicemail_has_two_buttons_btn_margin_left), 0, 0, 0);

        boolean isSpecialAccount = UserInfoUtils.isSpecialAccount(this);
        boolean isValidNumber = mMessage != null && mMessage.isValidNumber;
        boolean isSpecialCase = isSpecialAccount && isValidNumber;
        boolean connected = ConnectivityChecker.getInstance().hasNetworkConnection(this);
        RCRoundButtonWithText btnSms = (RCRoundButtonWithText) findViewById(R.id.btnSms);
        RCRoundButtonWithText btnCall = (RCRoundButtonWithText) findViewById(R.id.btnCall);
        RCRoundButtonWithText btnDelete = (RCRoundButtonWithText) findViewById(R.id.btnTrash);
        if (connected && !isSpecialCase) {
            btnSms.setVisibility(View.VISIBLE);
            btnCall.setVisibility(View.GONE);
            btnDelete.setLayoutParams(spaceParam2);
        } else if (!connected && isSpecialCase) {
            btnSms.setVisibility(View.GONE);
            btnCall.setVisibility(View.VISIBLE);
            btnDelete.setLayoutParams(spaceParam2);
        } else if (!connected && !isSpecialCase) {
            btnSms.setVisibility(View.GONE);
            btnCall.setVisibility(View.GONE);
        } else if (connected && isSpecialCase) {
            btnSms.setVisibility(View.VISIBLE);
            btnCall.setVisibility(View.VISIBLE);
            btnCall.setLayoutParams(spaceParam);
            btnDelete.setLayoutParams(spaceParam);
        }
    }

    /**
     * Saves 1 for speaker or 0 for earpiece in SharedCounter, which routeAudioOnStart reads back
     * the next time audio is routed.
     */
    private void updateSpeakerState() {
        int state = AudioPlayer.getInstance().isSpeakerphoneOn() ? 1 : 0;
        SharedCounter.getInstance().setCount(state);
    }

    /**
     * Counts VoIP calls in any state except FINISHED and TERMINATED as active.
     */
    List<TelephonyCall> getActiveCalls() {
        List<TelephonyCall> calls = new ArrayList<TelephonyCall>();
        for (TelephonyCall call : PhoneManager.calls()) {
            if (call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED) {
                calls.add(call);
            }
        }
        return calls;
    }

    private boolean hasActiveCall() {
        // A native phone call also counts, so routing and speaker changes are skipped during
        // either kind of call.
        return getActiveCalls().size() > 0 || AudioPlayer.getInstance().isNativeCallActive();
    }

    private void routeAudioOnStart() {
        // Only the values 0 and 1 change the route; any other stored count leaves audio where it
        // is.
        switch (SharedCounter.getInstance().getCount()) {
            case 0: AudioPlayer.getInstance().routeInternal(); break;
            case 1: AudioPlayer.getInstance().routeSpeaker(); break;
            default: break;
        }
    }

    private void updateSpeakerButton() {
        if (mSpeakerControl != null) {
            // On a tablet the icon only reflects whether a headset is plugged in. On a phone it
            // shows the speaker only when speakerphone is on and the headset receiver reports no
            // headset, and the accessibility text is updated to match.
            if (ActivityUtils.isTablet()) {
                if (mHeadsetInfoReceiver != null && mHeadsetInfoReceiver.isConnected()) {
                    mSpeakerControl.setImageResource(R.drawable.player_action_headset);
                } else {
                    mSpeakerControl.setImageResource(R.drawable.player_action_speaker);
                }
            } else {
                if (AudioPlayer.getInstance().isSpeakerphoneOn() && mHeadsetInfoReceiver != null
                        && !mHeadsetInfoReceiver.isConnected()) {
                    mSpeakerControl.setImageResource(R.drawable.player_action_speaker);
                    setSpeakerDescription(true);
                } else {
                    mSpeakerControl.setImageResource(R.drawable.player_action_headset);
                    setSpeakerDescription(false);
                }
            }
        }
    }

    private void updateView(boolean playAutomatically, boolean canPlay) {
        Logger3.info(TAG, "updateView");
        // Nothing is bound while the screen is closing or before any cursor exists; an empty
        // cursor or one positioned past the end closes the screen.
        if (isFinishing() || mMessageCursor == null) {
            return;
        }
        if (mMessageCursor.getCount() == 0 || mMessageCursor.isAfterLast()) {
            finish();
            return;
        }

        mPrevMessage = this.mMessage;
        // The previous record is kept before parsing so bindMessageDetails can compare ids and
        // decide whether to reset the player.
        mMessage = MessagesQuery.parseMessage(this, mMessageCursor);

        // A fax attachment can sit in either of two directories. If it is in the old one, binding
        // goes ahead now. If it is only in the new one, MigrateTask gets both paths and binding is
        // deferred until MSG_UPDATE_VIEW_AFTER_REOPEN arrives, which always binds with autoplay
        // allowed. If neither file exists, the fax is bound as not downloaded.
        if (mMessage.messageType.getValue() == MessageType.FAX.getValue()) {
            final File newFile = new File(FileUtils.buildFileName(FileUtils.getNewAttachmentDirPath(this),
                    String.valueOf(mMessage.msgId), mMessage.fileExtension));
            final String oldPath = FileUtils.buildFileName(FileUtils.getAttachmentDirPath(this),
                    String.valueOf(mMessage.msgId), mMessage.fileExtension);
            if (FileUtils.fileExists(oldPath)) {
                bindMessageDetails(playAutomatically, canPlay);
            } else if (FileUtils.fileExists(newFile.getPath())) {
                new MessageUtils.MigrateTask(this, mHandler, mMessage,
                        MSG_UPDATE_VIEW_AFTER_REOPEN).execute(new File(oldPath), newFile);
            } else {
                bindMessageDetails(playAutomatically, canPlay);
            }
        } else {
            bindMessageDetails(playAutomatically, canPlay);
        }
    }

    private void bindMessageDetails(boolean playAutomatically, boolean canPlay) {
        Logger3.info(TAG, "AB-16217 tmp log: updateView: message item transcriptionSyncStatus: "
                + mMessage.transcriptionSyncStatus + " transcriptionStatus: "
                + mMessage.transcriptStatus);

        // finish() only schedules the close, so binding still runs to the end for this row.
        if (mMessage.availability == 10) {
            if (DebugConfig.DEBUG) {
                Logger3.verbose(TAG, "message has been deleted, msgId="
                        + mMessage.msgId);
            }
            finish();
        }

        // The parsed number is what the SMS button uses to get an E.164 address.
        mMessage.phoneNumber = PhoneParserProvider.createParser(mMessage.fromPhoneNormalizedNumber);

        boolean refreshAll = false;
        // A full refresh (stopping audio and resetting the played time) happens on the first bind
        // and whenever the row is a different message, but not when the same message is rebound
        // after a provider change.
        if (mPrevMessage == null || mPrevMessage.msgId != mMessage.msgId) {
            refreshAll = true;
        }

        TextView title = (TextView) findViewById(R.id.title);

        // Once a ViewStub inflates it leaves the hierarchy, so this lookup returns null on later
        // binds; that is why the play, download and speaker buttons are bound only on the first
        // bind of each type.
        ViewStub voiceStub = (ViewStub) (transcriptionEnabled ? findViewById(R.id.messages_details_voicemail) : findViewById(R.id.messages_details_voicemail_no_trans));

        View voiceContainer;
        if (transcriptionEnabled) {
            voiceContainer = findViewById(R.id.voicemail_view);
        } else {
            voiceContainer = findViewById(R.id.voicemail_view_no_trans);
        }

        ViewStub faxStub = (ViewStub) findViewById(R.id.messages_details_fax_stab);
        View faxContainer = findViewById(R.id.messages_details_fax);
        boolean showVoiceControls = false;
        boolean showFaxControls = false;

        StringBuilder date = new StringBuilder();
        date.append(TimeFormatUtils.formatDate(mMessage.dateTime)).append("  ");
        date.append(TimeFormatUtils.formatDateTime(mMessage.dateTime));
        if (mMessage.messageType.getValue() == MessageType.VOICE.getValue()) {
            if (voiceStub != null) {
                voiceStub.inflate();
                showVoiceControls = true;
            }

            // On the first bind the container did not exist before inflate, so it is looked up
            // again after the stub has been inflated.
            if (voiceContainer != null) {
                voiceContainer.setVisibility(View.VISIBLE);
            } else {
                if (transcriptionEnabled) {
                    voiceContainer = findViewById(R.id.voicemail_view);
                } else {
                    voiceContainer = findViewById(R.id.voicemail_view_no_trans);
                }
            }
            if (faxContainer != null) {
                faxContainer.setVisibility(View.GONE);
            }

            if (transcriptionEnabled) {
                TextView transcript = (TextView) findViewById(R.id.transcript_content);

                // A partially loaded transcript is shown with trailing dots replaced by the
                // ellipsis character.
                String text = getTranscriptionState() == TranscriptionState.LOADED_PARTIALLY ? appendEllipsis(mMessage.transcriptionText) : mMessage.transcriptionText;
                transcript.setText(text);

                // Without TalkBack, a double tap on a non-empty transcript opens it full screen
                // without an animation; every touch is passed to the GestureDetector, and the text
                // also scrolls inside its own view.
                if (!DeviceUtils.isTalkBackEnabled()) {
                    final GestureDetector gdt = new GestureDetector(MessageDetailActivity.this, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDoubleTap(MotionEvent event) {
                            if (TextUtils.isEmpty(mMessage.transcriptionText)) {
                                return false;
                            }

                            FlurryEvents.logEventWithNamedParam("View Transcript in Full Screen View",
                                    "Transcript Length", String.valueOf(mMessage.transcriptionText.length()));
                            final String text = getTranscriptionState() == TranscriptionState.LOADED_PARTIALLY ? appendEllipsis(mMessage.transcriptionText) : mMessage.transcriptionText;
                            TranscriptionDetailActivity.start(MessageDetailActivity.this, text);
                            overridePendingTransition(0, 0);
                            return true;
                        }
                    });

                    transcript.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            return gdt.onTouchEvent(event);
                        }
                    });

                    transcript.setMovementMethod(ScrollingMovementMethod.getInstance());
                }
            }

            title.setText(R.string.voice_info_title);

            if (com.ixlevan.android.messages.MessageHandler.isRead(this, mMessage.msgId)) {
                mTitleBar.setRightFirstImageRes(R.drawable.read_icon);
            } else {
                mTitleBar.setRightFirstImageRes(R.drawable.unread_icon);
            }

            mTitleBar.setRightSecondImageResVisiblility(View.GONE);
            mTitleBar.setRightImageVisibility(View.VISIBLE);

            mTitleBar.setRightImageRes(R.drawable.ic_action_share);

            // Voice messages take audio focus here; the fax branch releases it.
            AudioPlayer.getInstance().focus();

            nameTextView = (ExpandableTextView) voiceContainer.findViewById(R.id.message_details_name);
            mToNameView = ((TextView) voiceContainer
                    .findViewById(R.id.message_details_to_name));
            mLocationView = ((TextView) voiceContainer
                    .findViewById(R.id.from_location));

            TextView dateTextView = (TextView) voiceContainer
                    .findViewById(R.id.message_details_date);
            dateTextView.setText(date.toString());

        } else if (mMessage.messageType.getValue() == MessageType.FAX.getValue()) {
            if (faxStub != null) {
                faxStub.inflate();
                showFaxControls = true;
            }

            if (faxContainer != null) {
                faxContainer.setVisibility(View.VISIBLE);
            } else {
                faxContainer = findViewById(R.id.messages_details_fax);
            }

            if (voiceContainer != null) {
                voiceContainer.setVisibility(View.GONE);
            }

            mTitleBar.setRightSecondImageResVisiblility(View.GONE);
            // The fax share icon is shown only when syncStatus is 2, the value isDownloaded tests;
            // the read icon is chosen the same way in both branches.
            if (mMessage.syncStatus == 2) {
                mTitleBar.setRightImageVisibility(View.VISIBLE);
                if (com.ixlevan.android.messages.MessageHandler.isRead(this, mMessage.msgId)) {
                    mTitleBar.setRightFirstImageRes(R.drawable.read_icon);
                } else {
                    mTitleBar.setRightFirstImageRes(R.drawable.unread_icon);
                }
            } else {
                mTitleBar.setRightImageVisibility(View.GONE);
                if (com.ixlevan.android.messages.MessageHandler.isRead(this, mMessage.msgId)) {
                    mTitleBar.setRightFirstImageRes(R.drawable.read_icon);
                } else {
                    mTitleBar.setRightFirstImageRes(R.drawable.unread_icon);
                }
            }

            title.setText(R.string.fax_info_title);

            showFaxPageCount();
            AudioPlayer.getInstance().unFocus();

            nameTextView = (ExpandableTextView) faxContainer
                    .findViewById(R.id.message_details_name);
            mToNameView = ((TextView) faxContainer
                    .findViewById(R.id.message_details_to_name));
            mLocationView = ((TextView) faxContainer
                    .findViewById(R.id.from_location));
            TextView dateTextView = (TextView) faxContainer
                    .findViewById(R.id.message_details_date);
            dateTextView.setText(date.toString());
        }

        seekBar = (SeekBar) findViewById(R.id.playback_seekbar);
        if (seekBar != null) {
            seekBar.setThumbOffset(getResources().getInteger(R.integer.VOICE_MESSAGE_DETAIL_SEEKBAR_THUMB_OFFSET));
        }
        mSpeakerControl = (ImageView) findViewById(R.id.btnSpeaker);
        if (mSpeakerControl != null) {
            // Starts with the speaker-on description; updateSpeakerButton and updateSpeakerImage
            // correct it from the real route.
            setSpeakerDescription(true);
        }
        playButton = (RCRoundButtonWithText) findViewById(R.id.playback_btnPlay);

        // Unread messages color the sender name and its label with the title-bar color; read ones
        // use the normal text colors.
        if (com.ixlevan.android.messages.MessageHandler.isRead(this, mMessage.msgId)) {
            nameTextView.setTextColor(getResources().getColor(R.color.text_color_main));
            TextView nameTextLabel = (TextView) findViewById(R.id.message_details_from_name_label);
            nameTextLabel.setTextColor(getResources().getColor(R.color.text_secondary));
        } else {
            nameTextView.setTextColor(getResources().getColor(R.color.bgTitleBar));
            TextView nameTextLabel = (TextView) findViewById(R.id.message_details_from_name_label);
            nameTextLabel.setTextColor(getResources().getColor(R.color.bgTitleBar));
        }

        btnViewView = (RCRoundButtonWithText) findViewById(R.id.btnView);

        // Must run after seekBar, mSpeakerControl, playButton and btnViewView are looked up,
        // because the voice and fax control setup uses them.
        refreshControls(refreshAll);

        nameTextView.setText(mMessage.displayName);
        nameTextView.setContentDescription(PhoneNumberUtils2.spaceOutDigits(mMessage.displayName));
        TextView toNameLabel = (TextView) findViewById(R.id.message_details_to_label);

        mToNameView.setVisibility(View.VISIBLE);
        toNameLabel.setVisibility(View.VISIBLE);
        // The recipient line prefers the extension phone, then the formatted toPhone, and hides
        // both the value and its label when neither is set.
        if (!TextUtils.isEmpty(mMessage.toExtPhone)) {
            mToNameView.setText(mMessage.toExtPhone);
            mToNameView.setContentDescription(PhoneNumberUtils2.spaceOutDigits(mMessage.toExtPhone));
        } else if (!TextUtils.isEmpty(mMessage.toPhone)) {
            mToNameView.setText(PhoneParserProvider.formatLocalCanonical(mMessage.toPhone));
            mToNameView.setContentDescription(PhoneNumberUtils2.spaceOutDigits(PhoneParserProvider.formatLocalCanonical(mMessage.toPhone)));
        } else {
            mToNameView.setVisibility(View.GONE);
            toNameLabel.setVisibility(View.GONE);
        }

        mLocationView.setText(mMessage.fromLocation);
        // The sender location is announced by screen readers only when it is non-empty.
        if (!TextUtils.isEmpty(mMessage.fromLocation)) {
            mLocationView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mLocationView.setContentDescription(getString(R.string.accessibility_sender_address, mMessage.fromLocation));
        } else {
            mLocationView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        updateMessageCounter();

        // Skipped during the initial bind so that onResume performs the only autoplay for the
        // first message.
        if (!this.pendingInitialUpdate) {
            autoPlayIfAllowed(playAutomatically, canPlay, false);
        }

        if (transcriptionEnabled) {
            // The first time a message with transcription in MANUAL_DOWNLOAD state is shown, the
            // download starts without a tap.
            if (refreshAll && getTranscriptionState() == TranscriptionState.MANUAL_DOWNLOAD) {
                downloadMessage();
            }
        }

        // These flags are true only when a stub was inflated in this call, so listeners are
        // attached once per type.
        if (showFaxControls) {
            bindViewAndLoadButtons();
        }

        if (showVoiceControls) {
            bindPlaybackButtons();
        }

        if (com.ixlevan.android.messages.MessageHandler.isRead(this, mMessage.msgId)) {
            mTitleBar.setRightFirstImageDesc(getString(R.string.accessibility_mark_as_read));
        } else {
            mTitleBar.setRightFirstImageDesc(getString(R.string.accessibility_mark_as_unread));
        }
    }

    private void autoPlayIfAllowed(boolean playAutomatically, boolean canPlay, boolean requestFocus) {
        // Nothing plays while TalkBack is on. When canPlay is false it is recomputed as "app in
        // foreground and window focused", through isNetworkUnavailable. Only a downloaded
        // voicemail can play. Example: updateView(false, false) from onCursorLoaded has
        // playAutomatically false, so it only logs.
        if (!DeviceUtils.isTalkBackEnabled()) {
            final boolean hasExternalStorage = FileUtils.isStorageMounted();

            if (!canPlay) {
                canPlay = !isNetworkUnavailable() && hasWindowFocus();
                Logger3.verbose(TAG, "canPlay = " + canPlay);
            }

            if (playAutomatically && canPlay) {
                Logger3.info(TAG, "Playing");
                // Without mounted storage, the storage error dialog replaces playback and is shown
                // once per activity instance because of playerErrorShown.
                if (mMessage != null && !hasExternalStorage && !playerErrorShown) {
                    Logger3.info(TAG, "SD Card error dialog showing");
                    showStorageErrorDialog();
                    playerErrorShown = true;
                } else if (mMessage != null && mMessage.messageType.getValue() == MessageType.VOICE.getValue() && isDownloaded()) {
                    if (mMessage.readStatus == 0) {
                        FlurryEvents.logEvent("Voicemail Played");
                    }
                    Logger3.info(TAG, "Auto-playing");
                    // On API 23 and above, autoplay also needs the storage permission; it is never
                    // requested from here, so a missing grant just skips playback.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        togglePlayPause(true, requestFocus);
                    }
                }
            } else {
                Logger3.info(TAG, "No playing.");
            }
        }
    }

    private void showFaxPageCount() {
        TextView pages = (TextView) findViewById(R.id.message_details_pages);
        pages.setVisibility(View.VISIBLE);
        // For a fax, duration holds the page count; any value above 1 uses the plural string, and
        // 0 or 1 uses the singular one.
        pages.setText(mMessage.duration > 1 ? getResources().getString(
                R.string.fax_pages, mMessage.duration) : getResources()
                .getString(R.string.fax_page, mMessage.duration));
    }

    private void showStorageErrorDialog() {
        AppAlertDialog.createKeyBlockingBuilder(this)
                .setNegativeButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        })
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(R.string.messages_storage_error_title)
                .setMessage(StorageStateReceiver.getErrorMessage(this)).show();
    }

    private void showNoConnectionDialog() {
        if (!canShowErrors) {
            return;
        }

        // A dialog that is already showing is reused instead of stacking another one; this matters
        // because getTranscriptionState calls this method during every bind while offline.
        if (noConnectionDialog == null || !noConnectionDialog.isShowing()) {
            noConnectionDialog = AppAlertDialog.createKeyBlockingBuilder(this)
                    .setNegativeButton(R.string.dialog_btn_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setIcon(R.drawable.symbol_exclamation)
                    .setTitle(getString(R.string.error_code_alert_no_connection_title))
                    .setMessage(getString(R.string.send_message_error_network)).create();
            noConnectionDialog.show();
        }
    }

    private void markAsReadIfNeeded() {
        // Only a message with readStatus 0 is toggled, and only when the network is up; the toggle
        // runs on a new thread and reads mMessage when the thread runs.
        final int readStatus = mMessage.readStatus;
        final boolean networkAvailable = NetworkUtils.isNetworkAvailable();

        Logger2.debug(TAG, "setReadStatus(): msg read status: " + readStatus
                + "; network_available: " + networkAvailable);

        if (readStatus == 0) {
            if (networkAvailable) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        com.ixlevan.android.messages.MessageHandler
                                .toggleReadStatus(MessageDetailActivity.this,
                                        mMessage.msgId);
                    }
                }).start();
            }
        }
    }

    private void refreshControls(boolean refresh) {
        final boolean sdcardAvailable = FileUtils.isStorageMounted();

        // A full refresh stops the shared player before the controls are redrawn, so audio from
        // the previous message does not continue.
        if (refresh) {
            AudioPlayer.getInstance().stop();
        }

        layoutActionButtons();

        if (mMessage.messageType.getValue() == MessageType.VOICE.getValue()) {
            setVoiceMessageControls(refresh, sdcardAvailable);
        } else if (mMessage.messageType.getValue() == MessageType.FAX.getValue()) {
            updateFaxControls(sdcardAvailable);
        }
    }

    /**
     * Returning true tells MediaPlayer the error was handled, so its completion listener is not
     * called after an error.
     */
    private MediaPlayer.OnErrorListener createPlayerErrorListener() {
        return new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showPlayerErrorDialog();
                releaseProximity();
                return true;
            }
        };
    }

    private void showPlayerErrorDialog() {
        // The play icon and label are reset first so the button no longer shows pause once
        // playback has failed.
        playButton.setImageResource(playIconRes);
        playButton.setText(R.string.accessibility_play);

        Logger3.warn(TAG, "Can't play message error dialog is shown");
        AppAlertDialog.createKeyBlockingBuilder(this)
                .setNegativeButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        })
                .setTitle(R.string.player_error)
                .setMessage(R.string.cannot_play_voice_message).show();
    }

    private void setVoiceMessageControls(boolean refresh, boolean sdcardAvailable) {
        Logger3.info(TAG, "setVoiceMessageControls");
        // A fax reaching this method throws at once rather than binding controls that exist only
        // in the voicemail layout.
        if (mMessage.messageType.getValue() != MessageType.VOICE.getValue()) {
            throw new IllegalStateException("this method should not be invoked for fax");
        }

        TextView durationView = (TextView) findViewById(R.id.playback_txtTotalDuration);
        // duration is in seconds and formatTime takes milliseconds; for example 65 becomes 65000
        // before formatting.
        final String totalDuration = AudioPlayer.formatTime(mMessage.duration * 1000);
        durationView.setText(totalDuration);
        durationView.setVisibility(View.VISIBLE);
        durationView.setContentDescription(getString(R.string.accessibility_total_time, PhoneNumberUtils2.toAccessibleDuration(totalDuration)));

        if (refresh) {
            TextView playedDuration = (TextView) findViewById(R.id.playback_txtPlayedDuration);
            playedDuration.setText(AudioPlayer.formatTime(0));
            playedDuration.setContentDescription(getString(R.string.accessibility_current_time, PhoneNumberUtils2.toAccessibleDuration(AudioPlayer.formatTime(0))));
            playedDuration.setVisibility(View.VISIBLE);
        }

        TranscriptionState transcriptionState = getTranscriptionState();

        mSpeakerControl.setVisibility(View.VISIBLE);

        // With TalkBack on, audio is forced to the speaker and the button is redrawn to match.
        if (DeviceUtils.isTalkBackEnabled()) {
            AudioPlayer.getInstance().routeSpeaker();
            updateSpeakerButton();
        }

        if (sdcardAvailable) {
            findViewById(R.id.playback_sdcard_error_text).setVisibility(View.GONE);
            mTitleBar.setRightSecondImageResVisiblility(View.GONE);
            // Order matters: isDownloaded is tested first, then local loading or queuing, then not
            // downloaded or requested. A message matching none of these leaves the spinner and
            // download button as they were.
            if (isDownloaded()) {
                setPlaybackVisibility(View.GONE, View.GONE);
                mTitleBar.setRightImageVisibility(View.VISIBLE);
                seekBar.setEnabled(true);
                updateSpeakerImage();
                if (!AudioPlayer.getInstance().isPlaying()) {
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setImageResource(playIconRes);
                    playButton.setText(R.string.accessibility_play);
                }
            } else if (isLocallyLoaded()) {
                setPlaybackVisibility(View.VISIBLE, View.GONE);
                hidePlayButtonAndResetSeekBar();
            } else if (isNotDownloaded() || isDownloadRequested()) {
                setPlaybackVisibility(View.GONE, View.VISIBLE);
                autoDownloadIfPending();
                hidePlayButtonAndResetSeekBar();
            }

            boolean playerControlsVisible = shouldShowPlayerControls();

            findViewById(R.id.playback_controls).setVisibility(playerControlsVisible ? View.VISIBLE : View.GONE);

            // autoDownloadPending is cleared before autoplay, so finishing a download triggers
            // playback once.
            if (playerControlsVisible && autoDownloadPending) {
                Logger3.error(TAG, "auto play after download");
                autoDownloadPending = false;
                autoPlayIfAllowed(true, true, true);
            }

            if (transcriptionEnabled) {
                // In MANUAL_DOWNLOAD state, the download button shows unless syncStatus is 1, the
                // "retrieve preview" text shows unless syncStatus is 0 or 3, and the spinner shows
                // when syncStatus is 1. Example: MANUAL_DOWNLOAD with syncStatus 1 hides the
                // button and shows both the text and the spinner.
                findViewById(R.id.transcript_btn_download_container).setVisibility(transcriptionState == TranscriptionState.MANUAL_DOWNLOAD && mMessage.syncStatus != 1 ? View.VISIBLE : View.GONE);

                findViewById(R.id.retrieve_preview).setVisibility(transcriptionState == TranscriptionState.MANUAL_DOWNLOAD && mMessage.syncStatus != 0 && mMessage.syncStatus != 3 ? View.VISIBLE : View.GONE);

                findViewById(R.id.transcript_pro_loading).setVisibility(transcriptionState == TranscriptionState.LOADING_PROGRESS || (mMessage.syncStatus == 1 && transcriptionState == TranscriptionState.MANUAL_DOWNLOAD) ? View.VISIBLE : View.GONE);

                findViewById(R.id.transcript_content).setVisibility(transcriptionState == TranscriptionState.LOADED || transcriptionState == TranscriptionState.LOADED_PARTIALLY ? View.VISIBLE : View.GONE);

                findViewById(R.id.transcript_unavailable).setVisibility(transcriptionState == TranscriptionState.UNAVAILABLE ? View.VISIBLE : View.GONE);
            }

        } else {
            // Storage is missing: a downloaded message keeps its play button, otherwise the
            // download button is shown disabled; the transcript download is disabled, the storage
            // error text is shown, and the read toggle is hidden.
            findViewById(R.id.playback_proLoading).setVisibility(View.GONE);
            if (isDownloaded()) {
                playButton.setVisibility(View.VISIBLE);
                findViewById(R.id.playback_btnDownload).setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.GONE);
                findViewById(R.id.playback_btnDownload).setVisibility(View.VISIBLE);
                findViewById(R.id.playback_btnDownload).setEnabled(false);
            }

            boolean playerControlsVisible = shouldShowPlayerControls();

            findViewById(R.id.playback_controls).setVisibility(playerControlsVisible ? View.VISIBLE : View.GONE);

            if (transcriptionEnabled) {
                findViewById(R.id.transcript_btn_download).setEnabled(false);
                findViewById(R.id.transcript_btn_download_container).setVisibility(transcriptionState == TranscriptionState.MANUAL_DOWNLOAD && mMessage.syncStatus != 1 ? View.VISIBLE : View.GONE);
                findViewById(R.id.retrieve_preview).setVisibility(transcriptionState == TranscriptionState.MANUAL_DOWNLOAD && mMessage.syncStatus != 0 && mMessage.syncStatus != 3 ? View.VISIBLE : View.GONE);

                findViewById(R.id.transcript_pro_loading).setVisibility(transcriptionState == TranscriptionState.LOADING_PROGRESS || (mMessage.syncStatus == 1 && transcriptionState == TranscriptionState.MANUAL_DOWNLOAD) ? View.VISIBLE : View.GONE);

                findViewById(R.id.transcript_content).setVisibility(transcriptionState == TranscriptionState.LOADED || transcriptionState == TranscriptionState.LOADED_PARTIALLY ? View.VISIBLE : View.GONE);

                findViewById(R.id.transcript_unavailable).setVisibility(transcriptionState == TranscriptionState.UNAVAILABLE ? View.VISIBLE : View.GONE);
            }

            findViewById(R.id.playback_sdcard_error_text).setVisibility(View.VISIBLE);
            mTitleBar.setRightFirstImageResVisiblility(View.GONE);
            showPlaybackError();
        }
    }

    private void hidePlayButtonAndResetSeekBar() {
        // The button is hidden at once; the seek bar reset goes through the background thread and
        // back to mHandler, so it runs on the main thread after the current bind and does nothing
        // if the screen was destroyed first.
        playButton.setVisibility(View.GONE);
        ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage(MSG_AUDIO_PLAYBACK_SEEK_BAR_RESET);
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    private void autoDownloadIfPending() {
        if (this.autoPlayFlag) {
            Logger3.error(TAG, "autoDownHandle");
            this.autoDownloadPending = true;
            this.autoPlayFlag = false;
            downloadMessage();
        }
    }

    private void setPlaybackVisibility(int proLoading, int downloadControls) {
        findViewById(R.id.playback_proLoading).setVisibility(proLoading);
        findViewById(R.id.playback_btnDownload).setVisibility(downloadControls);
    }

    /**
     * These predicates read syncStatus as 0, 2, 1 or 3; isLocallyLoaded is also true while the
     * body is queued for download in MessageHandler, so the spinner shows right after loadMessage
     * enqueues it.
     */
    private boolean isNotDownloaded() {
        return mMessage.syncStatus == 0;
    }

    private boolean isDownloaded() {
        return mMessage.syncStatus == 2;
    }

    private boolean isLocallyLoaded() {
        return mMessage.syncStatus == 1 || com.ixlevan.android.messages.MessageHandler.isQueued(this, mMessage.msgId, 1);
    }

    private boolean isDownloadRequested() {
        return mMessage.syncStatus == 3;
    }

    private void updateFaxControls(boolean sdcardAvailable) {
        findViewById(R.id.playback_sdcard_error_text).setVisibility(View.GONE);
        findViewById(R.id.btnView).setEnabled(true);
        if (sdcardAvailable) {
            if (isDownloaded()) {
                setFaxControlsVisibility(View.VISIBLE, View.GONE, View.GONE);
                // Only after the user pressed Load with TalkBack on: the finished download is
                // announced, and one second later focus moves to the View button with a focus
                // event so screen readers land there.
                if (downloadRequested && DeviceUtils.isTalkBackEnabled()) {
                    downloadRequested = false;
                    findViewById(R.id.btnView).announceForAccessibility(getString(R.string.accessibility_downloaded));
                    findViewById(R.id.btnView).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.btnView).requestFocus();
                            findViewById(R.id.btnView).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 1000);
                }
            } else if (isLocallyLoaded()) {
                setFaxControlsVisibility(View.GONE, View.GONE, View.VISIBLE);
            } else if (isNotDownloaded() || isDownloadRequested()) {
                // Load is re-enabled here because loadMessage turns off its clicks for a fax while
                // the download is running.
                setFaxControlsVisibility(View.GONE, View.VISIBLE, View.GONE);
                findViewById(R.id.btnLoad).setEnabled(true);
                findViewById(R.id.btnLoad).setClickable(true);
            }
        } else {
            if (isDownloaded()) {
                setFaxControlsVisibility(View.VISIBLE, View.GONE, View.GONE);
                findViewById(R.id.btnView).setEnabled(false);
            } else {
                setFaxControlsVisibility(View.GONE, View.VISIBLE, View.GONE);
                findViewById(R.id.btnLoad).setEnabled(false);
            }

            findViewById(R.id.playback_sdcard_error_text).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.playback_sdcard_error_text))
                    .setText(getString(R.string.messages_storage_cannot_load_fax));
        }
    }

    /**
     * Picks the "cannot play" text when the file is already downloaded and the "cannot load" text
     * otherwise.
     */
    private void showPlaybackError() {
        ((TextView) findViewById(R.id.playback_sdcard_error_text))
                .setText(isDownloaded() ? getString(R.string.messages_storage_cannot_playback)
                        : getString(R.string.messages_storage_cannot_load));
    }

    private void updateSpeakerImage() {
        if (mSpeakerControl != null) {
            // On a tablet the control only shows the headset state and is disabled. On a phone it
            // shows the speaker only when speakerphone is on and the control is enabled;
            // HeadsetReceiver disables it while a headset is plugged in.
            if (ActivityUtils.isTablet()) {
                mSpeakerControl.setImageDrawable(getResources().getDrawable(
                        !mHeadsetInfoReceiver.isConnected() ? R.drawable.player_action_speaker
                                : R.drawable.player_action_headset));
                mSpeakerControl.setEnabled(false);
            } else { // phone
                if (AudioPlayer.getInstance().isSpeakerphoneOn() && mSpeakerControl.isEnabled()) {
                    mSpeakerControl.setImageDrawable(getResources().getDrawable(
                            R.drawable.player_action_speaker));
                    setSpeakerDescription(true);
                } else {
                    mSpeakerControl.setImageDrawable(getResources().getDrawable(
                            R.drawable.player_action_headset));
                    setSpeakerDescription(false);
                }
            }
        }
    }

    private void setFaxControlsVisibility(int btnView, int btnLoad,
            int proBarLoading) {
        // The whole fax controls container is hidden when all three controls are GONE, so no empty
        // space is left.
        if (btnView == View.GONE && btnLoad == View.GONE && proBarLoading == View.GONE) {
            findViewById(R.id.fax_controls_container).setVisibility(View.GONE);
        } else {
            findViewById(R.id.fax_controls_container).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.btnView).setVisibility(btnView);
        findViewById(R.id.btnLoad).setVisibility(btnLoad);
        findViewById(R.id.proBarLoading).setVisibility(proBarLoading);
    }

    private void bindAllButtons() {
        bindPrevButton();
        bindNextButton();
        bindCallButton();
        bindSmsButton();
        bindDeleteButton();
        bindDropDownMenu();
    }

    private void bindPlaybackButtons() {
        bindPlayButton();
        bindDownloadButtons();
        bindSpeakerButton();
    }

    private void bindViewAndLoadButtons() {
        bindViewButton();
        bindLoadButton();
    }

    private void bindDropDownMenu() {
        // Item ids are string resource ids; showForwardMenu builds items with the same ids that
        // this listener compares against.
        mMenuController
                .setOnDropdownClickListener(new RightDropDownDialog.OnDropdownClickListener() {
                    @Override
                    public void onDismiss() {
                    }

                    @Override
                    @SuppressLint("NewApi")
                    public void onItemClick(int opResourceId) {
                        if (opResourceId == R.string.messageview_mark_opened) {
                            FlurryEvents.logEventWithParam("Mark unopened", "Voicemail");
                            if (com.ixlevan.android.messages.MessageHandler.isRead(MessageDetailActivity.this, mMessage.msgId)) {
                                if (mMessage.messageType.getValue() == MessageType.VOICE.getValue()) {
                                    logVoiceMenuAction("Mark Unread");
                                } else {
                                    logFaxMenuAction("Mark Unread");
                                }
                            } else {
                                if (mMessage.messageType.getValue() == MessageType.VOICE.getValue()) {
                                    logVoiceMenuAction("Mark Read");
                                } else {
                                    logFaxMenuAction("Mark Read");
                                }
                            }
                            com.ixlevan.android.messages.MessageHandler.toggleReadStatus(MessageDetailActivity.this, mMessage.msgId);
                        } else if (opResourceId == R.string.messageview_menu_forward_as_fax) {
                            if (DeviceUtils.isMarshmallowOrAbove()
                                    && checkSelfPermission(permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{ permission.READ_EXTERNAL_STORAGE,
                                        permission.WRITE_EXTERNAL_STORAGE}, OP_REQUEST_CODE_FORWARD_AS_FAX);
                            } else {
                                forwardAsFax();
                            }
                        } else if (opResourceId == R.string.fax_preview_menu_open_in_external_viewer) {
                            logFaxMenuAction("Open With");
                            // When the menu was built by showForwardMenu, the viewer dialog
                            // already exists; this covers the case where it does not.
                            if (openModeDialog == null) {
                                prepareExternalViewer();
                            }
                            openModeDialog.show(false, true);
                        } else if (opResourceId == R.string.messageview_menu_forward_as_email) {
                            // The menu is dismissed before a possible permission prompt so the
                            // prompt is not drawn under it.
                            mMenuController.dismiss();
                            if (DeviceUtils.isMarshmallowOrAbove()
                                    && checkSelfPermission(permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(
                                        new String[] {
                                                permission.READ_EXTERNAL_STORAGE,
                                                permission.WRITE_EXTERNAL_STORAGE },
                                        OP_REQUEST_CODE_FORWARD_AS_EMAIL);
                            } else {
                                MessageUtils.forwardByEmail(
                                        MessageDetailActivity.this, mMessage);
                                logFaxMenuAction("Forward As Email");
                            }
                        }
                    }
                });

    }

    private void forwardAsFax() {
        // When fax-out is not enabled for the account, only a notice is shown. Otherwise the local
        // attachment path and an origin code are passed to the fax composer.
        if (!FaxOutFeature.getInstance().isFaxOutEnabled(MessageDetailActivity.this)) {
            FaxOutDialogs.showFaxOutNotAllowed(MessageDetailActivity.this);
        } else {
            logFaxMenuAction("Forward As Fax");
            FlurryEvents.logEventWithNamedParam("Forward Fax",
                    "Way of Sending Fax", "Send as Fax");

            String localFileStoragePath = getAttachmentPath();

            Intent intent = new Intent(MessageDetailActivity.this, FaxOutMainActivity.class);
            intent.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_PATH", localFileStoragePath);
            intent.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ENTRIES", "Forward Fax in Fax Details Screen");
            intent.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ATTACHMENT_FROM", 8);
            startActivity(intent);
        }
    }

    private void bindDeleteButton() {
        com.appdynamics.eumagent.runtime.g.a(findViewById(R.id.btnTrash),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger3.info(TAG, "User: Menu: Delete");
                        // Voice playback is paused before the confirmation so audio stops while
                        // the dialog is up.
                        if (MessageType.VOICE.equals(mMessage.messageType)) {
                            FlurryEvents.logEvent("Delete Voicemail From Voicemail Player Screen");
                        } else if (MessageType.FAX.equals(mMessage.messageType)) {
                            FlurryEvents.logEvent("Delete Fax From Fax Detail Screen");
                        }
                        if (MessageType.VOICE.equals(mMessage.messageType)) {
                            AudioPlayer.getInstance().pause();
                            playButton.setImageResource(playIconRes);
                            playButton.setText(R.string.accessibility_play);
                        }

                        MessageUtils.confirmDeleteMessage(MessageDetailActivity.this, mMessage,
                                new MessageUtils.DeleteCallback() {
                                    @Override
                                    public void onBeforeDelete() {
                                        // Runs before deletion: the cursor moves to the next row,
                                        // and 500 ms later the screen shows it. If there is no
                                        // next row, the screen closes after 300 ms. Pending copies
                                        // of the same message are removed first so repeated
                                        // deletes leave one scheduled action.
                                        if (mMessageCursor.moveToNext()) {
                                            mDeleteHandler.removeMessages(MSG_UPDATE_MESSAGE_ID);
                                            mMessageId = mMessageCursor.getLong(COLUMN_INDEX_MSG_ID);
                                            mMessagePosition = mMessageCursor.getPosition();
                                            mDeleteHandler.sendEmptyMessageDelayed(MSG_UPDATE_MESSAGE_ID,
                                                    MESSAGE_DELETE_HANDLER_DELAY_MS + 200);
                                        } else {
                                            mDeleteHandler.removeMessages(MSG_FINISH_ACTIVITY);
                                            mDeleteHandler.sendEmptyMessageDelayed(MSG_FINISH_ACTIVITY,
                                                    MESSAGE_DELETE_HANDLER_DELAY_MS);
                                        }
                                    }
                                });

                    }
                });
    }

    private void bindSpeakerButton() {
        if (mSpeakerControl != null) {
            com.appdynamics.eumagent.runtime.g.a(mSpeakerControl,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Ignored during any active call so the call's routing is not changed.
                            // Playback is paused, the route flipped, the button and saved state
                            // updated, and playback resumed if it was running.
                            if (!hasActiveCall()) {
                                boolean isPlaying = false;
                                if (AudioPlayer.getInstance().isPlaying()) {
                                    AudioPlayer.getInstance().pause();
                                    isPlaying = true;
                                }

                                Logger3.info(TAG, "User: Speaker");
                                Logger3.info(TAG, "User:before set Speaker, Speaker = "
                                            + AudioPlayer.getInstance().isSpeakerphoneOn());
                                if (AudioPlayer.getInstance().isSpeakerphoneOn()) {
                                    AudioPlayer.getInstance().routeInternal();
                                    FlurryEvents.logEventWithParam("Speaker", "On");
                                } else {
                                    AudioPlayer.getInstance().routeSpeaker();
                                    FlurryEvents.logEventWithParam("Speaker", "Off");
                                }
                                Logger3.info(TAG, "User: after set Speaker" +
                                            "Speaker = " + AudioPlayer.getInstance().isSpeakerphoneOn());
                                updateSpeakerButton();
                                updateSpeakerState();
                                if (isPlaying) {
                                    AudioPlayer.getInstance().resume();
                                }
                            }
                        }
                    });
        }
    }

    private void bindLoadButton() {
        com.appdynamics.eumagent.runtime.g.a(findViewById(R.id.btnLoad)
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // downloadRequested lets updateFaxControls announce completion and move
                        // focus to View when TalkBack is on.
                        downloadMessage();
                        downloadRequested = true;
                        findViewById(R.id.btnLoad).announceForAccessibility(getString(R.string.accessibility_downloading));
                    }
                });
    }

    private void bindDownloadButtons() {
        com.appdynamics.eumagent.runtime.g.a(findViewById(R.id.playback_btnDownload),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger3.error(TAG, "down load click");
                        // The analytics label depends on whether the transcript is downloaded
                        // along with the audio; the download runs whatever the status.
                        if (mMessage.syncStatus == 0
                                || mMessage.syncStatus == 3) {
                            if (getTranscriptionState() == TranscriptionState.MANUAL_DOWNLOAD) {
                                FlurryEvents.logEvent("Initiate Download of Transcript and Audio File");
                            } else {
                                FlurryEvents.logEvent("Initiate Download of Audio File");
                            }
                        }
                        downloadMessage();
                    }
                });

        if (transcriptionEnabled) {
            com.appdynamics.eumagent.runtime.g.a(findViewById(R.id.transcript_btn_download), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When player controls are hidden, this download fetches the audio as well as
                    // the transcript, which the analytics label reflects.
                    if (!shouldShowPlayerControls()) {
                        FlurryEvents.logEvent("Initiate Download of Transcript and Audio File");
                    } else {
                        FlurryEvents.logEvent("Initiate Download of Transcript");
                    }

                    downloadMessage();
                }
            });
        }
    }

    private void bindPlayButton() {
        com.appdynamics.eumagent.runtime.g.a(playButton,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On API 23 and above, a missing storage grant turns the click into a
                        // permission request with code PLAY_VOICE_MESSAGE, and
                        // handlePermissionResult then toggles playback.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && checkSelfPermission(permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[] { permission.READ_EXTERNAL_STORAGE,
                                    permission.WRITE_EXTERNAL_STORAGE }, OP_REQUEST_CODE_PLAY_VOICE_MESSAGE);
                        } else {
                            togglePlayPause(false, false);
                        }
                    }
                });
    }

    private void togglePlayPause(boolean autoPlay, boolean requestFocus) {
        Logger3.info(TAG, "User: Play/Pause");
        // A player that is not prepared starts a fresh playback of this message's file; a prepared
        // one is paused or resumed.
        if (!AudioPlayer.getInstance().isPrepared()) {
            FlurryEvents.logEventWithNamedParam("PlayVoicemail", "Entries", "Voicemail Detail Screen");
            startPlayback(autoPlay, requestFocus);
        } else {
            if (AudioPlayer.getInstance().isPlaying()) {
                pausePlayback(false);
            } else {
                resumePlayback();
            }
        }
    }

    private void routeAudioIfNeeded() {
        // Saved routing is not applied with TalkBack on, where setVoiceMessageControls forces the
        // speaker, or during a call.
        if (!DeviceUtils.isTalkBackEnabled() && !hasActiveCall()) {
            routeAudioOnStart();
        }
    }

    private void startPlayback(boolean autoPlay, boolean requestFocus) {
        final File audioFile = new File(getAttachmentPath());
        if (!audioFile.exists()) {
            Logger3.error(TAG, "View file failed, file is null or not exists.");
            // A missing file shows the not-found dialog only for user plays or focus-requesting
            // autoplay. Example: the autoplay in bindMessageDetails calls togglePlayPause(true,
            // false), so a missing file fails without a dialog.
            if (requestFocus || !autoPlay) {
                MessageUtils.showFileNotFound(this);
            }
        } else {
            Logger3.info(TAG, "Media player. path=" + audioFile.getAbsolutePath());
            AudioPlayer.getInstance().focus();
            routeAudioIfNeeded();
            acquireProximity();

            // A negative return from play means it could not start, which shows the same error
            // dialog as a MediaPlayer error.
            if (AudioPlayer.getInstance().play(audioFile.getAbsolutePath(),
                    createCompletionListener(),
                    createPlayerErrorListener(),
                    createPreparedListener(), this) < 0) {
                showPlayerErrorDialog();
            }
        }
    }

    private void resumePlayback() {
        // Resume and pause act only while the play button is on screen, so they do nothing while
        // the button is hidden for a download in progress.
        if (playButton != null && playButton.isShown()) {
            Logger3.info(TAG, "Media resume.");
            AudioPlayer.getInstance().focus();
            routeAudioIfNeeded();
            playButton.setImageResource(pauseIconRes);
            playButton.setText(R.string.accessibility_pause);
            AudioPlayer.getInstance().resume();
            acquireProximity();
        }
    }

    public void pausePlayback(boolean keepFocus) {
        if (playButton != null && playButton.isShown()) {
            Logger3.info(TAG, "Media pause.");
            // keepFocus is true only while the user drags the seek bar, so audio focus is held
            // across the pause and resume.
            if (!keepFocus) {
                AudioPlayer.getInstance().unFocus();
            }
            playButton.setImageResource(playIconRes);
            playButton.setText(R.string.accessibility_play);
            AudioPlayer.getInstance().pause();
            routeAudioIfNeeded();
            releaseProximity();
        }
    }

    private void showDurationViews() {
        findViewById(R.id.playback_txtTotalDuration).setVisibility(View.VISIBLE);
        findViewById(R.id.playback_txtPlayedDuration)
                .setVisibility(View.VISIBLE);
    }

    private SeekBar.OnSeekBarChangeListener createSeekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // The time label is taken from the player's current position rather than from
                // progress, and the same text is given to screen readers.
                String currentPosition = AudioPlayer.getInstance().getCurrentPositionText();
                ((TextView) findViewById(R.id.playback_txtPlayedDuration))
                        .setText(currentPosition);
                ((TextView) findViewById(R.id.playback_txtPlayedDuration))
                        .setContentDescription(getString(R.string.accessibility_current_time, PhoneNumberUtils2.toAccessibleDuration(currentPosition)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging pauses playback but keeps focus; releasing seeks to the thumb position
                // and resumes.
                pausePlayback(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AudioPlayer.getInstance().seekTo(seekBar.getProgress());
                resumePlayback();
            }
        };
    }

    @Override
    public void setPlaybackProgress(int progress) {
        if (mMessage.messageType.getValue() != MessageType.VOICE.getValue()) {
            throw new IllegalStateException("this method should not be invoked for fax");
        }

        // Progress is in milliseconds, because onSelectionCountChanged sets the maximum to the
        // player duration.
        seekBar.setProgress(progress);
    }

    public void onSelectionCountChanged(int duration) {
        if (mMessage.messageType.getValue() != MessageType.VOICE.getValue()) {
            throw new IllegalStateException("this method should not be invoked for fax");
        }

        seekBar.setProgress(0);
        seekBar.setMax(duration);
    }

    private MediaPlayer.OnPreparedListener createPreparedListener() {
        return new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mMessage.messageType.getValue() != MessageType.VOICE.getValue()) {
                    Logger3.info(TAG, "this method should not be invoked for fax");
                    return;
                }

                // A null player means there is nothing to start, so the proximity screen lock
                // taken in startPlayback is released.
                if (mp == null) {
                    releaseProximity();
                    return;
                }

                int duration = mp.getDuration();

                Logger3.info("player", "duration = " + duration);

                mp.start();

                onSelectionCountChanged(duration);

                Logger3.info("player", "duration = " + duration);

                if (duration >= 0) {
                    // The measured duration is saved back as whole seconds through
                    // AudioPlayer.toSeconds, with -3 passed as the last argument.
                    MessageUtils.writeDuration(MessageDetailActivity.this,
                            mMessage.msgId, String.valueOf(AudioPlayer.toSeconds(duration)), -3);

                    seekBar.setOnSeekBarChangeListener(createSeekBarListener());

                    showDurationViews();

                    // A zero duration is shown as 1000 ms, so the total never reads as 0:00 for a
                    // prepared clip.
                    if (duration == 0) {
                        duration = 1000;
                    }

                    ((TextView) findViewById(R.id.playback_txtTotalDuration))
                            .setText(AudioPlayer.formatTime(duration));
                    playButton.setImageResource(pauseIconRes);
                    playButton.setText(R.string.accessibility_pause);
                } else {
                    // A negative duration is treated as a failed file: the proximity lock is
                    // released and the error dialog shown.
                    releaseProximity();
                    showPlayerErrorDialog();
                }
            }
        };
    }

    private MediaPlayer.OnCompletionListener createCompletionListener() {
        return new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mMessage.messageType.getValue() != MessageType.VOICE.getValue()) {
                    throw new IllegalStateException("this method should not be invoked for fax");
                }

                // After finishing, the player is rewound and reset. The seek bar shows full for
                // 500 ms, then returns to zero, and the button goes back to play.
                mp.seekTo(0);
                AudioPlayer.getInstance().reset();
                seekBar.setProgress(mp.getDuration());
                seekBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(0);
                    }
                }, 500);
                playButton.setImageResource(playIconRes);
                playButton.setText(R.string.accessibility_play);
                AudioPlayer.getInstance().unFocus();
                releaseProximity();
            }
        };
    }

    private String getAttachmentPath() {
        // The file location used for playback, viewing and sharing; updateView's old and new
        // directory check only decides when binding happens.
        return FileHelper.getMessageFilePath(this, String.valueOf(mMessage.msgId), mMessage.fileExtension);
    }

    private void bindViewButton() {
        com.appdynamics.eumagent.runtime.g.a(btnViewView,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && checkSelfPermission(permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(
                                    new String[]{ permission.READ_EXTERNAL_STORAGE,
                                            permission.WRITE_EXTERNAL_STORAGE },
                                    OP_REQUEST_CODE_VIEW_FAX);
                        } else {
                            viewFile();
                        }
                    }

                });
    }

    private void viewFile() {
        Logger3.info(TAG, "User: View");

        final File file = new File(getAttachmentPath());
        if (!file.exists()) {
            Logger3.error(TAG, "View file failed, file is null or not exists.");
            MessageUtils.showFileNotFound(this);
            return;
        }

        // The preview opens only when syncStatus is 2, even if a file exists at the path.
        if (mMessage.syncStatus == 2) {
           MessageUtils.showPdfPreview(mMessage, this);
        }
    }

    private void bindCallButton() {
        com.appdynamics.eumagent.runtime.g.a(findViewById(R.id.btnCall),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger3.info(TAG, "User: Call");
                        // Playback is paused before calling back. If the call starts while
                        // speakerphone is on, audio goes back to the earpiece.
                        AudioPlayer.getInstance().pause();
                        if (mMessage.messageType.getValue() == MessageType.VOICE.getValue()) {
                            playButton.setImageResource(playIconRes);
                            playButton.setText(R.string.accessibility_play);
                        }

                        boolean callBacked = MessageUtils.callBackMessageSender(MessageDetailActivity.this, mRingOutAgent, mMessage, mMessageCursor, getCallActionName());
                        if (callBacked && AudioPlayer.getInstance().isSpeakerphoneOn()) {
                            AudioPlayer.getInstance().routeInternal();
                        }
                    }
                });

    }

    private void bindSmsButton() {
        com.appdynamics.eumagent.runtime.g.a(findViewById(R.id.btnSms),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AudioPlayer.getInstance().pause();
                        // With a network, an SMS draft opens addressed to the parsed sender in
                        // E.164, or to no recipient when the number did not parse, with toPhone
                        // passed along in both cases; without one, an error dialog is shown unless
                        // the screen is closing.
                        if (ConnectivityChecker.getInstance().isNetworkReady(MessageDetailActivity.this)) {
                            String toNumber = mMessage.toPhone;

                            if (mMessage.phoneNumber != null) {
                                CreateNewMessageAgent smsMessageCreator = new CreateNewMessageAgent(
                                        MessageDetailActivity.this);
                                smsMessageCreator
                                        .openNewMessageWithDetails(mMessage.phoneNumber.getE164(),
                                                mMessage.displayName, null, 1,
                                                toNumber, getSmsActionName());
                            } else { // non-contact
                                CreateNewMessageAgent smsMessageCreator = new CreateNewMessageAgent(
                                        MessageDetailActivity.this);
                                smsMessageCreator.openNewMessageWithDetails(null,
                                        null, null, 1, toNumber, getSmsActionName());
                            }
                        } else {
                            AlertDialog alertDialog = AppAlertDialog.createKeyBlockingBuilder(
                                    MessageDetailActivity.this)
                                    .setTitle(R.string.sms_error_title_sms_error)
                                    .setMessage(R.string.sms_no_permissions)
                                    .setIcon(R.drawable.symbol_exclamation)
                                    .setPositiveButton(R.string.dialog_btn_ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).create();
                            if (!isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                });
    }

    private void bindNextButton() {
        com.appdynamics.eumagent.runtime.g.a(mNextBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                trackPageTurn();

                if (mMessageCursor != null) {
                    // The list is re-read before moving so deletions or additions are seen. With
                    // one row or fewer, the position is set to the count and only the counter is
                    // refreshed.
                    if (!mMessageCursor.requery()) {
                        Logger3.info(TAG, "left requery fair");
                    }
                    mMessagesCount = mMessageCursor.getCount();
                    if (mMessagesCount <= 1) {
                        mMessagePosition = mMessagesCount;
                        updateMessageCounter();
                        return;
                    }
                    // Resynchronizes the cursor to the saved position, then moves forward and
                    // wraps to the first row at the end. Example: at position 4 of 5 the next tap
                    // shows position 0, and the counter reads "1 of 5".
                    if (mMessagePosition >= 0
                            && mMessagePosition < mMessageCursor.getCount()) {
                        mMessageCursor.moveToPosition(mMessagePosition);
                    }
                    if (!mMessageCursor.moveToNext()) {
                        mMessageCursor.moveToFirst();
                    }
                    // The proximity lock from any running playback is released, and the expanded
                    // sender name is collapsed before the new message binds.
                    releaseProximity();
                    mMessageId = mMessageCursor.getLong(COLUMN_INDEX_MSG_ID);
                    mMessagePosition = mMessageCursor.getPosition();
                    nameTextView.collapse();
                    updateView(true, true);
                    markAsReadIfNeeded();
                }
            }
        });
    }

    private void trackPageTurn() {
        if (MessageType.VOICE.equals(mMessage.messageType)) {
            FlurryEvents.logEventWithNamedParam("Turn Pages", "Switch Messages From", "Voicemail");
        } else if (MessageType.FAX.equals(mMessage.messageType)) {
            FlurryEvents.logEventWithNamedParam("Turn Pages", "Switch Messages From", "Fax");
        }
    }

    private void updateMessageCounter() {
        TextView tvMessageCounter = (TextView) findViewById(R.id.message_counter);
        if (tvMessageCounter != null) {
            // Positions are zero-based, so position 2 of 7 messages shows "3", the localized
            // separator, then "7".
            tvMessageCounter.setText((mMessagePosition + 1)
                    + getString(R.string.of_in_message_detail) + mMessagesCount);
        }
    }

    private void bindPrevButton() {
        com.appdynamics.eumagent.runtime.g.a(mPrevBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Logger3.info(TAG, "User: Previous message");

                trackPageTurn();

                if (mMessageCursor != null) {
                    if (!mMessageCursor.requery()) {
                        Logger3.info(TAG, "left requery fail");
                    }
                    mMessagesCount = mMessageCursor.getCount();
                    if (mMessagesCount <= 1) {
                        mMessagePosition = mMessagesCount;
                        updateMessageCounter();
                        return;
                    }
                    if (mMessagePosition >= 0
                            && mMessagePosition < mMessageCursor.getCount()) {
                        mMessageCursor.moveToPosition(mMessagePosition);
                    }
                    // Same resync as the next button, but moving backward and wrapping from the
                    // first row to the last.
                    if (!mMessageCursor.moveToPrevious()) {
                        mMessageCursor.moveToLast();
                    }

                    releaseProximity();
                    mMessageId = mMessageCursor.getLong(COLUMN_INDEX_MSG_ID);
                    mMessagePosition = mMessageCursor.getPosition();
                    nameTextView.collapse();
                    updateView(true, true);
                    markAsReadIfNeeded();
                }
            }
        });
    }

    private void downloadMessage() {
        // On API 23 and above, a missing storage grant becomes a request with code DOWNLOAD, and
        // handlePermissionResult then calls loadMessage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Logger3.info(TAG, "User: Load--No storage Permission");
                requestPermissions(new String[] { permission.READ_EXTERNAL_STORAGE,
                        permission.WRITE_EXTERNAL_STORAGE }, OP_REQUEST_CODE_DOWNLOAD);
            } else {
                loadMessage();
            }
        } else {
            loadMessage();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was cancelled, so nothing happens. Codes outside the
        // OP_ range are not for this screen.
        if (grantResults == null || grantResults.length == 0) {
            return;
        }

        if (requestCode < OP_REQUEST_CODE_DOWNLOAD || requestCode > OP_REQUEST_CODE_FORWARD_AS_FAX) {
            return;
        }

        // Only the first result, READ_EXTERNAL_STORAGE in every request built here, decides the
        // outcome. A denial is logged as plain deny or as deny-and-don't-ask, depending on whether
        // the system would still show a rationale.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Logger3.info(TAG, "User grant storage Permission");
            handlePermissionResult(requestCode);
            FlurryEvents.logSystemPermissionDialog("Storage", permissionActionName(requestCode), "Allow");
        } else {
            Logger3.info(TAG, "User deny storage Permission");
            showPermissionDeniedDialog(requestCode);
            if (shouldShowRequestPermissionRationale(permission.READ_EXTERNAL_STORAGE)) {
                FlurryEvents.logSystemPermissionDialog("Storage", permissionActionName(requestCode), "Deny");
            } else {
                FlurryEvents.logSystemPermissionDialog("Storage", permissionActionName(requestCode),
                        "Deny & Don't show again");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showPermissionDeniedDialog(final int requestCode) {
        // The dialog cannot be dismissed by back or an outside tap. OK asks again while the system
        // allows it, otherwise opens this app's settings page with the same request code so
        // onActivityResult can re-check.
        AlertDialog alertDialog = AppAlertDialog.createKeyBlockingBuilder(this)
                .setTitle(R.string.permission_denied_alert_title_storage)
                .setMessage(String.format(getString(R.string.permission_denied_alert_content_storage),
                                getString(R.string.app_name)))
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (shouldShowRequestPermissionRationale(permission.READ_EXTERNAL_STORAGE)) {
                            requestPermissions(new String[] { permission.READ_EXTERNAL_STORAGE,
                                    permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                        } else {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, requestCode);
                        }
                        FlurryEvents.logCustomPermissionDialog("Storage", permissionActionName(requestCode), "OK");
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryEvents.logCustomPermissionDialog("Storage", permissionActionName(requestCode), "Cancel");
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void loadMessage() {
        Logger3.info(TAG, "User: Load");

        // Refuses with a dialog when the message is locally deleted or availability is non-zero,
        // since there is nothing to fetch.
        if (mMessage.locallyDeleted == 1
                || mMessage.availability != 0) {
            Logger3.warn(TAG, "Can't play deleted message error dialog is shown");
            AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(this)
                            .setTitle(R.string.cannot_download_title)
                            .setMessage(R.string.cannot_download_deleted_message)
                            .setNegativeButton(R.string.dialog_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
                                        }
                                    });
            builder.show();
            return;
        }

        // Queues the message body for download; the provider changes that follow reach the content
        // observers, which requery and rebind.
        com.ixlevan.android.messages.MessageHandler.enqueueBody(this, mMessage.msgId, 1);

        if (mMessage.messageType.getValue() == MessageType.FAX.getValue()) {
            // A fax's Load button stops taking clicks until updateFaxControls turns them back on.
            findViewById(R.id.btnLoad).setClickable(false);
        }

        // Full refresh so isLocallyLoaded, now true through the queue, switches the controls to
        // the loading state at once.
        refreshControls(true);
    }

    private void showForwardMenu() {
        ArrayList<DropDownItem> data = new ArrayList<DropDownItem>();

        // Share and forward options appear only for a downloaded file with mounted storage, and
        // fax forwarding also needs fax-out to be enabled. If neither condition holds, the menu
        // opens with no items.
        if (isDownloaded() && FileUtils.isStorageMounted()) {
            data.add(new DropDownItem(getString(R.string.message_share_to), R.string.messageview_menu_forward_as_email, 0));

            if (MessageType.FAX.equals(mMessage.messageType) && FaxOutFeature.getInstance().isFaxOutEnabled(this)) {
                data.add(new DropDownItem(getString(R.string.messageview_menu_forward_as_fax), R.string.messageview_menu_forward_as_fax, 0));
            }
        }

        if (isDownloaded() && FileUtils.isStorageMounted()) {
            // Builds the external viewer dialog here so hasAvailableApps can decide whether "open
            // in external viewer" is listed.
            prepareExternalViewer();
            if (openModeDialog.hasAvailableApps()) {
                data.add(new DropDownItem(getString(R.string.fax_preview_menu_open_in_external_viewer),
                        R.string.fax_preview_menu_open_in_external_viewer,
                        0));
            }
        }

        mMenuController.setItems(data);
        mMenuController.show(true, null);
    }

    private void prepareExternalViewer() {
        File file = new File(getAttachmentPath());
        final String filePath = file.getAbsolutePath();

        final String extension = FaxOutUtils.getFileExtension(filePath);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (mimeType == null) {
            mimeType = "*/*";
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The file is shared through FileProvider with the package name as authority and a read
        // grant, so the receiving app can open it without storage access.
        intent.setDataAndType(
                FileProvider.getUriForFile(this,
                        getPackageName(), new File(filePath)), mimeType);

        openModeDialog = new OpenModeAppListDialog(this, intent, extension, true, false);
    }

    private boolean isNetworkUnavailable() {
        // Returns true when ApplicationStateMonitor reports the app is not in the foreground;
        // autoPlayIfAllowed uses it as part of its canPlay test.
        return !ApplicationStateMonitor.getInstance().isForeground();
    }

    private void startQuery(AsyncQueryHandler handler, int queryToken) {
        // A query running or just finished postpones this request: it is remembered once and
        // replayed by onCursorLoaded.
        if (queryInProgress) {
            queryAgainPending = true;
            Logger3.info(TAG, "startAsyncMsgListQuery(): wait for QueryAgain");
            return;
        }

        queryInProgress = true;

        if (handler != null) {
            if (!TextUtils.isEmpty(mSearchKeyInfo)) {
                MessagesQuery.startMsgListQuery(handler, 3, mListMode,
                        mSearchKeyInfo);
            } else {
                MessagesQuery.startMsgListQuery(handler, queryToken,
                        mListMode, null);
            }
        }
    }

    /**
     * Created on the main thread in onCreate, so onQueryComplete runs there; it forwards the
     * cursor to onCursorLoaded.
     */
    private static class MessageQueryHandler extends AsyncQueryHandler {

        MessageDetailActivity activity = null;

        public MessageQueryHandler(MessageDetailActivity context) {
            super(context.getContentResolver());
            activity = context;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (DebugConfig.DEBUG) {
                ReleaseLogger.info(TAG, "onQueryComplete(token = " + token + ")");
            }

            if (activity != null) {
                activity.onCursorLoaded(cursor);
            }
        }

    }

    private class MessageListObserver extends ContentObserver {
        private MessageListObserver() {
            // The Handler is created on the main thread during construction, so onChange runs
            // there. Self notifications are delivered too, so this screen's own provider writes
            // also trigger a requery.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfUpdate) {
            if (isFinishing()) {
                return;
            }
            Logger3.warn(TAG, "MessageListContentObserver -> onChange()");

            startQuery(mQueryHandler, 2);
        }
    }

    private class HeadsetReceiver extends HeadsetStateReceiver {

        @Override
        protected void onHeadsetStateChange(int state) {
            // State 1 means a headset is plugged in. The earlier value is kept so that unplugging
            // while speakerphone is on can switch audio back to the earpiece and save that choice.
            final boolean oldstate = mConnected;
            mConnected = state == 1;

            final Resources resources = getResources();

            if (mSpeakerControl != null) {
                if (ActivityUtils.isTablet()) {
                    mSpeakerControl.setImageDrawable(resources.getDrawable(isConnected() ? R.drawable.player_action_headset
                            : R.drawable.player_action_speaker));
                    // On a phone the control is disabled while a headset is connected;
                    // updateSpeakerImage reads this enabled state to choose its icon.
                    mSpeakerControl.setEnabled(false);
                } else {
                    mSpeakerControl.setImageDrawable(resources.getDrawable(R.drawable.player_action_headset));
                    setSpeakerDescription(false);
                    mSpeakerControl.setEnabled(!isConnected());
                }
                mSpeakerControl.setPressed(false);
            }

            if (!isConnected() && oldstate && AudioPlayer.getInstance().isSpeakerphoneOn()) {
                AudioPlayer.getInstance().routeInternal();
                updateSpeakerState();
            }
        }
    }

    private class CallStateMonitor {
        private TelephonyManager telephonyManager;

        PhoneStateListener listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);

                // Ringing and off-hook both pause playback and drop audio focus; going idle does
                // not resume it.
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        pausePlayback(false);
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        pausePlayback(false);
                        break;
                    default:
                        break;
                }
            }
        };

        CallStateMonitor(Context context) {
            this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        private void startListening() {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        private void stopListening() {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private class NetworkChangeReceiver2 extends BroadcastReceiver {

        private NetworkUtils.NetworkType lastNetworkType;

        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();

            Logger3.info(TAG, "network changed " + networkType);

            if (networkType != NetworkUtils.NetworkType.NONE) {
                canShowErrors = true;
            }
            // lastNetworkType starts null, so the first broadcast always rebinds; later ones
            // rebind only when the type actually changes.
            if (networkType != lastNetworkType) {
                updateView(false, false);
            }

            lastNetworkType = networkType;
        }
    }

    /**
     * NOT_SET is an internal marker that getTranscriptionState never returns; it throws instead.
     */
    private static enum TranscriptionState {
        NOT_SET, DISABLED, UNAVAILABLE, LOADED, LOADED_PARTIALLY, MANUAL_DOWNLOAD, LOADING_PROGRESS,
    }

    private TranscriptionState getTranscriptionState() {
        TranscriptionState result;

        // Completed and CompletedPartially share their checks through fall-through. Example:
        // Completed with transcriptionSyncStatus 3 and a network skips both LOADED checks, is not
        // 1, and ends as MANUAL_DOWNLOAD. Any other sync value falls to UNAVAILABLE. Offline
        // states also show the no-connection dialog as a side effect.
        if (!transcriptionEnabled) {
            result = TranscriptionState.DISABLED;
        } else {
            result = TranscriptionState.NOT_SET;

            boolean missNetworkConnection = NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NONE;

            Logger3.info(TAG, "transcriptionStatus " + mMessage.transcriptStatus);

            switch (mMessage.transcriptStatus) {
                case NotAvailable:
                    result = TranscriptionState.UNAVAILABLE;
                    break;

                case InProgress:
                    if (missNetworkConnection) {
                        result = TranscriptionState.UNAVAILABLE;
                        showNoConnectionDialog();
                    } else {
                        result = TranscriptionState.LOADING_PROGRESS;
                    }
                    break;

                case TimedOut:
                    result = TranscriptionState.UNAVAILABLE;
                    break;

                case Completed:
                    if (mMessage.transcriptionSyncStatus == 2) {
                        result = TranscriptionState.LOADED;
                        break;
                    }
                    // falls through
                case CompletedPartially:
                    if (mMessage.transcriptionSyncStatus == 2) {
                        result = TranscriptionState.LOADED_PARTIALLY;
                        break;
                    }
                    if (missNetworkConnection) {
                        result = TranscriptionState.UNAVAILABLE;
                        showNoConnectionDialog();
                        break;
                    }
                    if (mMessage.transcriptionSyncStatus == 1) {
                        result = TranscriptionState.LOADING_PROGRESS;
                        break;
                    }
                    if (mMessage.transcriptionSyncStatus == 0
                            || mMessage.transcriptionSyncStatus == 3) {
                        result = TranscriptionState.MANUAL_DOWNLOAD;
                        break;
                    }
                    // falls through
                case Unknown:
                case Failed:
                    result = TranscriptionState.UNAVAILABLE;
                    break;

                default:
                    break;
            }
            Logger3.info(TAG, "calculateTranscriptionStatus " + result);

            // Reachable only through the default branch, that is for a transcript status this
            // switch does not list.
            if (result == TranscriptionState.NOT_SET) {
                throw new IllegalStateException("unknown state of message item transcriptionSyncStatus: "
                        + mMessage.transcriptionSyncStatus + " transcriptionStatus: " + mMessage.transcriptStatus);
            }
        }
        return result;
    }

    private boolean shouldShowPlayerControls() {
        boolean playerControlsVisible = true;

        // Without transcription the controls show only when syncStatus is 2. With it, && binds
        // tighter than ||, so they hide only when the state is MANUAL_DOWNLOAD or LOADING_PROGRESS
        // and syncStatus is 0, 1 or 3. Example: LOADING_PROGRESS with syncStatus 2 shows the
        // controls.
        if (!transcriptionEnabled) {
            Logger3.info(TAG, "calculatePlayerControlsVisible0: " + (mMessage.syncStatus == 2));
            playerControlsVisible = mMessage.syncStatus == 2;
        } else {
            Logger3.info(TAG, "calculatePlayerControlsVisible mMessage State" + mMessage.transcriptionSyncStatus + " transcriptionStatus: " + mMessage.transcriptStatus + mMessage.syncStatus);

            TranscriptionState transcriptionState = getTranscriptionState();

            if (transcriptionState != TranscriptionState.MANUAL_DOWNLOAD && transcriptionState != TranscriptionState.LOADING_PROGRESS
                    || mMessage.syncStatus != 0 && mMessage.syncStatus != 3 && mMessage.syncStatus != 1) {
                Logger3.info(TAG, "calculatePlayerControlsVisible: true");
            } else {
                Logger3.info(TAG, "calculatePlayerControlsVisible: false");
                playerControlsVisible = false;
            }
        }
        return playerControlsVisible;
    }

    private String getCallActionName() {
        // Any message type other than voice or fax is labelled as voicemail for analytics.
        if (this.mMessage.messageType.getValue() == MessageType.VOICE.getValue()) {
            return "Tap Call Icon in Voicemail Screen";
        } else if (this.mMessage.messageType.getValue() == MessageType.FAX.getValue()) {
            return "Tap Call Icon in Fax Screen";
        } else {
            return "Tap Call Icon in Voicemail Screen";
        }
    }

    private String getSmsActionName() {
        if (this.mMessage.messageType.getValue() == MessageType.VOICE.getValue()) {
            return "Tap Send Text Icon in Voicemail Screen";
        } else if (this.mMessage.messageType.getValue() == MessageType.FAX.getValue()) {
            return "Tap Send Text Icon in Fax Screen";
        } else {
            return "Tap Send Text Icon in Voicemail Screen";
        }
    }

    protected void onCursorLoaded(Cursor cursor) {
        Logger3.info(TAG, "onQueryComplete");

        // The query lock is released one second after a result arrives, and a request made
        // meanwhile is replayed then, so bursts of provider changes cause at most one extra query
        // per second. The check skips this after destroy.
        if (this.mHandler != null) {
            this.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed()) {
                        queryInProgress = false;
                        if (queryAgainPending) {
                            queryAgainPending = false;
                            Logger3.info(TAG, "onQueryComplete(): start QueryAgain");
                            startQuery(mQueryHandler, 2);
                        }
                    }
                }
            }, 1000);
        }

        // A result arriving while closing is closed at once and not kept.
        if (isFinishing()) {
            ReleaseLogger.warn(TAG, "onQueryComplete(): activity is finishing; return");

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } else {
            // The old cursor loses its observer and is closed before the new one replaces it, so
            // each cursor is observed and held by only one reference.
            if (mMessageCursor != null && !mMessageCursor.isClosed()) {
                try {
                    if (mMessageContentObserver != null) {
                        mMessageCursor
                                .unregisterContentObserver(mMessageContentObserver);
                    }
                } catch (Exception e) {
                    Logger3.errorWithStack(TAG, "Unregister content observer failed: ", e);
                } finally {
                    mMessageContentObserver = null;
                    mMessageCursor.close();
                }
            }

            this.mMessageCursor = cursor;

            // A null result keeps mMessageCursor null; later updateView calls then return early
            // without binding.
            if (this.mMessageCursor == null) {
                Logger3.error(TAG, "onQueryComplete(): cursor=null; finish");
                return;

            } else if (!this.mMessageCursor.moveToFirst()) {
                Logger3.error(TAG, "onQueryComplete(): empty cursor; finish");
                this.mMessageCursor.close();
                finish();
                return;
            }

            // Scans from the first row for the current id and stops past the end when the id is
            // not found.
            while (this.mMessageCursor.getLong(COLUMN_INDEX_MSG_ID) != mMessageId) {
                if (!this.mMessageCursor.moveToNext()) {
                    break;
                }
            }

            // The id is gone from the list. The old index is reused so the message that followed
            // slides into view. Example: showing position 3 of 5, that message is removed, and the
            // list now has 4 rows; position 3 is now the message that was fifth. If the old index
            // is past the new end, the cursor is closed and the screen finishes.
            if (this.mMessageCursor.isAfterLast()) {
                Logger3.error(TAG, "onQueryComplete(): current message has been deleted externally; finish");
                if (mMessagePosition > mMessageCursor.getCount() - 1) {
                    mMessageCursor.close();
                    finish();
                    return;
                }

                this.mMessageCursor.moveToPosition(mMessagePosition);
            }

            // The observer is re-created when missing and registered on the new cursor, so changes
            // to these rows trigger the next requery.
            if (mMessageContentObserver == null) {
                Logger3.error(TAG, "onQueryComplete(): mMessageListContentObserver:" + mMessageContentObserver);
                mMessageContentObserver = new MessageListObserver();
            }
            this.mMessageCursor
                    .registerContentObserver(mMessageContentObserver);

            // Paging only makes sense with more than one row, so both buttons are hidden
            // otherwise.
            if (mMessageCursor.getCount() <= 1) {
                mPrevBtn.setVisibility(View.INVISIBLE);
                mNextBtn.setVisibility(View.INVISIBLE);
            } else {
                mPrevBtn.setVisibility(View.VISIBLE);
                mNextBtn.setVisibility(View.VISIBLE);
            }

            mMessagePosition = mMessageCursor.getPosition();
            mMessagesCount = mMessageCursor.getCount();

            // Rebinds without autoplay; position and count are taken from the cursor first so the
            // counter matches the row shown.
            updateView(false, false);
        }
    }

    private static String appendEllipsis(String value) {
        // Null stays null. Text already ending in the ellipsis is kept; otherwise all trailing
        // periods are removed before one ellipsis is added. Example: "Call me back.. " is trimmed
        // to "Call me back..", stripped to "Call me back", and returned with the ellipsis added.
        if (value == null) {
            return null;
        }

        String result = value.trim();
        if (!result.endsWith(ELLIPSIS)) {
            result = stripSuffix(result, ".") + ELLIPSIS;
        }

        return result;
    }

    private static String stripSuffix(String str, String suffix) {
        // Removes the suffix again and again while it remains at the end, so "ok..." with "."
        // becomes "ok".
        return str.endsWith(suffix) ? stripSuffix(str.substring(0, str.length() - suffix.length()), suffix) : str;
    }

    private void handlePermissionResult(int requestCode) {
        // Replays the action that requested the permission, using the same request code it was
        // asked with.
        switch (requestCode) {
            case OP_REQUEST_CODE_DOWNLOAD:
                loadMessage();
                break;
            case OP_REQUEST_CODE_PLAY_VOICE_MESSAGE:
                togglePlayPause(false, false);
                break;
            case OP_REQUEST_CODE_VIEW_FAX:
                viewFile();
                break;
            case OP_REQUEST_CODE_FORWARD_AS_EMAIL:
                MessageUtils.forwardByEmail(this, mMessage);
                logFaxMenuAction("Forward As Email");
                break;
            case OP_REQUEST_CODE_FORWARD_EMAIL_FROM_VOICE:
                MessageUtils.forwardByEmail(this, mMessage);
                logVoiceMenuAction("Forward");
                break;
            case OP_REQUEST_CODE_FORWARD_AS_FAX:
                forwardAsFax();
                break;
            default:
                break;
        }
    }

    private String permissionActionName(int requestCode) {
        String actionName = "";
        switch (requestCode) {
            case OP_REQUEST_CODE_DOWNLOAD:
                // Gives the analytics label for each permission request; DOWNLOAD depends on the
                // current message type, and an unknown code gives an empty string.
                actionName = mMessage != null && mMessage.messageType.getValue() == MessageType.FAX.getValue()
                        ? "Download Fax" : "Download Voicemail";
                break;
            case OP_REQUEST_CODE_PLAY_VOICE_MESSAGE:
                actionName = "Play Voicemail";
                break;
            case OP_REQUEST_CODE_VIEW_FAX:
                actionName = "View Fax";
                break;
            case OP_REQUEST_CODE_FORWARD_AS_EMAIL:
                actionName = "Forward as Email";
                break;
            case OP_REQUEST_CODE_FORWARD_EMAIL_FROM_VOICE:
                actionName = "Forward as Email";
                break;
            case OP_REQUEST_CODE_FORWARD_AS_FAX:
                actionName = "Forward as Fax";
                break;
            default:
                break;
        }
        return actionName;
    }

    private void acquireProximity() {
        // Phones only: the proximity screen locker is created if needed and given the overlay view
        // before locking with mode 4.
        if (!ActivityUtils.isTablet()) {
            synchronized (mPlaybackLock) {
                if (mLockScreenUtils == null) {
                    mLockScreenUtils = new ProximityUtils(this);
                }
                mLockScreenUtils.setScreenLocker(mScreenLocker);
                mLockScreenUtils.lockScreen(4);
            }
        }
    }

    private void releaseProximity() {
        if (!ActivityUtils.isTablet()) {
            synchronized (mPlaybackLock) {
                // The helper is dropped after unlocking, so the next acquireProximity creates a
                // fresh one; repeated releases do nothing.
                if (mLockScreenUtils != null) {
                    mLockScreenUtils.unlockScreen(4);
                    mLockScreenUtils = null;
                }
            }
        }
    }

    private void setSpeakerDescription(boolean speakerOn) {
        // The same on/off text is copied into the visible speaker label, so that label always
        // matches the button's accessibility description.
        if (speakerOn) {
            mSpeakerControl.setContentDescription(getString(R.string.accessibility_call_button_on,
                    getString(R.string.accessibility_speaker)));
        } else {
            mSpeakerControl.setContentDescription(getString(R.string.accessibility_call_button_off,
                    getString(R.string.accessibility_speaker)));
        }
        ((TextView) findViewById(R.id.playback_txtSpeaker)).setText(mSpeakerControl.getContentDescription());
    }
}
