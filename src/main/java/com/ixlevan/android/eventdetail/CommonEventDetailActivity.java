/*
 * Shows a detail screen for one contact or event counterpart. It picks an EventDetailBase subclass
 * from intent extras, then builds either a known-contact layout (phones, emails, IMs, websites,
 * addresses, dates, notes, favorite, presence, profile photo) or an unknown-number layout with
 * call, text, fax, create, add-to-existing and block actions. refreshUi is the single entry point
 * that chooses between a full build and an in-place refresh when the contact's known state
 * changes; lifecycle callbacks, receivers, observers, the presence listener and a four-hour timer
 * all lead to it. For unknown numbers, blockState, currentNumber and blockedRestId form a small
 * state machine: a REST request moves it to a pending state, and completion broadcasts or store
 * changes settle it. Most handlers read the shared eventContact, contactType and contactData
 * fields, so they rely on onResume or onDataChanged having loaded them.
 */
package com.ixlevan.android.eventdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.avatars.RestRequestDownloadExtensionProfileImage;
import com.lorsatec.android.restapi.blockednumber.RestAddBlockedNumber;
import com.lorsatec.android.restapi.blockednumber.RestAddBlockedNumberCompletion;
import com.lorsatec.android.restapi.blockednumber.RestBlockedNumbers;
import com.lorsatec.android.restapi.blockednumber.RestDeleteBlockedNumber;
import com.lorsatec.android.restapi.blockednumber.RestDeleteBlockedNumberCompletion;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.lorsatec.android.utils.AnalyticsTracker;
import com.ixlevan.android.R;
import com.ixlevan.android.communicate.thirdpartyapp.GlipAppLauncher;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.CloudContactSyncService;
import com.ixlevan.android.contacts.ContactEditActivity;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.NumberRecord2;
import com.ixlevan.android.contacts.ContactListAdapter.ContactItem;
import com.ixlevan.android.contacts.ContactUtils;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.contacts.LocalContactLoader;
import com.ixlevan.android.contacts.LocalContactLoader.ContactDetail;
import com.ixlevan.android.contacts.LocalContactLoader.ContactEntry;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactConverter;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.contacts.device.DeviceContact;
import com.ixlevan.android.contacts.device.PersonalContact;
import com.ixlevan.android.contacts.device.PersonalFavorites2;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.eventdetail.EventDetailModel.DetailData;
import com.ixlevan.android.faxout.FaxOutContact;
import com.ixlevan.android.faxout.FaxOutLauncher;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.messages.PhoneNumberChooser;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.presence.ContactPresenceRefresher;
import com.ixlevan.android.presence.PresenceDataStore;
import com.ixlevan.android.profile.ProfileImageInfo;
import com.ixlevan.android.profile.ProfileImageOperator;
import com.ixlevan.android.profile.ProfileImageSyncService;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.status.ConnectivityChecker;
import com.ixlevan.android.status.FaxOutFeature;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.utils.BitmapUtils;
import com.ixlevan.android.utils.BucketUtils;
import com.ixlevan.android.utils.EmailComposer;
import com.ixlevan.android.utils.InstallUtils;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.PresenceHelper;
import com.ixlevan.android.utils.TimeFormatUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.UiTransformer;
import com.ixlevan.phoneparser.PhoneParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the detail callbacks so the EventDetailBase instance can ask the screen to close
 * (onRelease), report changed data (onDataChanged), open the editor (refresh) and import a device
 * contact (reload). It also receives the device-favorite callback, which lets a device contact
 * that was just favorited be rebound as a cloud personal contact.
 */
public class CommonEventDetailActivity extends SwipeBackActivity
        implements PersonalFavorites.OnAddDeviceFavoriteCallback, EventDetailBase
        .ReleaseListener, EventDetailBase.ChangeListener, EventDetailBase.RefreshListener,
        EventDetailBase.ReloadListener {

    private static final String TAG = "[RC]CommonEventDetailActivity";
    /**
     * Period of the company-contact refresh timer in milliseconds: 4 × 60 × 60 × 1000 =
     * 14,400,000. It caps the first delay and is also the repeat interval.
     */
    private static final long FOUR_HOURS = 14400000L;

    /**
     * Whether the last layout built was the known-contact one. refreshUi compares it with
     * eventDetail.hasContact() to choose between rebuilding and refreshing. canUpdateUi uses it to
     * switch all block-number logic off for known contacts.
     */
    private boolean knownContact = false;
    /**
     * Stays false until refreshUi has built a layout once; the first call always builds, and later
     * calls may only refresh.
     */
    private boolean uiInitialized = false;
    /**
     * Detail kind read from the intent. initEventDetail may rewrite it: kinds 4 and 7 become 4, 5
     * or 6 by contact type, and a company contact opened from the message list becomes 5. Later
     * code branches on the rewritten value.
     */
    private int eventDetailType = 0;
    private Contact.ContactType contactType = Contact.ContactType.UNKNOW;
    /**
     * Ordinal of the message-type extra. It is only compared against FAX, to choose the data kind
     * passed to addToExistingContact.
     */
    private int messageType = MessageInfo.MessageType.ANY.ordinal();
    private EventDetailBase eventDetail = null;
    private DetailData eventContact = null;
    private ContactDetail contactData = null;
    private LayoutInflater inflater;
    private RingOutAgent ringOutAgent;
    private String eventDetailFrom;
    private LinearLayout phoneLayout;
    private LinearLayout emailLayout;
    private LinearLayout websiteLayout;
    private LinearLayout imLayout;
    private LinearLayout addressLayout;
    private LinearLayout openGlipLayout;
    private LinearLayout sendFaxLayout;
    private LinearLayout eventLayout;
    private LinearLayout noteLayout;
    /**
     * Whether matched phone rows show the recent label; initEventDetail sets it for each detail
     * kind.
     */
    private boolean showRecent = false;
    /**
     * Matches any string that holds at least one ASCII letter: "Ann" and "x123" match, while
     * "12345" and "+44" do not.
     */
    private static Pattern letterPattern = Pattern.compile(".*[a-zA-Z]+.*");

    /**
     * Extension mailbox id read from the company contact's cursor by scheduleRefresh.
     * RefreshRunnable refreshes the UI only while this is non-zero.
     */
    private long extMailboxId = 0L;
    /**
     * Delay in milliseconds for the next postRefresh. scheduleRefresh sets it, and it is reset to
     * FOUR_HOURS after every timer run.
     */
    private long refreshDelay = 0L;
    private Handler refreshHandler = null;
    private RefreshRunnable refreshRunnable;
    private String flurryEventName;
    /**
     * Analytics labels passed to the fax and message choosers and launchers. initEventDetail sets
     * them from the entry point; they stay empty when no source matches.
     */
    private String faxEventName = "";
    private String textEventName = "";
    /**
     * Read from the intent for message details. When true, known-contact setup and refresh skip
     * eventDetail.updateViews().
     */
    private boolean fromMessageView = false;
    /**
     * Name passed to LocalContactLoader. It comes from the intent for kinds 4 and 7 and is
     * overwritten with eventContact.name on every resume.
     */
    private String displayName = "";

    /**
     * Main-thread handler that runs block-number completions. It is nulled in onDestroy so that
     * late broadcasts are dropped by the receiver.
     */
    private Handler mainHandler;

    private BlockedNumberReceiver blockedNumberReceiver = null;

    /**
     * Setup runs in a fixed order. The inflater, refresh handler and avatar size are created
     * before initEventDetail. ringOutAgent must already exist because several intent branches set
     * its call source. The blocked-number receiver and the profile-image receiver are registered
     * here, and the phone-numbers observer watches the current mailbox's blocked_numbers store so
     * that every change there re-runs the block check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = LayoutInflater.from(this);
        refreshHandler = new Handler();
        refreshRunnable = new RefreshRunnable();
        // Avatar size in pixels, reused for every image load into photoView so decoded images
        // match the view's width and height.
        avatarSize = getResources().getDimensionPixelSize(R.dimen.event_detail_avatar_width);

        rootLayout = (RelativeLayout) inflater.inflate(R.layout.common_event_detail_screen, null);
        setContentView(rootLayout);
        ringOutAgent = new RingOutAgent(this);

        Intent intent = getIntent();
        initEventDetail(intent);

        mainHandler = new Handler();

        blockedNumberReceiver = new BlockedNumberReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixlevan.android.restapi.blockednumber.REST_ADD_BLOCKED_NUMBER_COMPLETION_NOTIFICATION");
        intentFilter.addAction("com.ixlevan.android.restapi.blockednumber.REST_DELETE_BLOCKED_NUMBER_COMPLETION_NOTIFICATION");
        // Passing the permission limits delivery to broadcasters that hold it. The null scheduler
        // makes onReceive run on the main thread.
        registerReceiver(blockedNumberReceiver, intentFilter, "com.ixlevan.android.INTERNAL_PERMISSION",
                null);

        // observer for phone numbers
        if (phoneNumbersObserver == null) {
            phoneNumbersObserver = new PhoneNumbersObserver(new Handler());
        }

        // A failure to register is logged and ignored; the screen then misses live block-state
        // updates from the store.
        try {
            Uri uri = UriHelper.buildProviderUriForMailbox(
                    "blocked_numbers",
                    UserSettings.getInstance().getCurrentMailboxId()
            );
            // notifyForDescendants is true, so changes under child paths of this URI also trigger
            // onChange.
            getContentResolver().registerContentObserver(uri, true, phoneNumbersObserver);
        } catch (Throwable e) {
            Logger3.errorWithStack(TAG, "onCreate : register phone numbers observer error: " + e.getMessage(), e);
        }
        new UiTransformer(getWindow().getDecorView().findViewById(android.R.id.content), this);
        profileImageReceiver = new ProfileImageReceiver();
        registerReceiver(profileImageReceiver,
                new IntentFilter("com.ixlevan.android.intent.action.ACTION_PROFILE_EXTENSION_IMAGE_UPDATED"));
        // The contact-change receiver is registered in onResume, not here; this flag tracks that
        // pairing with onPause.
        receiverRegistered = false;
    }

    /**
     * Builds file paths from the contact's profile-image etag and the extension mailbox id, parsed
     * as a long, so a non-numeric extMailboxId throws NumberFormatException. The original-size
     * file is checked first. Only when that file is missing is the medium path looked up and, if
     * non-empty, displayed at avatarSize square. Both callers check that profileImage is non-null
     * first.
     */
    private void loadProfileImage() {
        String mediumPath = ProfileImageOperator.getOriginalImageFile(eventContact.profileImage
                .getEtag(), Long.parseLong(eventContact.extMailboxId)).getPath();

        if (!new File(mediumPath).exists()) {
            mediumPath = ProfileImageOperator.getMediumImagePath(eventContact.profileImage.getEtag(),
                    Long.parseLong(eventContact.extMailboxId));
            if (!TextUtils.isEmpty(mediumPath)) {
                BitmapUtils.displayImage(this, photoView, BitmapUtils.fileUri(mediumPath), avatarSize,
                        avatarSize);
            }
        }
    }

    /**
     * Re-reads contact info and type from eventDetail on every resume, so edits made elsewhere
     * appear. The contact-change receiver is registered once per resume, paired with the
     * unregister in onPause. Company contacts also start the four-hour refresh timer. When
     * presence is enabled and the company contact is known, a presence listener and a
     * ContactPresenceRefresher are set up, keyed by the cursor's ext_mailboxId. Any exception is
     * logged, not rethrown.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (this.eventDetail != null) {
                this.eventContact = this.eventDetail.getContactInfo();
                this.contactType = this.eventDetail.getContactType();
                if (!receiverRegistered) {
                    registerReceiver(this.contactChangeReceiver,
                            new IntentFilter("com.ixlevan.android.intent.action.ui_contact_changed"));
                    receiverRegistered = true;
                }
                if (contactType == Contact.ContactType.CLOUD_PERSONAL) {
                    // Cloud personal contacts start a cloud sync each time the screen resumes; the
                    // second argument is passed through unchanged.
                    CloudContactSyncService.startSync(this, 102);
                }
            } else {
                Logger3.error(TAG, "CommonEventDetailActivity onResume mEventDetail= null");
                finish();
            }
            if (eventContact == null) {
                Logger3.error(TAG, "CommonEventDetailActivity onResume mContactInfo= null");
                if (eventDetailType == 2) {
                    String text = getString(R.string.calllog_item_view_error);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }

                finish();
            }
            displayName = eventContact.name;
            // For kind 7 the subtitle is blanked before refreshUi runs. This affects every later
            // reader of eventContact.subtitle, such as bindContactData and the call and fax
            // fallbacks.
            if (eventDetailType == 7) {
                eventContact.subtitle = "";
            }
            refreshUi();
            if (contactType == Contact.ContactType.CLOUD_COMPANY) {
                scheduleRefresh();
            }
            if (PermissionControl.getInstance().isPresenceEnabled(this)) {
                if (eventContact != null && contactType == Contact.ContactType.CLOUD_COMPANY &&
                        eventDetail.hasContact()) {
                    // The listener is created once per activity and removed in onDestroy. It reads
                    // the mailbox id from the cursor on each change rather than capturing it, so
                    // the current row is always used.
                    if (presenceListener == null && PresenceDataStore
                            .getInstance() != null) {
                        this.presenceListener = new PresenceDataStore.PresenceListener() {
                            @Override
                            public void onPresenceChanged() {
                                // Returns early when finishing, or when the cursor is missing,
                                // closed or empty, because the mailbox column can only be read
                                // after moving to the first row.
                                if (isFinishing() || eventContact == null ||
                                        eventContact.cursor == null ||
                                        eventContact.cursor.isClosed() || !eventContact.cursor
                                        .moveToFirst()) {
                                    return;
                                }
                                final long mailboxId = eventContact.cursor
                                        .getLong(eventContact.cursor.getColumnIndex("ext_mailboxId"));
                                updatePresence(mailboxId);
                            }
                        };
                        PresenceDataStore.getInstance().addListener(presenceListener);
                    }

                    final long mailboxId = eventContact.cursor.getLong(eventContact.cursor
                            .getColumnIndex("ext_mailboxId"));
                    // A single refresher is reused across resumes and only its mailbox id is
                    // updated. refresh() is called on each resume and stop() in onStop.
                    if (presenceWatcher == null) {
                        final String federatedAccountId = eventContact.cursor.getString
                                (eventContact.cursor.getColumnIndex("FederatedAccountId"));
                        this.presenceWatcher = new ContactPresenceRefresher
                                (this, mailboxId, federatedAccountId);
                    } else {
                        presenceWatcher.setMailboxId(mailboxId);
                    }

                    this.presenceWatcher.refresh();
                } else if (presenceWatcher != null) {
                    presenceWatcher.stop();
                }
            }
        } catch (Exception e) {
            Logger3.error(TAG, "onResume() : " + e.getMessage());
        }

    }

    /**
     * Unregisters the contact-change receiver so ui_contact_changed broadcasts are not handled
     * while paused; the flag lets onResume register it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (receiverRegistered && contactChangeReceiver != null) {
                unregisterReceiver(contactChangeReceiver);
                receiverRegistered = false;
            }
        } catch (Throwable e) {
            Logger3.error(TAG, "onPause() error=" + e.toString());
        }
        if (eventDetail != null) {
            eventDetail.onResume();
        }
    }

    /**
     * For company contacts, ends the timed view event opened by trackCompanyContactView, and stops
     * presence polling. onResume restarts polling, and the next company bind starts a new timed
     * event.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (eventDetail != null && contactType == Contact.ContactType.CLOUD_COMPANY) {
            FlurryEvents.endTimedEvent("View Contact Details");
        }

        if (presenceWatcher != null) {
            presenceWatcher.stop();
        }
    }

    /**
     * Tears down in order. Pending refreshes are removed before the handler and runnable are
     * nulled; postRefresh checks both for null, so later calls do nothing. The detail, presence
     * watcher and listener are then released, the receivers unregistered, and finally the
     * phone-numbers observer. mainHandler is nulled together with that observer, so a
     * blocked-number broadcast still in flight finds no handler and returns.
     */
    @Override
    public void onDestroy() {
        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
        refreshHandler = null;
        refreshRunnable = null;
        if (eventDetail != null)
            eventDetail.release();

        if (presenceWatcher != null) {
            presenceWatcher.release();
            presenceWatcher = null;
        }

        if (presenceListener != null && PresenceDataStore.getInstance() != null) {
            PresenceDataStore.getInstance().removeListener(presenceListener);
        }

        if (presenceObserver != null) {
            try {
                getContentResolver().unregisterContentObserver(presenceObserver);
            } catch (Throwable e) {
                Logger3.errorWithStack(TAG, "onDestroy : unregister presence observer error: "
                        + e.getMessage(), e);
            } finally {
                presenceObserver = null;
            }
        }

        // Each receiver was registered once in onCreate, so each is unregistered once and then
        // nulled.
        if (blockedNumberReceiver != null || profileImageReceiver != null) {
            if (blockedNumberReceiver != null) {
                unregisterReceiver(blockedNumberReceiver);
                blockedNumberReceiver = null;
            }
            if (profileImageReceiver != null) {
                unregisterReceiver(profileImageReceiver);
                profileImageReceiver = null;
            }
        }

        // phone numbers
        if (phoneNumbersObserver != null) {
            try {
                getContentResolver().unregisterContentObserver(phoneNumbersObserver);
            } catch (Throwable e) {
                Logger3.errorWithStack(TAG, "onDestroy : unregister phone numbers observer error: "
                        + e.getMessage(), e);
            } finally {
                phoneNumbersObserver = null;
                mainHandler = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Called by the detail object when it wants the screen closed; the dismissal is recorded as a
     * back action before finishing.
     */
    @Override
    public void onRelease() {
        registerListener(GoBackTracker.DismissMethod.BACK);
        finish();
    }

    /**
     * Records the hardware-back dismissal before the base class handles the press.
     */
    @Override
    public void onBackPressed() {
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }

    /**
     * Forces a reload of the contact info (the true argument) when a change is reported. The
     * screen closes when the reload returns null or a record whose active flag is set. Otherwise
     * refreshUi decides whether to rebuild or refresh the layout.
     */
    @Override
    public void onDataChanged() {
        if (eventDetail != null) {
            this.eventContact = eventDetail.loadContactInfo(true);
            this.contactType = eventDetail.getContactType();

            if (eventContact == null || eventContact.active) {
                finish();
                return;
            }

            refreshUi();
        }
    }

    /**
     * Both orientation values call eventDetail.onShow(); any other value is ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
            case Configuration.ORIENTATION_PORTRAIT:
                if (eventDetail != null) {
                    eventDetail.onShow();
                }
                break;
        }

    }

    /**
     * Chooses the layout work from the previous and current known state. The first call builds the
     * known or unknown layout. Afterwards: known→known refreshes in place, unknown→known builds
     * the known layout, known→unknown builds the unknown layout, and unknown→unknown refreshes in
     * place. For example, once an unknown caller is saved as a contact, hasContact() turns true
     * and the known layout replaces the unknown one. setupHeader always runs last because it reads
     * the updated contactType.
     */
    private void refreshUi() {
        if (!uiInitialized) {
            if (eventDetail.hasContact()) {
                setupKnownContactLayout();
            } else {
                setupUnknownContactLayout();
            }
            uiInitialized = true;
            // On the first build knownContact is set only after setup, so canUpdateUi still sees
            // false while the unknown layout runs its block check.
            knownContact = eventDetail.hasContact();
        } else {
            boolean previousKnown = knownContact;
            // Here knownContact is updated before the setup calls, so a known→unknown switch
            // already lets the block logic run inside setupUnknownContactLayout.
            knownContact = eventDetail.hasContact();
            if (knownContact) {
                if (previousKnown) {
                    refreshKnownLayout();
                } else {
                    setupKnownContactLayout();
                }
            } else {
                if (previousKnown) {
                    setupUnknownContactLayout();
                } else {
                    refreshUnknownLayout();
                }
            }
        }
        setupHeader();
    }

    /**
     * Logs a contact-view event with the entry-point label and the given contact kind.
     */
    private void trackContactView(String contactType) {
        final HashMap<String, String> p = new HashMap<>();
        p.put("Entries", flurryEventName);
        p.put("Contact Type", contactType);
        FlurryEvents.logEventWithProperties("View Contact Details", p);
    }

    /**
     * Starts a timed view event for company contacts, ended in onStop. It is called again on each
     * company bind or refresh.
     */
    private void trackCompanyContactView() {
        final HashMap<String, String> p = new HashMap<>();
        p.put("Entries", flurryEventName);
        p.put("Contact Type", "Company");

        FlurryEvents.startTimedEvent("View Contact Details", p);
    }

    /**
     * Reads the contact type, message type, detail kind and analytics name from extras, then
     * builds the matching EventDetailBase subclass. Kind 1 gives a message detail, unless the
     * company-type extra marks a company contact from the message list; that case gives a company
     * detail and kind 5. Kinds 4 and 7 choose a device, company or personal detail by contactType
     * and rewrite the kind to 4, 5 or 6. Any other kind falls back to an outbox detail. A
     * construction failure finishes the activity.
     */
    private void initEventDetail(Intent intent) {
        // The extra holds an ordinal of Contact.ContactType; when it is absent, the ordinal of
        // UNKNOW is used.
        contactType = Contact.ContactType.values()[intent.getIntExtra
                ("com.ixlevan.android.intent.extra.EXTRA_CONTACT_TYPE_FROM",
                        Contact.ContactType.UNKNOW.ordinal())];
        messageType = intent.getIntExtra("com.ixlevan.android.intent.extra.event_detail_from_msg_type",
                MessageInfo.MessageType.ANY.ordinal());
        eventDetailType = intent.getIntExtra("com.ixlevan.android.intent.extra.EVENT_DETAIL_TYPE", 0);
        flurryEventName = intent.getStringExtra("com.ixlevan.android.intent.extra.event_detail_flurry_event_name");
        showRecent = true;
        eventDetailFrom = "";
        try {
            switch (eventDetailType) {
                case 1:
                    eventDetailFrom = intent.getStringExtra("com.ixlevan.android.intent.extra.event_detail_from");
                    intent.getBooleanExtra("com.ixlevan.android.intent.extra.event_detail_filter_from", false);
                    fromMessageView = intent.getBooleanExtra
                            ("com.ixlevan.android.intent.extra.EXTRA_EVENT_FROM_MESSAGE_VIEW_CONTACT", false);
                    String companyType = intent.getStringExtra(
                            "com.ixlevan.android.intent.extra.EVENT_DETAIL_COMPANY_TYPE_FROM");
                    if (!"company_contact_from_message_list".equals(companyType)) {
                        eventDetail = new MessageEventDetail(getActivityContext(), intent);
                        // Both labels depend on eventDetailFrom, so it has to be read earlier in
                        // this branch.
                        faxEventName = getFaxTrackingLabel();
                        textEventName = getTextTrackingLabel();
                    } else {
                        eventDetail = new CompanyContactEventDetail(
                                getActivityContext(), intent);
                        eventDetailType = 5;
                        faxEventName = getFaxTrackingLabel();
                        textEventName = getTextTrackingLabel();
                    }
                    showRecent = true;
                    break;
                case 2:
                    // Call-log details start with this call source; callClickListener may replace
                    // it before a call.
                    ringOutAgent.setCallFrom("Tap Contact Number in Contact Info Screen of Call Log");
                    showRecent = intent.getBooleanExtra(
                            "com.ixlevan.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE", true);
                    eventDetail = new CallLogEventDetail(getActivityContext(),
                            intent);
                    faxEventName = "Tap Send Fax Button in Contact Info of Call Log";
                    textEventName = "Tap Send Text Button in Contact Info of Call Log";
                    showRecent = true;
                    break;


                case 3:
                    ringOutAgent.setCallFrom("Tap Contact Number in Contact Info in Outbox");
                    eventDetail = new OutboxEventDetail(getActivityContext(), intent);
                    faxEventName = "Tap Send Fax Button in Contact Info of Outbox";
                    textEventName = "Tap Send Text Button Button in Contact Info of Outbox";
                    showRecent = true;
                    break;

                case 4:
                    ringOutAgent.setCallFrom("Tap a Contact in Contacts Screen");
                    faxEventName = "Tap Send Fax Button in Contact Info of " +
                            "Contacts";
                    textEventName = "Tap Send Text Button in Contact Info of " +
                            "Contacts";
                    displayName = intent.getStringExtra("display_name");
                    // An UNKNOW type leaves eventDetail null; the listener calls below then throw,
                    // the catch logs it, and the screen finishes.
                    switch (contactType) {
                        case DEVICE:
                            eventDetail = new DeviceContactEventDetail(intent);
                            eventDetailType = 4;
                            break;
                        case CLOUD_COMPANY:
                            eventDetail = new CompanyContactEventDetail(getActivityContext
                                    (),
                                    intent);
                            eventDetailType = 5;
                            break;
                        case CLOUD_PERSONAL:
                            eventDetail = new PersonalContactEventDetail(getActivityContext(),
                                    intent);
                            eventDetailType = 6;
                            break;
                        default:
                            break;
                    }
                    showRecent = false;
                    break;
                case 7:
                    ringOutAgent.setCallFrom("Tap Contact Number in Contact Info of Favorites");
                    faxEventName = "Tap Send Fax Button in Contact Info of Favorites";
                    textEventName = "Tap Send Text Button in Contact Info of Favorites";
                    displayName = intent.getStringExtra("display_name");
                    switch (contactType) {
                        case DEVICE:
                            eventDetail = new DeviceContactEventDetail
                                    (intent);
                            eventDetailType = 4;
                            break;
                        case CLOUD_COMPANY:
                            eventDetail = new CompanyContactEventDetail(getActivityContext(),
                                    intent);
                            eventDetailType = 5;
                            break;
                        case CLOUD_PERSONAL:
                            eventDetail = new PersonalContactEventDetail(getActivityContext(),
                                    intent);
                            eventDetailType = 6;
                            break;
                        default:
                            break;
                    }
                    showRecent = false;
                    break;
                default:
                    eventDetail = new OutboxEventDetail(getActivityContext(), intent);
                    break;
            }
            // Registers this activity for release and change callbacks before onResume first uses
            // eventDetail.
            eventDetail.setCallLogDetail(this);
            eventDetail.setChangeListener(this);

        } catch (Throwable throwable) {
            Logger3.errorWithStack(TAG, "initEventDetail exception:", throwable);
            finish();
        }
    }

    /**
     * Inflates the known-contact body and places it as the second child of above_content,
     * replacing any previous body so repeated calls do not stack. The header is attached to the
     * detail before views are looked up. Optional sections start hidden and are shown by the
     * populate methods. Binding then splits by contact type: company contacts use the cursor-based
     * bindContactDetails, while device and cloud personal contacts load local details through
     * bindContactData.
     */
    private void setupKnownContactLayout() {
        View layout = inflater.inflate(R.layout.event_detail_known_contact, null, true);
        LinearLayout topLayout = (LinearLayout) rootLayout.findViewById(R.id.above_content);
        // Child 0 is kept; only the body at index 1 is swapped.
        if (topLayout.getChildCount() > 1) {
            topLayout.removeViewAt(1);
        }
        topLayout.addView(layout);
        attachHeaderToDetail();

        // custom view
        View customView = (View) findViewById(R.id.event_detail_conversation_between);

        favoriteButton = (ImageButton) findViewById(R.id.favoritebtn);

        // set data
        eventDetail.bindViews(customView);

        phoneLayout = (LinearLayout) findViewById(R.id.phoneLayout);
        emailLayout = (LinearLayout) findViewById(R.id.emailLayout);
        imLayout = (LinearLayout) findViewById(R.id.imLayout);
        websiteLayout = (LinearLayout) findViewById(R.id.websiteLayout);
        addressLayout = (LinearLayout) findViewById(R.id.addressLayout);
        eventLayout = (LinearLayout) findViewById(R.id.eventLayout);
        noteLayout = (LinearLayout) findViewById(R.id.noteLayout);

        emailLayout.setVisibility(View.GONE);
        imLayout.setVisibility(View.GONE);
        websiteLayout.setVisibility(View.GONE);
        addressLayout.setVisibility(View.GONE);
        eventLayout.setVisibility(View.GONE);
        noteLayout.setVisibility(View.GONE);

        openGlipLayout = (LinearLayout) findViewById(R.id.open_glip_layout);
        sendFaxLayout = (LinearLayout) findViewById(R.id.send_fax_layout);

        // The fax row starts visible only with fax permission; bindContactData or
        // bindContactDetails may hide it again.
        boolean hasFaxPermission = FaxOutFeature.getInstance().isFaxOutEnabled(this);
        sendFaxLayout.setVisibility(hasFaxPermission ? View.VISIBLE : View.GONE);
        com.appdynamics.eumagent.runtime.g.a(sendFaxLayout, faxClickListener);
        // The header views must be looked up before binding, because both bind paths write into
        // photoView, nameView and the label views.
        initHeaderViews();

        switch (contactType) {
            case DEVICE:
                trackContactView("Personal");
                bindContactData(eventContact.contactId, eventContact.subtitle);
                break;
            case CLOUD_COMPANY:
                trackCompanyContactView();
                bindContactDetails();
                break;
            case CLOUD_PERSONAL:
                trackContactView("Cloud");
                bindContactData(eventContact.contactId, eventContact.subtitle);
                break;
            default:
                break;
        }
        if (!fromMessageView) {
            eventDetail.updateViews();
        }
    }

    /**
     * Configures the header buttons by contact type. A device contact gets the import button when
     * its record has emails or ContactConverter.shouldOfferImport accepts its fields; this
     * activity then becomes the reload listener, which is how import reaches reload(). Otherwise
     * the listener is cleared. Cloud personal contacts get the edit icon on the right. Every other
     * type hides both buttons.
     */
    private void setupHeader() {
        HeaderViewBase header = eventDetail.getHeader();
        switch (contactType) {
            case DEVICE:
                header.setRightImageVisibility(View.GONE);
                eventDetail.setDetailModel(null);
                if (eventContact != null) {
                    // Looks up the device contact by id; when no record is found, the import
                    // button and reload listener are left as they were.
                    DeviceContact device = (DeviceContact) ContactManager.getInstance()
                            .findContact(Contact
                                    .ContactType.DEVICE, eventContact.contactId, true);
                    if (device != null) {
                        if (((device.getEmails() != null && device.getEmails().size() > 0))
                                || ContactConverter.shouldOfferImport(device.getFirstName(),
                                device.getLastName(), device.getCompany(), device.getTitle(),
                                device.getPhoneNumbers())
                                ) {
                            eventDetail.setReloadListener(this);
                            ((ImageView) header.findViewById(R.id.btnImportDeviceContact))
                                    .setImageResource(R.drawable.ic_action_import);
                            header.setImportDeviceContactButtonVisibility(View.VISIBLE);
                        } else {
                            eventDetail.setReloadListener(null);
                            header.setImportDeviceContactButtonVisibility(View.GONE);
                        }
                    }
                }
                break;
            case CLOUD_PERSONAL:
                header.setImportDeviceContactButtonVisibility(View.GONE);
                eventDetail.setReloadListener(null);
                eventDetail.setDetailModel(this);
                header.setRightImageRes(R.drawable.ic_action_contact_edit);
                header.setRightImageContentDesc(getString(R.string.accessibility_edit_contact));
                header.setRightImageVisibility(View.VISIBLE);
                break;
            default:
                header.setRightImageVisibility(View.GONE);
                header.setImportDeviceContactButtonVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected boolean shouldSkipResume() {
        return true;
    }

    /**
     * Opens the editor for the current contact id; does nothing before contact info has loaded.
     */
    @Override
    public void refresh() {
        if (eventContact != null) {
            ContactEditActivity.startEdit(this, eventContact.contactId);
        }
    }

    /**
     * Closes the screen when the started activity returns result code 10; any other code keeps it
     * open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 10) {
            finish();
        }
    }

    /**
     * Converts the device contact to a cloud personal contact. If the result is non-null and not
     * already a cloud contact, it is saved directly when the conversion code is 0, or after the
     * user confirms the warning dialog otherwise. A null result or an existing cloud contact does
     * nothing.
     */
    @Override
    public void reload() {
        ContactConverter.ConvertResult result = new ContactConverter.ConvertResult();
        final PersonalContact contact = ContactConverter
                .convertToCloud(eventContact.contactId, result);
        if (contact != null && !contact.isCloud()) {
            if (result.code != 0) {
                AppAlertDialog.createKeyBlockingBuilder(this)
                        .setTitle(R.string.dialog_title_warning)
                        .setMessage(R.string
                                .device_contact_translate_to_cloud_out_of_range_msg)
                        .setPositiveButton(R.string.dialog_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onDeviceContactTranslated(contact);
                                    }
                                })
                        .setNegativeButton(R.string.dialog_no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .show();
            } else {
                onDeviceContactTranslated(contact);
            }
        }
    }

    /**
     * Saves the converted contact. For a device detail, it then switches the detail's type and id
     * to the new cloud personal record before calling refreshUi, so the header and body are
     * rebuilt for that record.
     */
    private void onDeviceContactTranslated(PersonalContact contact) {
        AnalyticsTracker.trackImportCloudContact();
        ContactManager.getInstance().saveContact(contact);
        final String message = getString(R.string.device_contact_translate_to_cloud_success,
                getString(R.string.company_name));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        if (eventDetail instanceof DeviceContactEventDetail) {
            eventDetail.setContactType(Contact.ContactType.CLOUD_PERSONAL);
            eventDetail.setEventId(contact.getId());
            this.eventContact = eventDetail.getContactInfo();
            this.contactType = eventDetail.getContactType();
            refreshUi();
        }
    }

    /**
     * Used for intercom records. It swaps the intercom body in at index 1 of above_content, hides
     * its call button, and shows only the name and the detail's own views. No block, fax or
     * message actions are bound.
     */
    private void setupIntercomLayout() {
        View layout = inflater.inflate(R.layout.event_details_for_intercom, null, true);
        LinearLayout topLayout = (LinearLayout) rootLayout.findViewById(R.id.above_content);
        if (topLayout.getChildCount() > 1) {
            topLayout.removeViewAt(1);
        }
        topLayout.addView(layout);
        attachHeaderToDetail();
        ImageButton callBtn = (ImageButton) findViewById(R.id.call);
        callBtn.setVisibility(View.GONE);
        nameView = (TextView) findViewById(R.id.name);
        nameView.setText(eventContact.name);

        // custom view
        View customView = (View) findViewById(R.id.event_detail_conversation_between);

        // set data
        eventDetail.bindViews(customView);
        eventDetail.updateViews();
    }

    /**
     * True when the string contains any ASCII letter, as defined by letterPattern.
     */
    private boolean hasLetters(String phoneNumber) {
        Matcher matcher = letterPattern.matcher(phoneNumber);
        return matcher.matches();
    }

    /**
     * Builds the layout for a counterpart with no contact record; intercom records get the
     * intercom layout instead. The name decides the phone row: a name with letters shows the
     * formatted phone row, while a digits-only name such as "12345" hides it and shows the plain
     * call text instead. Text, fax, create and add-to-existing actions are wired, block controls
     * appear only with edit permission, and onNumberChanged starts the block check.
     */
    private void setupUnknownContactLayout() {
        trackContactView("Unknown");
        if (eventContact.intercom) {
            setupIntercomLayout();
        } else {
            View layout = inflater.inflate(R.layout.common_event_detail_unknown_contact, null,
                    true);
            LinearLayout topLayout = (LinearLayout) rootLayout.findViewById(R.id.above_content);
            if (topLayout.getChildCount() > 1) {
                topLayout.removeViewAt(1);
            }
            topLayout.addView(layout);
            // contactData is cleared so the fax and message handlers fall back to
            // eventContact.subtitle.
            this.contactData = null;

            attachHeaderToDetail();
            nameView = (TextView) findViewById(R.id.name);
            nameView.setText(eventContact.name);

            TextView eventDetailCall = (TextView) findViewById(R.id.event_detail_call);
            com.appdynamics.eumagent.runtime.g.a(eventDetailCall, callClickListener);
            LinearLayout phone_layout = (LinearLayout) findViewById(R.id.phone_layout);
            if (!hasLetters(eventContact.name)) {
                phone_layout.setVisibility(View.GONE);
                eventDetailCall.setVisibility(View.VISIBLE);
            } else {
                phone_layout.setVisibility(View.VISIBLE);
                eventDetailCall.setVisibility(View.GONE);
            }

            final TextView phoneView = (TextView) findViewById(R.id.phone_number);
            final PhoneParser parser;

            // Without a subtitle there is no parser; the phone text stays empty and no long-press
            // copy is set.
            if (!TextUtils.isEmpty(eventContact.subtitle)) {
                parser = PhoneParserProvider.createParser(eventContact.subtitle);
                phoneView.setText(parser.getLocalCanonical());
                ImageView imageView = (ImageView) findViewById(R.id.btn_call);
                com.appdynamics.eumagent.runtime.g.a(imageView, callClickListener);
                phone_layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ContactUtils.showCopyPopup(CommonEventDetailActivity.this, phoneView);
                        return false;
                    }
                });
            } else {
                parser = null;
            }
            TextView typeView = (TextView) findViewById(R.id.type);
            TextView recentLabel = (TextView) findViewById(R.id.recent_label);
            // The spoken text joins the type, the recent label when visible, and the number with
            // its digits spaced out so they are read one at a time.
            phone_layout.setContentDescription(typeView.getText().toString() + (recentLabel
                    .getVisibility() == View.VISIBLE ? " " + recentLabel.getText().toString() :
                    "")
                    + " " + PhoneNumberUtils2.spaceOutDigits(phoneView.getText().toString()));

            // custom view
            View customView = (View) findViewById(R.id.event_detail_conversation_between);

            // set data
            eventDetail.bindViews(customView);
            TextView sendText = (TextView) findViewById(R.id.event_detail_sendMessage);
            final TextView sendFax = (TextView) findViewById(R.id.event_detail_send_fax);
            favoriteButton = (ImageButton) findViewById(R.id.favoritebtn);
            favoriteButton.setVisibility(View.INVISIBLE);
            final boolean isNetworkReady = ConnectivityChecker.getInstance()
                    .hasNetworkConnection(this);
            final boolean hasFaxPermission = FaxOutFeature.getInstance().isFaxOutEnabled(this);
            int tierServiceType = UserInfoUtils.getTierServiceType(this);
            // Compares the tier service type with 4; when equal, the plain call text is hidden
            // below.
            final boolean isInPhone = 4 == tierServiceType;
            View line = findViewById(R.id.event_detail_sendMessage_separator);
            View lineRight = findViewById(R.id.contacts_detail_send_fax_separator);
            if (isNetworkReady) {
                sendText.setVisibility(View.VISIBLE);
                com.appdynamics.eumagent.runtime.g.a(sendText, smsClickListener);
                line.setVisibility(View.VISIBLE);
            } else {
                line.setVisibility(View.GONE);
                sendText.setVisibility(View.GONE);
            }

            if (hasFaxPermission) {
                sendFax.setVisibility(View.VISIBLE);
                com.appdynamics.eumagent.runtime.g.a(sendFax, faxClickListener);
                lineRight.setVisibility(View.VISIBLE);
            } else {
                lineRight.setVisibility(View.GONE);
                sendFax.setVisibility(View.GONE);
            }

            if (isInPhone) {
                eventDetailCall.setVisibility(View.GONE);
            }
            // Only one of these hides can run: with no network the text button is removed,
            // otherwise a missing fax permission removes the fax button.
            if (!isNetworkReady && isInPhone) {
                sendText.setVisibility(View.GONE);
            } else if (!hasFaxPermission && isInPhone) {
                sendFax.setVisibility(View.GONE);
            }

            TextView eventDetailCreate = (TextView) findViewById(R.id.event_detail_createContact);

            com.appdynamics.eumagent.runtime.g.a(eventDetailCreate, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackCreateContact();
                    ContactEditActivity.startCreate(CommonEventDetailActivity.this,
                            eventContact.name,
                            2,
                            eventContact.subtitle);
                }
            });

            TextView eventDetailAdd = (TextView) findViewById(R.id.event_detail_add_to_contact);
            com.appdynamics.eumagent.runtime.g.a(eventDetailAdd, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String flurryEvent = "Add to Existing Contact in Contact Info of Messages";
                    switch (eventDetailType) {
                        case 3:
                            flurryEvent = "Add To Existing Contact in Contact Info of Outbox";
                            break;
                        case 2:
                            flurryEvent = "Add to Existing Contact in Contact Info of Call Log";
                            break;
                        default:
                    }
                    AnalyticsTracker.trackAddToExistingContact(flurryEvent, "Phone Number");
                    // The data kind passed is 3 for fax message details and 1 for every other
                    // message type.
                    ContactConverter.addToExistingContact(CommonEventDetailActivity.this,
                            messageType == MessageInfo.MessageType.FAX.ordinal() ? 3 : 1
                            , eventContact.subtitle);
                }
            });

            View blockLine = findViewById(R.id.contacts_detail_block_number_separator);
            blockButton = (TextView) findViewById(R.id.event_detail_block_number_button);
            com.appdynamics.eumagent.runtime.g.a(blockButton, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBlockButtonClick(v);
                }
            });
            // The block-state label is the detail's info view, so updateBlockUi writes into a view
            // owned by eventDetail.
            blockStateLabel = eventDetail.getInfoView();

            if (PermissionControl.getInstance().isEditBlockedNumbersEnabled(this)) {
                blockLine.setVisibility(View.VISIBLE);
                blockButton.setVisibility(View.VISIBLE);
            } else {
                blockLine.setVisibility(View.GONE);
                blockButton.setVisibility(View.GONE);
            }
            // Prefers the parsed E.164 form, so lookups in the blocked-number store use one
            // format; the raw subtitle is used when no parser exists.
            onNumberChanged(parser != null ? parser.getE164() : eventContact.subtitle);
            eventDetail.updateViews();
            // The unknown layout always shows the default photo; no profile image is loaded for
            // it.
            photoView = (SimpleDraweeView) findViewById(R.id.top_photo_view);
            photoView.setImageResource(R.drawable.ic_event_photo_default);
        }
    }

    /**
     * Rebinds data without reinflating: company contacts re-run bindContactDetails and restart the
     * timed view event, and other contacts reload their local details.
     */
    private void refreshKnownLayout() {
        if (!fromMessageView) {
            eventDetail.updateViews();
        }
        if (contactType == Contact.ContactType.CLOUD_COMPANY) {
            trackCompanyContactView();
            bindContactDetails();
        } else {
            bindContactData(eventContact.contactId, eventContact.subtitle);
        }
    }

    /**
     * Refreshes an existing unknown layout in place. onNumberChanged runs first with the E.164
     * form of the subtitle: a changed number resets the block state and re-checks, while the same
     * number only re-checks. The name is then rebound, and the call-row visibility is recomputed
     * from the name as in setupUnknownContactLayout.
     */
    private void refreshUnknownLayout() {
        onNumberChanged(PhoneParserProvider.formatE164(eventContact.subtitle));

        eventDetail.updateViews();
        eventDetail.bindName(nameView);
        this.contactData = null;

        if (favoriteButton != null) {
            favoriteButton.setVisibility(View.INVISIBLE);
        }
        if (eventContact != null && eventContact.name != null) {

            TextView eventDetailCall = (TextView) findViewById(R.id.event_detail_call);
            com.appdynamics.eumagent.runtime.g.a(eventDetailCall, callClickListener);
            LinearLayout phone_layout = (LinearLayout) findViewById(R.id.phone_layout);
            // phone_layout may be absent from the current body; the row toggle is skipped in that
            // case.
            if (phone_layout != null) {
                if (!hasLetters(eventContact.name)) {
                    phone_layout.setVisibility(View.GONE);
                    eventDetailCall.setVisibility(View.VISIBLE);
                } else {
                    phone_layout.setVisibility(View.VISIBLE);
                    eventDetailCall.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Calls the event's number. When UserInfoUtils.isSpecialAccount is false, a no-permission
     * dialog is shown instead. Call-log details set their own call source first. When
     * eventDetailFrom is set, trackCallTap then replaces it with a label derived from that source
     * before the call starts.
     */
    private View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!UserInfoUtils.isSpecialAccount(CommonEventDetailActivity.this)) {
                AlertDialog dialog = new AlertDialog.Builder(CommonEventDetailActivity.this,
                        R.style.RCAccessibilitySupportDialog)
                        .setIcon(R.drawable.symbol_exclamation)
                        .setTitle(getString(R.string
                                .text_message_conference_dialog_no_permission_title))
                        .setMessage(getString(R.string
                                .text_message_conference_dialog_no_permission))
                        .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                dialog.show();

            } else {
                if (eventDetailType == 2) {
                    ringOutAgent.setCallFrom("Tap Call Button in Contact Info Screen of Call Log");
                }
                if (!TextUtils.isEmpty(eventDetailFrom)) {
                    trackCallTap(false);
                }
                // Uses the raw subtitle and the event's name; for unknown numbers this is the
                // number shown on screen.
                ringOutAgent.call(eventContact.subtitle, eventContact.name);
            }
        }
    };

    /**
     * Chooses how to start a fax, checking in order. Without fax permission a dialog is shown. A
     * device detail (kind 4) always opens a number chooser over contactData.phones. A company
     * contact opens a chooser over its cursor. A contact with more than one phone opens a list
     * chooser. Otherwise the fax starts directly, using the first local phone's original number
     * when contactData has phones, or else the subtitle.
     */
    private View.OnClickListener faxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!FaxOutFeature.getInstance().isFaxOutEnabled(getActivityContext())) {
                AppAlertDialog.createKeyBlockingBuilder
                        (getActivityContext())
                        .setTitle(R.string.faxout_no_permissions_title)
                        .setMessage(R.string.faxout_no_permissions)
                        .setIcon(R.drawable.symbol_exclamation)
                        .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface
                                .OnClickListener
                                () {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else if (eventDetailType == 4) {
                ArrayList<ContactEntry> phoneEntries = contactData.phones;

                PhoneNumberChooser chooser = new PhoneNumberChooser(CommonEventDetailActivity.this
                        , phoneEntries, contactData.displayName, true, false, false,
                        faxEventName);
                // Device details use the chooser even when there is only one phone, and read
                // contactData directly.
                chooser.show();
            } else if (CommonEventDetailActivity.this.contactType == Contact.ContactType.CLOUD_COMPANY) {
                PhoneNumberChooser faxChooser = new PhoneNumberChooser
                        (CommonEventDetailActivity.this, eventContact.cursor, true, false,
                                faxEventName);
                faxChooser.show();
            } else if (contactData != null && contactData.phones != null && contactData.phones
                    .size() > 1) {

                ArrayList<ContactEntry> phoneEntries = contactData.phones;

                PhoneNumberChooser chooser = new PhoneNumberChooser(CommonEventDetailActivity.this
                        , phoneEntries, contactData.displayName, true, false, false, faxEventName);
                chooser.show();
            } else {

                final FaxOutLauncher faxOutLauncher = new FaxOutLauncher(getActivityContext());
                FaxOutContact contact = new FaxOutContact();
                // The contact id, lookup key, raw number and name are copied from the event for
                // the fax screen.
                contact.contactId = eventContact.contactId;
                contact.lookupKey = eventContact.lookupKey;
                contact.phoneId = eventContact.rawNumber;
                contact.name = eventContact.name;

                if (contactData != null && contactData.phones != null) {
                    ContactEntry contactEntry = contactData.phones.get(0);
                    contact.number = contactEntry.data.parser.getOriginal();
                } else {
                    contact.number = eventContact.subtitle;
                }
                faxOutLauncher.startFaxOut(contact, faxEventName);
            }
        }
    };

    /**
     * Same choice as the fax handler, without the device branch. With no network a dialog is
     * shown, company contacts get the cursor chooser, several phones get the list chooser, and
     * otherwise a new message opens to the first phone's original number or to the subtitle.
     */
    private View.OnClickListener smsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // isNetworkReady is checked at click time, while the button's visibility came from
            // hasNetworkConnection when the layout was built.
            boolean isNetworkReady = ConnectivityChecker.getInstance().isNetworkReady
                    (getActivityContext());

            if (!isNetworkReady) {
                AppAlertDialog.createKeyBlockingBuilder
                        (getActivityContext())
                        .setTitle(R.string.sms_error_title_sms_error)
                        .setMessage(R.string.sms_no_permissions)
                        .setIcon(R.drawable.symbol_exclamation)
                        .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface
                                .OnClickListener
                                () {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else if (CommonEventDetailActivity.this.contactType == Contact.ContactType.CLOUD_COMPANY) {
                PhoneNumberChooser smsChooser = new PhoneNumberChooser
                        (CommonEventDetailActivity.this, eventContact.cursor, false, false,
                                textEventName);
                smsChooser.show();
            } else if (contactData != null && contactData.phones != null && contactData.phones
                    .size() > 1) {

                ArrayList<ContactEntry> phoneEntries = contactData.phones;

                PhoneNumberChooser chooser = new PhoneNumberChooser(CommonEventDetailActivity.this
                        , phoneEntries, contactData.displayName, false, false, false,
                        textEventName);
                chooser.show();
            } else {

                final CreateNewMessageAgent messageAgent = new CreateNewMessageAgent
                        (getActivityContext());
                if (contactData != null && contactData.phones != null) {
                    ContactEntry contactEntry = contactData.phones.get(0);
                    messageAgent.openNewMessage(contactEntry.data.parser.getOriginal(), eventContact
                            .name, textEventName);
                } else {
                    messageAgent.openNewMessage(eventContact.subtitle, eventContact.name,
                            textEventName);
                }
            }
        }
    };

    /**
     * Logs whether the external app is installed, then builds a parameter map and passes it to the
     * launcher. Each key is the value itself and each map value is its kind (mailboxId, phoneNum
     * or email), so duplicate numbers or addresses collapse into one entry. Company contacts add
     * their extension mailbox id plus the display names of rows typed 1, 2, 10, 15 or 16 as
     * numbers and of type 3 as emails. Other contacts send mailbox "-1" plus their local emails
     * and E.164 numbers without the extended part.
     */
    private View.OnClickListener glipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GlipAppLauncher glipLauncher = new GlipAppLauncher(CommonEventDetailActivity.this);
            Map<String, String> p = new HashMap<>();
            final String param = glipLauncher.isGlipInstalled() ? "Installed Glip" : "Not Installed Glip";
            p.put("Status", param);
            p.put("Source", "ContactInfo");
            FlurryEvents.logEventWithProperties("Tap Glip Deep Link", p);

            Map<String, String> paramsMap = new HashMap<>();

            if (CommonEventDetailActivity.this.contactType == Contact.ContactType.CLOUD_COMPANY
                    && eventContact != null) {
                paramsMap.put(eventContact.extMailboxId, "mailboxId");
                SparseArray<ArrayList<ContactItem>> rows = eventContact.contactRows;
                // countEntries and getEntry walk all rows of the sparse array as one flat index;
                // null entries are skipped.
                for (int index = 0; index < ContactUtils.countEntries(rows); index++) {
                    ContactItem contactItem = ContactUtils.getEntry(rows, index);
                    if (contactItem == null) {
                        continue;
                    }

                    switch (contactItem.type) {
                        case 1:
                        case 2:
                        case 10:
                        case 15:
                        case 16:
                            paramsMap.put(contactItem.displayName, "phoneNum");
                            break;
                        case 3:
                            paramsMap.put(contactItem.displayName, "email");
                            break;
                        default:
                            break;
                    }
                }
            } else {
                paramsMap.put("-1", "mailboxId");
                if (contactData != null) {
                    if (contactData.dataByType != null) {
                        ArrayList<ContentValues> emailContentValuesList =
                                contactData.dataByType.get(LocalContactLoader.DataType
                                        .EMAIL_TYPE.ordinal());
                        for (int i = 0; emailContentValuesList != null
                                && i < emailContentValuesList.size(); i++) {
                            if (emailContentValuesList.get(i) != null) {
                                paramsMap.put(String.valueOf(emailContentValuesList.get(i).get
                                                ("data")),
                                        "email");
                            }
                        }
                    }
                    if (contactData.phones != null) {
                        ArrayList<ContactEntry> phoneList = contactData.phones;
                        for (int i = 0; i < phoneList.size(); i++) {
                            // Entries without a parser are skipped, because the E.164 form comes
                            // from the parser.
                            if (phoneList.get(i) != null && phoneList.get(i).data != null
                                    && phoneList.get(i).data.parser != null) {
                                paramsMap.put(String.valueOf(phoneList.get(i).data.parser
                                        .getE164WithoutExtended()), "phoneNum");
                            }
                        }
                    }
                }
            }
            glipLauncher.launchWithParams(paramsMap);
        }
    };

    /**
     * Toggles the favorite state and then rebuilds through refreshUi. Cloud personal contacts are
     * keyed by the id from ContactManager.getPersonalIdOf, and other types by the contact id. When
     * a device contact is added, this activity is passed as the callback, so onAddDeviceFavorite
     * can switch the detail to the resulting cloud personal contact; other types pass null.
     */
    private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (eventContact != null) {
                long actualMailboxId;
                if (contactType == Contact.ContactType.CLOUD_PERSONAL) {
                    actualMailboxId = ContactManager.getInstance().getPersonalIdOf
                            (eventContact.contactId);
                } else {
                    actualMailboxId = eventContact.contactId;
                }
                String trackerString;
                if (PersonalFavorites.isFavorite(actualMailboxId,
                        contactType, CommonEventDetailActivity.this)) {

                    PersonalFavorites.removeFavorite(actualMailboxId, contactType);
                    trackerString = "Remove: The user removes favorite in contact detail screen";

                } else {
                    PersonalFavorites.addFavorite(actualMailboxId,
                            getFavoriteSource(), contactType, CommonEventDetailActivity.this,
                            contactType == Contact.ContactType.DEVICE ?
                                    CommonEventDetailActivity.this :
                                    null);
                    trackerString = "Add: The user adds favorite in contact detail screen";

                }
                trackFavoriteAction(trackerString);
                refreshUi();
            }
        }
    };

    /**
     * Hands the header view to the detail; called after every body swap so the detail works with
     * the current header.
     */
    private void attachHeaderToDetail() {
        HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
        eventDetail.attachHeader(header);
    }

    /**
     * Returns this activity, for anonymous classes that need it as a Context.
     */
    private Activity getActivityContext() {
        return this;
    }

    /**
     * Switches a device detail to cloud personal using the new contact's id, then re-reads the
     * info and type. The UI is not rebuilt here.
     */
    @Override
    public void onAddDeviceFavorite(Contact contact) {
        if (eventDetail instanceof DeviceContactEventDetail) {
            eventDetail.setContactType(Contact.ContactType.CLOUD_PERSONAL);
            eventDetail.setEventId(contact.getId());
            this.eventContact = eventDetail.getContactInfo();
            this.contactType = eventDetail.getContactType();
        }
    }

    /**
     * Company favorites use a key derived from the contact id; every other type uses the account's
     * user id.
     */
    private String getFavoriteSource() {
        boolean isCompany = contactType == Contact.ContactType.CLOUD_COMPANY;
        if (isCompany) {
            return PersonalFavorites2.getFavoriteKey(this, eventContact.contactId);
        }

        return UserInfoUtils.getAccountUserId(this);
    }

    /**
     * Block-number work runs only for unknown contacts on a live screen. Every block method checks
     * this first, so switching to a known layout quietly stops them.
     */
    private boolean canUpdateUi() {
        return !isFinishing() && !knownContact;
    }

    /**
     * Tracks the number shown in the unknown layout. A new number, compared with TextUtils.equals
     * so null equals null, resets the state to UNKNOWN. It then checks the store, or just updates
     * the UI when the number is empty, which leaves the block button disabled. The same number
     * skips the reset and only re-checks. Example: moving from number A to number B passes through
     * UNKNOWN, then becomes UNBLOCKED or BLOCKED depending on the store.
     */
    private void onNumberChanged(String number) {
        if (canUpdateUi()) {
            if (!TextUtils.equals(currentNumber, number)) {
                if (SharedState.debugEnabled) {
                    Logger3.info(TAG, ".BlockedNumber:onUISetChange: number : " + describeValue
                            (number));
                }
                currentNumber = number;
                setBlockState(BlockState.UNKNOWN);
                if (!TextUtils.isEmpty(currentNumber)) {
                    checkBlockedNumber();
                } else {
                    updateBlockUi();
                }
            } else {
                Logger3.error(TAG, " equals");
                checkBlockedNumber();
            }
        }
    }

    /**
     * Reconciles blockState with the blocked-number store for currentNumber. The stored rest id is
     * looked up, kept as blockedRestId, and compared with the previous id to tell a request still
     * in flight from an inconsistency. Settled states simply adopt what the store says. Pending
     * states keep waiting unless the ids show that something else changed. Exceptions are logged
     * and the state is left unchanged.
     */
    private void checkBlockedNumber() {
        if (canUpdateUi()) {
            try {
                if (SharedState.debugEnabled) {
                    Logger3.debug(TAG, ".BlockedNumber:onBlockedNumberCheck : " +
                            describeBlockState());
                }
                if (!TextUtils.isEmpty(currentNumber)) {
                    String id = RestBlockedNumbers.getRestIdOfBlockedNumber(CommonEventDetailActivity.this,
                            UserSettings.getInstance().getCurrentMailboxId(), currentNumber);
                    // previousRestdId keeps the id seen by the prior check. blockedRestId is
                    // replaced before the switch, so the next check compares against this one.
                    final String previousRestdId = blockedRestId;
                    blockedRestId = id;
                    switch (blockState) {
                        // First lookup: no id means unblocked, and any id means blocked.
                        case UNKNOWN: {
                            if (TextUtils.isEmpty(id)) {
                                setBlockState(BlockState.UNBLOCKED);
                            } else {
                                setBlockState(BlockState.BLOCKED);
                            }
                            updateBlockUi();
                            break;
                        }
                        // BLOCKED and UNBLOCKED follow the store when it disagrees, logging a
                        // warning.
                        case BLOCKED:
                            if (TextUtils.isEmpty(id)) {
                                Logger3.warn(TAG, ".BlockedNumber:onBlockedNumberCheck : " +
                                        "inconsistency defined in BLOCKED state");
                                setBlockState(BlockState.UNBLOCKED);
                            }
                            updateBlockUi();
                            break;
                        case UNBLOCKED:
                            if (!TextUtils.isEmpty(id)) {
                                Logger3.warn(TAG, ".BlockedNumber:onBlockedNumberCheck : " +
                                        "inconsistency defined in UNBLOCKED state");
                                setBlockState(BlockState.BLOCKED);
                            }
                            updateBlockUi();
                            break;
                        // Unblocking traces: previous "A", now none, means the delete took effect,
                        // so wait for the completion. None and none falls back to UNBLOCKED.
                        // Previous "A", now "B", means a different record, so BLOCKED. The same
                        // "A" means not deleted yet, so wait. Previous none, now "A", becomes
                        // BLOCKED.
                        case UNBLOCKING: {
                            if (id == null) {
                                if (previousRestdId != null) {
                                    Logger3.info(TAG, ".BlockedNumber:onBlockedNumberCheck : " +
                                            "UBLOCKING and the record disapeared, waiting " +
                                            "request completion.");
                                } else {
                                    Logger3.error(TAG, ".BlockedNumber:onBlockedNumberCheck : " +
                                            "inconsistency defined in UNBLOCKING state (1): " +
                                            "previous rest id is null.");

                                    setBlockState(BlockState.UNBLOCKED);
                                    updateBlockUi();
                                }
                            } else {
                                if (previousRestdId != null) {
                                    if (!TextUtils.equals(previousRestdId, id)) {
                                        Logger3.error(TAG, ".BlockedNumber:onBlockedNumberCheck" +
                                                " : inconsistency defined in UNBLOCKING state : " +
                                                "ids are not equals.");
                                        setBlockState(BlockState.BLOCKED);
                                        updateBlockUi();
                                    } else {
                                        Logger3.info(TAG, ".BlockedNumber:onBlockedNumberCheck" +
                                                " : UBLOCKING state (record has not been changed " +
                                                "yet), waiting request completion.");
                                    }
                                } else {
                                    Logger3.error(TAG, ".BlockedNumber:onBlockedNumberCheck" +
                                            " : inconsistency defined in UNBLOCKING state (2): " +
                                            "previous" +
                                            " rest id is null.");
                                    setBlockState(BlockState.BLOCKED);
                                    updateBlockUi();
                                }
                            }
                            break;
                        }
                        // Blocking traces mirror unblocking: previous none, now "A", means the add
                        // landed, so wait. Previous "A", now "B", becomes BLOCKED. None and none
                        // means not added yet, so wait. Previous "A", now none, becomes UNBLOCKED.
                        case BLOCKING:
                            if (id != null) {
                                if (previousRestdId == null) {
                                    Logger3.info(TAG, ".BlockedNumber:onBlockedNumberCheck : " +
                                            "BLOCKING and the record appeared, waiting request " +
                                            "completion.");
                                } else {
                                    Logger3.error(TAG, ".BlockedNumber:onBlockedNumberCheck : " +
                                            "inconsistency defined in BLOCKING state (1): " +
                                            "previous rest id was not null.");

                                    setBlockState(BlockState.BLOCKED);
                                    updateBlockUi();
                                }
                            } else {
                                if (previousRestdId == null) {
                                    Logger3.info(TAG, ".BlockedNumber:onBlockedNumberCheck : " +
                                            "BLOCKING state (not blocked yet), waiting request" +
                                            " completion.");
                                } else {
                                    Logger3.error(TAG, ".BlockedNumber:onBlockedNumberCheck : " +
                                            "inconsistency defined in BLOCKING state (2): " +
                                            "previous rest id was not null.");
                                    setBlockState(BlockState.UNBLOCKED);
                                    updateBlockUi();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Throwable e) {
                Logger3.errorWithStack(TAG, ".BlockedNumber:onBlockedNumberCheck : exception : " +
                        e.toString(), e);
            }
        }
    }

    /**
     * Maps blockState onto the button and label. Without read permission, only the label is hidden
     * and the button is left as it is. UNKNOWN disables the button and hides the label. UNBLOCKED
     * and BLOCKING show the block title, while BLOCKED and UNBLOCKING show the unblock title. The
     * label shows in every state except UNBLOCKED.
     */
    private void updateBlockUi() {
        if (canUpdateUi()) {
            if (!PermissionControl.getInstance().isReadBlockedNumbersEnabled(this)) {
                blockStateLabel.setVisibility(View.GONE);
                return;
            }
            if (SharedState.debugEnabled) {
                Logger3.info(TAG, ".BlockedNumber:setUiForBlockedNumberMode : " +
                        describeBlockState());
            }
            try {
                if (blockState == BlockState.UNKNOWN) {
                    blockButton.setEnabled(false);
                    blockStateLabel.setVisibility(View.GONE);
                } else {
                    blockButton.setEnabled(true);
                    // During BLOCKING the title still reads block, and during UNBLOCKING unblock,
                    // matching the state before the request. The button is made unclickable while
                    // a request is pending, and onBlockButtonClick also ignores pending states.
                    if (blockState == BlockState.UNBLOCKED ||
                            blockState == BlockState.BLOCKING) {
                        blockButton.setText(R.string.block_number_button_title);
                    } else {
                        blockButton.setText(R.string.unblock_number_button_title);
                    }
                    if (blockState == BlockState.UNBLOCKED) {
                        blockStateLabel.setVisibility(View.GONE);
                        blockButton.setClickable(true);
                    } else {
                        blockStateLabel.setVisibility(View.VISIBLE);
                        switch (blockState) {
                            case BLOCKED:
                                blockStateLabel.setText(R.string.blocked_number_label_text);
                                blockButton.setClickable(true);
                                break;
                            case UNBLOCKING:
                                blockStateLabel.setText(R.string.unblocking_number_label_text);
                                blockButton.setClickable(false);
                                break;
                            case BLOCKING:
                                blockStateLabel.setText(R.string.blocking_number_label_text);
                                blockButton.setClickable(false);
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Throwable e) {
                Logger3.errorWithStack(TAG, ".BlockedNumber:setUiForBlockedNumberMode : exception" +
                        " : " + e.toString(), e);

            }
        }
    }

    /**
     * Requires edit permission. Only BLOCKED and UNBLOCKED open a confirmation dialog; UNKNOWN and
     * the pending states are logged and ignored, so a second tap cannot send another request.
     */
    private void onBlockButtonClick(View v) {
        if (canUpdateUi()) {
            if (PermissionControl.getInstance().isEditBlockedNumbersEnabled(this)) {
                if (SharedState.debugEnabled) {
                    Logger3.debug(TAG, ".BlockedNumber:onBtnBlockNumberClick : " +
                            describeBlockState());
                }
                try {
                    switch (blockState) {
                        case BLOCKED:
                            Logger3.info(TAG, ".BlockedNumber:onBtnBlockNumberClick : unblocking " +
                                    "dialog");
                            showUnblockDialog();
                            break;
                        case UNBLOCKED:
                            Logger3.info(TAG, ".BlockedNumber:onBtnBlockNumberClick : blocking " +
                                    "dialog");
                            showBlockDialog();
                            break;
                        default:
                            Logger3.info(TAG, ".BlockedNumber:onBtnBlockNumberClick : invalid " +
                                    "state.");
                            break;
                    }
                } catch (Throwable e) {
                    Logger3.errorWithStack(TAG, ".BlockedNumber:onBtnBlockNumberClick : exception" +
                            " : " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Non-cancelable confirmation; only the positive button goes on to performBlockChange(true).
     */
    private void showBlockDialog() {
        AppAlertDialog.createKeyBlockingBuilder(this.getActivityContext()).setTitle(R.string
                .blocking_number_dialog_title)
                .setMessage(R.string.blocking_number_dialog_text)
                .setCancelable(false)
                .setPositiveButton(R.string
                                .blocking_number_dialog_positive_button_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                performBlockChange(true);
                            }
                        })
                .setNegativeButton(R.string
                                .blocking_number_dialog_negative_button_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger3.info(TAG, ".BlockedNumber:showBlockingConfirmationDialog" +
                                        " : cancel");
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Mirror of showBlockDialog for removal; the positive button calls performBlockChange(false).
     */
    private void showUnblockDialog() {
        AppAlertDialog.createKeyBlockingBuilder(this.getActivityContext()).setTitle(R
                .string.unblocking_number_dialog_title)
                .setMessage(R.string.unblocking_number_dialog_text)
                .setCancelable(false)
                .setPositiveButton(R.string
                        .unblocking_number_dialog_positive_button_text, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        performBlockChange(false);
                    }
                })
                .setNegativeButton(R.string
                                .unblocking_number_dialog_negative_button_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger3.info(TAG, ".BlockedNumber:showUnblockingConfirmationDialog" +
                                        " : cancel");
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Chooses the REST request from blockState: BLOCKED sends a delete of blockedRestId, and
     * UNBLOCKED sends an add of currentNumber. A missing id or number returns silently. A missing
     * session or a rejected send shows the error dialog. A request that was sent moves the state
     * to UNBLOCKING or BLOCKING until the completion broadcast or a store change settles it.
     */
    private void performBlockChange(boolean on) {
        if (canUpdateUi()) {
            if (SharedState.debugEnabled) {
                Logger3.info(TAG, ".BlockedNumber:onContunuePressed : " + describeBlockState());
            }
            final long userMailboxId =
                    UserSettings.getInstance().getCurrentMailboxId();
            try {
                switch (blockState) {
                    case BLOCKED:
                        Logger3.info(TAG, ".BlockedNumber:onContunuePressed : unblocking...");
                        if (blockedRestId == null) {
                            Logger3.debug(TAG, ".BlockedNumber:onContunuePressed : unblocking, " +
                                    "but rest id is null.");
                            return;
                        }
                        // Sessions are looked up by the signed-in user's mailbox id.
                        RestSession restSession = RestSession.get(userMailboxId);
                        if (restSession == null) {
                            Logger3.warn(TAG, ".BlockedNumber:onContunuePressed : session is in " +
                                    "invalid state.");
                            showBlockErrorDialog(false);
                            return;
                        }

                        final RestDeleteBlockedNumber restDeleteBlockedNumber =
                                new RestDeleteBlockedNumber(userMailboxId, blockedRestId);

                        if (!restSession.sendRequest(restDeleteBlockedNumber)) {
                            Logger3.warn(TAG, ".BlockedNumber:onContunuePressed : " +
                                    "RestDeleteBlockedNumber request failed with error : " +
                                    restDeleteBlockedNumber.getResult());
                            showBlockErrorDialog(false);
                            return;
                        }
                        Logger3.debug(TAG, ".BlockedNumber:onContunuePressed : " +
                                "RestDeleteBlockedNumber sent");

                        // The state becomes pending only after a successful send; a failed send
                        // leaves it BLOCKED, so the user can try again.
                        setBlockState(BlockState.UNBLOCKING);
                        updateBlockUi();
                        break;
                    case UNBLOCKED:
                        Logger3.info(TAG, ".BlockedNumber:onContunuePressed : blocking...");
                        if (currentNumber == null) {
                            Logger3.error(TAG, ".BlockedNumber:onContunuePressed : blocking, " +
                                    "number is null.");
                            return;
                        }
                        restSession = RestSession.get(userMailboxId);
                        if (restSession == null) {
                            Logger3.warn(TAG, ".BlockedNumber:onContunuePressed : session is in " +
                                    "invalid state.");
                            showBlockErrorDialog(true);
                            return;
                        }
                        final RestAddBlockedNumber restAddBlockedNumber =
                                new RestAddBlockedNumber(userMailboxId, currentNumber, null);

                        if (!restSession.sendRequest(restAddBlockedNumber)) {
                            Logger3.warn(TAG, ".BlockedNumber:onContunuePressed : " +
                                    "RestAddBlockedNumber request failed with error : " +
                                    restAddBlockedNumber.getResult());
                            showBlockErrorDialog(true);
                            return;
                        }
                        Logger3.debug(TAG, ".BlockedNumber:onContunuePressed : " +
                                "RestAddBlockedNumber sent");

                        setBlockState(BlockState.BLOCKING);
                        updateBlockUi();
                        break;
                    default:
                        Logger3.info(TAG, ".BlockedNumber:onContunuePressed : invalid state.");
                        break;

                }
            } catch (Throwable e) {
                Logger3.errorWithStack(TAG, ".BlockedNumber:onContunuePressed : exception : " +
                        e.toString(), e);

            }
        }
    }

    /**
     * Shows a non-cancelable error; the flag picks the block or the unblock failure text.
     */
    private void showBlockErrorDialog(boolean blocking) {
        Logger3.info(TAG, ".BlockedNumber:showErrorDialog: blocking:" + blocking);
        AppAlertDialog.createKeyBlockingBuilder(this.getActivityContext()).setTitle(R.string
                .error_code_alert_title)
                .setIcon(R.drawable.symbol_exclamation)
                .setMessage(blocking ? R.string.blocking_number_failed_dialog_text : R
                        .string.unblocking_number_failed_dialog_text)
                .setCancelable(false)
                .setPositiveButton(R.string
                                .dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * Settles a pending block. A completion that arrives in any other state, or for a number other
     * than currentNumber, resets to UNKNOWN and re-checks the store. Otherwise the store's id
     * decides. A non-zero result with no stored id shows the error and returns to UNBLOCKED. A
     * non-zero result whose number is stored anyway becomes BLOCKED. A zero result with an id
     * becomes BLOCKED, and without one falls back to UNBLOCKED.
     */
    private void onAddBlockedNumberCompletion(RestAddBlockedNumberCompletion completion) {
        if (canUpdateUi()) {
            if (completion != null) {
                Logger3.debug(TAG, ".BlockedNumber:onRestAddBlockedNumberCompletion : " +
                        completion.toString());
                if (blockState != BlockState.BLOCKING) {
                    Logger3.error(TAG, ".BlockedNumber:onRestAddBlockedNumberCompletion : " +
                            "invalid state.");
                    setBlockState(BlockState.UNKNOWN);
                    checkBlockedNumber();
                } else {
                    if (!TextUtils.equals(currentNumber, completion.getNumber())) {
                        Logger3.error(TAG, ".BlockedNumber:onRestAddBlockedNumberCompletion : " +
                                "invalid state : numbers are not equal.");
                        setBlockState(BlockState.UNKNOWN);
                        checkBlockedNumber();
                    } else {
                        String id = RestBlockedNumbers.getRestIdOfBlockedNumber(this,
                                UserSettings.getInstance().getCurrentMailboxId(),
                                currentNumber);
                        if (completion.getResult() != 0) {
                            if (id == null) {
                                showBlockErrorDialog(true);
                                setBlockState(BlockState.UNBLOCKED);
                                updateBlockUi();
                            } else {
                                Logger3.info(TAG, ".BlockedNumber:onRestAddBlockedNumberCompletion" +
                                        " : error ommit as the number is blocked.");
                                setBlockState(BlockState.BLOCKED);
                                updateBlockUi();
                            }
                        } else {
                            if (id == null) {
                                Logger3.error(TAG, ".BlockedNumber:onRestAddBlockedNumberCompletion" +
                                        " : invalid state : current rest id is null.");
                                setBlockState(BlockState.UNBLOCKED);
                                updateBlockUi();
                            } else {
                                setBlockState(BlockState.BLOCKED);
                                updateBlockUi();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Settles a pending unblock. Outside UNBLOCKING, or when the store's id differs from
     * blockedRestId, it resets to UNKNOWN and re-checks. With matching ids, a non-zero result
     * keeps BLOCKED and shows the error if the id still exists, or accepts UNBLOCKED if it is
     * gone. A zero result becomes UNBLOCKED unless the record is still present.
     */
    private void onDeleteBlockedNumberCompletion(RestDeleteBlockedNumberCompletion completion) {
        if (canUpdateUi()) {
            if (completion != null) {
                Logger3.debug(TAG, ".BlockedNumber:onRestDeleteBlockedNumberCompletion : " +
                        completion.toString());
                if (blockState != BlockState.UNBLOCKING) {
                    Logger3.error(TAG, ".BlockedNumber:onRestDeleteBlockedNumberCompletion" +
                            " : invalid state.");
                    setBlockState(BlockState.UNKNOWN);
                    checkBlockedNumber();
                } else {
                    String id = RestBlockedNumbers.getRestIdOfBlockedNumber(this,
                            UserSettings.getInstance().getCurrentMailboxId(),
                            currentNumber);
                    // TextUtils.equals treats two nulls as equal. That is the usual case here: the
                    // observer already ran checkBlockedNumber, which set blockedRestId to null
                    // once the record was deleted, and the lookup now returns null too.
                    if (!TextUtils.equals(id, blockedRestId)) {
                        Logger3.error(TAG, ".BlockedNumber:onRestDeleteBlockedNumberCompletion " +
                                ": invalid state : ids are not equal.");

                        setBlockState(BlockState.UNKNOWN);
                        checkBlockedNumber();
                    } else {
                        if (completion.getResult() != 0) {
                            if (id != null) {
                                showBlockErrorDialog(false);
                                setBlockState(BlockState.BLOCKED);
                                updateBlockUi();
                            } else {
                                Logger3.info(TAG, ".BlockedNumber:onRestDeleteBlockedNumberCompletion" +
                                        " : error ommit as the number is blocked.");
                                setBlockState(BlockState.UNBLOCKED);
                                updateBlockUi();
                            }
                        } else {
                            if (id != null) {
                                Logger3.error(TAG, ".BlockedNumber:onRestDeleteBlockedNumberCompletion" +
                                        " : invalid state : current rest id is not null.");
                                setBlockState(BlockState.BLOCKED);
                                updateBlockUi();
                            } else {
                                setBlockState(BlockState.UNBLOCKED);
                                updateBlockUi();
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Receives the REST completion broadcasts for add and delete, unpacks the parcelable
     * completion, and posts its handling to the main thread. Each branch catches its own errors so
     * one bad broadcast cannot crash the receiver.
     */
    private class BlockedNumberReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }

            // The handler is copied into a local so a concurrent onDestroy cannot null it between
            // the check and the post; a null handler means the screen is gone and the broadcast is
            // dropped.
            final Handler handler = mainHandler;
            if (handler == null) {
                return;
            }

            if (Objects.equals(intent.getAction(),
                    "com.ixlevan.android.restapi.blockednumber.REST_ADD_BLOCKED_NUMBER_COMPLETION_NOTIFICATION")) {
                try {
                    Logger3.debug(TAG, ".BlockedNumber:RestNotificationReceiver : onReceive" +
                            "(REST_ADD_BLOCKED_NUMBER)");
                    final RestAddBlockedNumberCompletion completion =
                            (RestAddBlockedNumberCompletion) intent.getParcelableExtra(
                                    "com.ixlevan.android.restapi.blockednumber.REST_ADD_BLOCKED_NUMBER_COMPLETION_NOTIFICATION_TAG");
                    // Completions run on the main thread because they touch views and share block
                    // state with the click handlers.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onAddBlockedNumberCompletion(completion);
                            } catch (Throwable e) {
                                Logger3.errorWithStack(TAG, ".BlockedNumber:onRestAddBlockedNumberCompletion"
                                        + " : exception : " + e.toString(), e);
                            }
                        }
                    });
                } catch (Throwable e) {
                    Logger3.errorWithStack(TAG, ".BlockedNumber:RestNotificationReceiver : " +
                            "onReceive(REST_ADD_BLOCKED_NUMBER) : exception : " + e.toString(),
                            e);
                }

            } else if (Objects.equals(intent.getAction(),
                    "com.ixlevan.android.restapi.blockednumber.REST_DELETE_BLOCKED_NUMBER_COMPLETION_NOTIFICATION")) {
                try {
                    Logger3.debug(TAG, ".BlockedNumber:RestNotificationReceiver : onReceive" +
                            "(REST_DELETE_BLOCKED_NUMBER)");
                    final RestDeleteBlockedNumberCompletion completion =
                            (RestDeleteBlockedNumberCompletion) intent.getParcelableExtra(
                                    "com.ixlevan.android.restapi.blockednumber.REST_DELETE_BLOCKED_NUMBER_COMPLETION_NOTIFICATION_TAG");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onDeleteBlockedNumberCompletion(completion);
                            } catch (Throwable e) {
                                Logger3.errorWithStack(TAG, ".BlockedNumber:onRestDeleteBlockedNumberCompletion"
                                        + " : exception : " + e.toString(), e);
                            }
                        }
                    });
                } catch (Throwable e) {
                    Logger3.errorWithStack(TAG, ".BlockedNumber:RestNotificationReceiver : " +
                            "onReceive(REST_DELETE_BLOCKED_NUMBER) : exception : " + e.toString(),
                            e);
                }
            }
        }
    }

    /**
     * Debug text such as BlockedNumberState(mode:BLOCKED; num:"12345"; id:"<null>").
     */
    private String describeBlockState() {
        StringBuilder sb = new StringBuilder();
        sb.append("BlockedNumberState(mode:");
        sb.append(blockState.name());
        sb.append("; num:\"");
        sb.append(describeValue(currentNumber));
        sb.append("\"; id:\"");
        sb.append(describeValue(blockedRestId));
        sb.append("\")");
        return sb.toString();
    }

    /**
     * null becomes "<null>", whitespace-only text such as "  " becomes "<empty>", and anything
     * else is returned unchanged.
     */
    private static String describeValue(String value) {
        if (value == null) {
            return "<null>";
        }
        if (value.trim().length() == 0) {
            return "<empty>";
        }
        return value;
    }

    /**
     * Changes blockState and, when SharedState.debugEnabled is set, logs the transition, e.g.
     * UNBLOCKED->BLOCKING. Setting the current state again does nothing.
     */
    private void setBlockState(BlockState newState) {
        if (newState != blockState) {
            StringBuilder sb = new StringBuilder();
            sb.append(".BlockedNumberState : ");
            sb.append(blockState.name());
            sb.append("->");
            sb.append(newState.name());
            sb.append(" (num:\"");
            sb.append(describeValue(currentNumber));
            sb.append("\"; id:\"");
            sb.append(describeValue(blockedRestId));
            sb.append("\")");

            blockState = newState;
            if (SharedState.debugEnabled) {
                Logger3.info(TAG, sb.toString());
            }
        }
    }

    /**
     * Binds a company contact from eventContact. ContactUtils.bindContactDetails fills the name
     * and phone rows and returns the flags. The fax row follows flag 1; the external-app row needs
     * flag 2 or 4 and a contact that is not paging-only. Example: flags 5 show the fax row and,
     * since email is present, the app row. The photo starts as a group or person placeholder. When
     * storage permission allows, the user's own image or the extension's medium image replaces it.
     */
    private void bindContactDetails() {
        if (eventContact == null) {
            openGlipLayout.setVisibility(View.GONE);
            return;
        }

        nameView.setText(eventContact.name);

        // bit flags: 1 - fax out, 2 - call, 4 - email
        int extension = ContactUtils.bindContactDetails(this,
                eventContact, nameView, phoneLayout, inflater, ringOutAgent, showRecent,
                eventDetailType, favoriteButton, textEventName);

        final View line = findViewById(R.id.send_fax_layout_line);
        // On phones the separator above the fax row is always shown; on tablets it follows the fax
        // row's visibility.
        if (!ActivityUtils.isTablet()) {
            line.setVisibility(View.VISIBLE);
        }
        if ((extension & 1) == 1) {
            sendFaxLayout.setVisibility(View.VISIBLE);
            if (ActivityUtils.isTablet()) {
                line.setVisibility(View.VISIBLE);
            }
        } else {
            sendFaxLayout.setVisibility(View.GONE);
            if (ActivityUtils.isTablet()) {
                line.setVisibility(View.GONE);
            }

        }

        boolean isDepartment = ContactUtils.isDepartment(eventContact.restType);
        if (isDepartment) {
            BitmapUtils.displayImage(this, photoView,
                    BitmapUtils.resourceUri(R.drawable.ic_event_group_default),
                    avatarSize, avatarSize);
        } else {
            BitmapUtils.displayImage(this, photoView,
                    BitmapUtils.resourceUri(R.drawable.ic_event_photo_default),
                    avatarSize, avatarSize);
        }

        if (ProfileImageOperator.hasStoragePermission(this)) {
            // The signed-in user's own extension loads the current profile image rather than the
            // downloaded copy.
            if (isOwnNumber(eventContact.extMailboxId)) {
                ProfileImageOperator.loadCurrentProfileImage(photoView, avatarSize,
                        avatarSize);
            } else if (eventContact.profileImage != null
                    && !TextUtils.isEmpty(eventContact.profileImage.getEtag())) {
                ProfileImageOperator.displayImageBySize(photoView, eventContact.profileImage,
                        eventContact.extMailboxId,
                        RestRequestDownloadExtensionProfileImage.PicSize.MEDIUM, avatarSize,
                        avatarSize);
                // When a download is needed, the sync service fetches it and ProfileImageReceiver
                // rebinds on the update broadcast; otherwise the local file is shown now.
                if (ProfileImageOperator.isDownloadNeeded(eventContact.profileImage.getEtag(),
                        eventContact.extMailboxId,
                        RestRequestDownloadExtensionProfileImage.PicSize.MEDIUM,
                        eventContact.profileImage.getUri())) {
                    ProfileImageSyncService.enqueue(this,
                            new ProfileImageInfo(eventContact.profileImage,
                                    RestRequestDownloadExtensionProfileImage.PicSize.MEDIUM,
                                    eventContact.extMailboxId));
                } else {
                    loadProfileImage();
                }
            }
        }

        // Presence is read from the cursor's current row when presence is enabled and the cursor
        // is open.
        if (PermissionControl.getInstance().isPresenceEnabled(this) &&
                eventContact.cursor != null && !eventContact.cursor.isClosed()) {
            final long mailboxId = eventContact.cursor.getLong(eventContact.cursor
                    .getColumnIndex("ext_mailboxId"));
            updatePresence(mailboxId);
        }

        boolean isPagingOnly = ContactUtils.isPagingOnly(eventContact.restType);

        boolean hasPhoneParams = (extension & 2) == 2;
        boolean hasEmailParams = (extension & 4) == 4;
        // Paging-only contacts never get the app row, even when they have numbers or emails.
        boolean showGlip = !isPagingOnly && (hasPhoneParams || hasEmailParams);

        showGlipButton(showGlip);
        LinearLayout federatedLayout = (LinearLayout) findViewById(R.id.federated_name_layout);
        // The federated row shows only when the contact carries a federated name.
        if (TextUtils.isEmpty(eventContact.federatedName)) {
            federatedLayout.setVisibility(View.GONE);
        } else {
            final TextView sourceText = (TextView) federatedLayout.findViewById(R.id
                    .federated_name);
            sourceText.setText(eventContact.federatedName);
            federatedLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares the current mailbox id, as a decimal string, with the given id, ignoring case; a
     * null id gives false.
     */
    private boolean isOwnNumber(String mailboxId) {
        String userMailboxId = String.valueOf(UserSettings.getInstance().getCurrentMailboxId());
        return userMailboxId.equalsIgnoreCase(mailboxId);
    }

    /**
     * Shows presence for the mailbox from PresenceDataStore. With no entry, the icon is hidden,
     * its animation stopped and the photo panel made unfocusable. Otherwise the icon and spoken
     * label come from PresenceHelper, and a non-empty custom message replaces the nickname. An
     * available user whose phone is ringing gets a blinking icon: alpha goes from 1 to 0 over 500
     * ms and reverses forever, so one full blink takes one second.
     */
    private void updatePresence(long mailboxId) {
        PresenceInfo presenceInfo = PresenceDataStore.getInstance().getPresence(mailboxId);
        if (presenceInfo == null) {
            presenceImage.clearAnimation();
            presenceImage.setVisibility(View.GONE);
            photoPanel.setFocusable(false);
            return;
        }
        if (!TextUtils.isEmpty(presenceInfo.customMessage)) {
            nicknameView.setVisibility(View.VISIBLE);
            nicknameView.setText(presenceInfo.customMessage);
        }
        presenceImage.setVisibility(View.VISIBLE);
        presenceImage.setImageResource(PresenceHelper.getPresenceStatusIcon(presenceInfo));
        photoPanel.setContentDescription(getString(R.string.accessibility_presence)
                + ", " + PresenceHelper.getPresenceStatusLabel
                (this, presenceInfo));
        photoPanel.setFocusable(true);
        if ("Available".equalsIgnoreCase(presenceInfo.presenceStatus)
                && "Ringing".equalsIgnoreCase(presenceInfo.telephonyStatus)) {
            final Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(500L);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            presenceImage.startAnimation(animation);
        } else {
            presenceImage.clearAnimation();
        }
    }

    /**
     * Loads device or cloud personal details through a single LocalContactLoader, created on first
     * use and reloaded afterwards, then fills every section. A photo, when present, is masked to a
     * circle. populatePhoneNumbers and populateEmails report whether they added rows. No phones
     * hides the fax row; with phones it shows only with fax permission. The app row needs at least
     * one phone or email.
     */
    private void bindContactData(long contactId, String subtitle) {
        if (contactDetails == null) {
            contactDetails = new LocalContactLoader(this, contactType, contactId, subtitle,
                    displayName);
        } else {
            contactDetails.load(contactType, contactId, subtitle, displayName);
        }
        // An empty load asks the screen to close; finish() does not stop this method, so the
        // sections below are still filled from the loaded details.
        if (contactDetails.isEmpty()) {
            finish();
        }
        contactData = contactDetails.details;

        if (contactData.photo != null) {
            contactData.photo = toRoundBitmap(contactData.photo);
            photoView.setImageBitmap(contactData.photo);
        } else {
            photoView.setImageResource(R.drawable.ic_event_photo_default);
        }

        populateNames();
        boolean hasPhones = populatePhoneNumbers();
        boolean hasEmails = populateEmails();
        populateIms();
        populateWebsites();
        populateAddresses();
        populateEvents();
        populateNotes();

        if (!hasPhones) {
            sendFaxLayout.setVisibility(View.GONE);
            View line = findViewById(R.id.send_fax_layout_line);
            if (ActivityUtils.isTablet()) {
                line.setVisibility(View.GONE);
            } else {
                line.setVisibility(View.VISIBLE);
            }
        } else {
            if (FaxOutFeature.getInstance().isFaxOutEnabled(this)) {
                sendFaxLayout.setVisibility(View.VISIBLE);
            }
            View line = findViewById(R.id.send_fax_layout_line);
            if (!ActivityUtils.isTablet()) {
                line.setVisibility(View.VISIBLE);
            }
        }

        showGlipButton(hasEmails || hasPhones);
    }

    /**
     * The row needs both some contact info and the permission; its click handling is only wired
     * when the row is shown.
     */
    private void showGlipButton(boolean hasContactInfo) {
        boolean hasGlipPermission = PermissionControl.getInstance().isGlipEnabled(this);
        if (!hasContactInfo || !hasGlipPermission) {
            openGlipLayout.setVisibility(View.GONE);
        } else {
            openGlipLayout.setVisibility(View.VISIBLE);
            com.appdynamics.eumagent.runtime.g.a(openGlipLayout, glipClickListener);
        }
    }

    /**
     * Content observer whose changes go through refreshUi. Its handler is created on the
     * constructing thread, so onChange runs there.
     */
    private class PresenceObserver extends ContentObserver {
        public PresenceObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            refreshUi();
        }
    }

    /**
     * Looks up the header views inside the known layout. It must run after setupKnownContactLayout
     * inflates the body and before any bind method writes to these views.
     */
    private void initHeaderViews() {
        presenceImage = (ImageView) findViewById(R.id.presence_imageview);
        photoPanel = (FrameLayout) findViewById(R.id.photo_view_panel);
        photoView = (SimpleDraweeView) findViewById(R.id.top_photo_view);
        nameView = (TextView) findViewById(R.id.name);
        companyView = (TextView) findViewById(R.id.company);
        nicknameView = (TextView) findViewById(R.id.contact_nickname);
        titleView = (TextView) findViewById(R.id.contact_company_title);
        departmentView = (TextView) findViewById(R.id.contact_department);
    }

    /**
     * Rebuilds the IM section from the IM rows of dataByType. All views are removed, a separator
     * leads when there is at least one row, and each row shows the label from
     * contactDetails.getImLabel plus its value. A failure on one row is logged and skipped, so the
     * remaining rows still appear. Returns whether any row existed.
     */
    private boolean populateIms() {
        ArrayList<ContentValues> values = contactData.dataByType.get(LocalContactLoader.DataType.IM_TYPE
                .ordinal());
        imLayout.removeAllViews();
        int count = (values != null) ? values.size() : 0;
        boolean hasItem = (count != 0);
        if (!hasItem) {
            imLayout.setVisibility(View.GONE);
        } else {
            imLayout.setVisibility(View.VISIBLE);
            View line = inflater.inflate(R.layout.contacts_detail_separator, imLayout, false);
            imLayout.addView(line);
        }

        for (int i = 0; i < count; i++) {
            try {
                ContentValues v = values.get(i);
                final LinearLayout item = (LinearLayout) inflater.inflate(R.layout
                        .contacts_detail_info_item_nor, null);
                item.setClickable(false);
                final TextView type = (TextView) item.findViewById(R.id.type);
                final TextView value = (TextView) item.findViewById(R.id.value);
                String label = v.getAsString("label");
                // getAsInteger returns a boxed Integer; unboxing a missing type throws, and the
                // catch absorbs it.
                int imType = v.getAsInteger("type");
                final String imLabel = contactDetails.getImLabel(imType, label);
                type.setText(imLabel);
                value.setText(v.getAsString("data"));
                item.setContentDescription(type.getText().toString() + " " + value.getText()
                        .toString());
                imLayout.addView(item);

            } catch (Throwable e) {
                Logger3.error(TAG, e.toString());
            }
        }
        return hasItem;
    }

    /**
     * Rebuilds the phone rows from contactData.phones, which must not be null. Each row shows the
     * label and the local canonical number, a call button that dials the original number, a
     * message button hidden when offline, and a long-press copy. After the rows, the favorite
     * button icon is set from the current favorite state, and its click handling is wired even
     * when there are no phones.
     */
    private boolean populatePhoneNumbers() {
        final ArrayList<ContactEntry> entries = contactData.phones;

        final int count = entries.size();
        phoneLayout.removeAllViews();
        boolean hasItem = (count != 0);
        if (!hasItem) {
            phoneLayout.setVisibility(View.GONE);
        } else {
            phoneLayout.setVisibility(View.VISIBLE);
            View line = inflater.inflate(R.layout.contacts_detail_separator, phoneLayout, false);
            line.setBackgroundResource(R.drawable.contact_item_divider);
            phoneLayout.addView(line);
        }

        for (int i = 0; i < count; i++) {
            final ContactEntry entry = entries.get(i);
            final NumberRecord2 phone = entry.data;
            ViewGroup item = (ViewGroup) inflater.inflate(R.layout
                    .view_personal_contact_phone_item, null);

            ViewGroup detailsLayout = (ViewGroup) item.findViewById(R.id.detail_layout);
            ImageView sendMessage = (ImageView) item.findViewById(R.id.btn_send_message);
            // Connectivity is checked per row at build time; the click handler checks again with
            // isNetworkReady because the state may have changed.
            boolean isNetworkReady = ConnectivityChecker.getInstance().hasNetworkConnection(this);
            if (!isNetworkReady) {
                sendMessage.setVisibility(View.GONE);
            }
            ImageView callBtn = (ImageView) item.findViewById(R.id.btn_call);

            com.appdynamics.eumagent.runtime.g.a(sendMessage, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isNetworkReady = ConnectivityChecker.getInstance().isNetworkReady
                            (getActivityContext());

                    if (!isNetworkReady) {
                        AppAlertDialog.createKeyBlockingBuilder
                                (getActivityContext())
                                .setTitle(R.string.sms_error_title_sms_error)
                                .setMessage(R.string.sms_no_permissions)
                                .setIcon(R.drawable.symbol_exclamation)
                                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface
                                        .OnClickListener
                                        () {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        if (contactData == null || phone.parser == null) {
                            return;
                        }
                        final CreateNewMessageAgent messageAgent = new CreateNewMessageAgent
                                (CommonEventDetailActivity.this);
                        // Uses the original number string, not the local canonical text shown in
                        // the row.
                        messageAgent.openNewMessage(phone.parser.getOriginal(),
                                contactData.displayName, textEventName);
                    }
                }
            });

            final TextView type = (TextView) item.findViewById(R.id.type);
            final TextView value = (TextView) item.findViewById(R.id.value);
            TextView recentLabel = (TextView) item.findViewById(R.id.recent_label);
            recentLabel.setVisibility(View.GONE);

            // The recent label marks entries flagged as matched, and only for entry points that
            // set showRecent.
            if (showRecent && entry.isMatched) {
                recentLabel.setVisibility(View.VISIBLE);
            }
            type.setText(entry.label);

            value.setText(entry.data.parser.getLocalCanonical());
            // The number is captured per row, so each call button dials its own entry.
            final String number = entry.data.parser.getOriginal();
            com.appdynamics.eumagent.runtime.g.a(callBtn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callNumber(number);
                }
            });

            item.setContentDescription(type.getText().toString() +
                    (recentLabel.getVisibility() == View.VISIBLE ? " " + recentLabel.getText()
                            .toString() : "") + " " + PhoneNumberUtils2.spaceOutDigits(value.getText().toString()));
            phoneLayout.addView(item);

            detailsLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ContactUtils.showCopyPopup(CommonEventDetailActivity.this, value);
                    return false;
                }
            });
        }

        if (eventContact != null) {
            long favoriteId;
            if (contactType == Contact.ContactType.CLOUD_PERSONAL) {
                favoriteId = ContactManager.getInstance().getPersonalIdOf
                        (eventContact.contactId);
            } else {
                favoriteId = eventContact.contactId;
            }
            if (PersonalFavorites.isFavorite(favoriteId, contactType, this)) {
                favoriteButton.setImageResource(R.drawable.contact_detail_fav_yes_selector);
            } else {
                favoriteButton.setImageResource(R.drawable.contact_detail_fav_no_selector);
            }
            // Recomputes the spoken favorite text every time the button gains accessibility focus,
            // so it reflects any toggles made since binding.
            View.AccessibilityDelegate accessibilityDelegate = new View.AccessibilityDelegate() {
                @Override
                public void sendAccessibilityEvent(View host, int eventType) {
                    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        long mailboxId = contactType == Contact.ContactType.CLOUD_PERSONAL ? ContactManager
                                .getInstance().getPersonalIdOf(eventContact.contactId) :
                                eventContact.contactId;

                        host.setContentDescription(PersonalFavorites.isFavorite(mailboxId,
                                contactType, CommonEventDetailActivity.this) ? getString(R
                                .string.accessibility_remove_from_favorite) : getString(R
                                .string.accessibility_add_to_favorite));
                    }
                    super.sendAccessibilityEvent(host, eventType);
                }
            };
            favoriteButton.setAccessibilityDelegate(accessibilityDelegate);

        } else {
            favoriteButton.setVisibility(View.GONE);
        }

        com.appdynamics.eumagent.runtime.g.a(favoriteButton, favoriteClickListener);

        return hasItem;
    }

    /**
     * Permission is checked first. When eventDetailFrom is set, the call source is set from it;
     * then the number is called with no name.
     */
    private void callNumber(String number) {
        if (checkCallPermission()) {
            if (!TextUtils.isEmpty(eventDetailFrom)) {
                trackCallTap(true);
            }
            ringOutAgent.call(number, null);
        }
    }

    /**
     * Returns true only when UserInfoUtils.isSpecialAccount is true; otherwise it shows the
     * no-permission dialog and returns false.
     */
    private boolean checkCallPermission() {
        if (!UserInfoUtils.isSpecialAccount(this)) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style
                    .RCAccessibilitySupportDialog)
                    .setIcon(R.drawable.symbol_exclamation)
                    .setTitle(getString(R.string.text_message_conference_dialog_no_permission_title))
                    .setMessage(getString(R.string.text_message_conference_dialog_no_permission))
                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the email rows. Cloud personal contacts show the stored label as is, and other
     * types get a label from LocalContactLoader.getPhoneLabel. Tapping a row opens the composer
     * with that address as the only recipient and an empty subject and body; a long press copies
     * the address.
     */
    private boolean populateEmails() {
        ArrayList<ContentValues> values = contactData.dataByType.get(LocalContactLoader
                .DataType.EMAIL_TYPE.ordinal());
        emailLayout.removeAllViews();
        int count = (values != null) ? values.size() : 0;
        boolean hasItem = (count != 0);
        if (!hasItem) {
            emailLayout.setVisibility(View.GONE);
        } else {
            emailLayout.setVisibility(View.VISIBLE);
            View line = inflater.inflate(R.layout.contacts_detail_separator, emailLayout, false);
            emailLayout.addView(line);
        }

        for (int i = 0; i < count; i++) {
            final ContentValues v = values.get(i);
            final LinearLayout item = (LinearLayout) inflater.inflate(R.layout
                    .contacts_detail_info_item_nor, null);

            TextView typeView = (TextView) item.findViewById(R.id.type);
            final TextView value = (TextView) item.findViewById(R.id.value);
            String label = v.getAsString("label");
            final int type = v.getAsInteger("type");
            if (contactType == Contact.ContactType.CLOUD_PERSONAL) {
                typeView.setText(label);
            } else {
                typeView.setText(LocalContactLoader.getPhoneLabel(this, type, label));
            }
            final String data = v.getAsString("data");
            value.setText(data);

            emailLayout.addView(item);

            com.appdynamics.eumagent.runtime.g.a(item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EmailComposer emailComposer = new EmailComposer(CommonEventDetailActivity.this);
                    emailComposer.compose(new String[]{data}, "", "", null);
                }
            });

            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ContactUtils.showCopyPopup(CommonEventDetailActivity.this, value);
                    return false;
                }
            });
        }
        return hasItem;
    }

    /**
     * Fills nickname, job title, department and company from organizationFields, hiding each one
     * that is empty.
     */
    private void populateNames() {
        String jobTitle = contactData.organizationFields[LocalContactLoader.OrganizationField
                .TITLE.ordinal()];
        final String department = contactData.organizationFields[LocalContactLoader
                .OrganizationField.DEPARTMENT.ordinal()];
        final String company = contactData.organizationFields[LocalContactLoader
                .OrganizationField.COMPANY.ordinal()];
        final String nickname = contactData.organizationFields[LocalContactLoader
                .OrganizationField.NICKNAME.ordinal()];

        if (TextUtils.isEmpty(nickname)) {
            nicknameView.setVisibility(View.GONE);
        } else {
            nicknameView.setText(nickname);
            nicknameView.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(jobTitle)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(jobTitle);
            titleView.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(department)) {
            departmentView.setVisibility(View.GONE);
        } else {
            departmentView.setText(department);
            departmentView.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(company)) {
            companyView.setVisibility(View.GONE);
        } else {
            companyView.setText(company);
            companyView.setVisibility(View.VISIBLE);
        }
        String name;
        // The title uses contactData.displayName only for cloud personal contacts whose name is
        // not blank; every other case shows eventContact.name.
        if (contactType != Contact.ContactType.CLOUD_PERSONAL || Contact.isBlankName(contactData.displayName)) {
            name = eventContact.name;
        } else {
            name = contactData.displayName;
        }
        nameView.setText(name);

    }

    /**
     * Rebuilds the address rows with postal labels. Tapping a row opens a map search for the
     * encoded address: "1 Main St" becomes geo:0,0?q=1%20Main%20St. A missing handler activity is
     * logged.
     */
    private boolean populateAddresses() {
        final ArrayList<ContentValues> values = contactData.dataByType.get(LocalContactLoader
                .DataType.ADDRESS_TYPE.ordinal());
        addressLayout.removeAllViews();
        int count = (values != null) ? values.size() : 0;
        boolean hasItem = (count != 0);
        if (!hasItem) {
            addressLayout.setVisibility(View.GONE);
        } else {
            addressLayout.setVisibility(View.VISIBLE);
            View line = inflater.inflate(R.layout.contacts_detail_separator, addressLayout, false);
            addressLayout.addView(line);
        }

        for (int i = 0; i < count; i++) {
            final ContentValues v = values.get(i);
            final LinearLayout item = (LinearLayout) inflater.inflate(R.layout
                    .contacts_detail_info_item_nor, null);

            inflater.inflate(R.layout.contacts_detail_info_item_nor, null);
            final String data = v.getAsString("data");
            TextView type = (TextView) item.findViewById(R.id.type);
            TextView value = (TextView) item.findViewById(R.id.value);
            String label = v.getAsString("label");
            type.setText(LocalContactLoader.getPostalLabel(this, v.getAsInteger("type").intValue(), label));
            value.setText(data);

            com.appdynamics.eumagent.runtime.g.a(item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Uri mapUri = Uri.parse("geo:0,0?q=" + Uri.encode(data));
                        Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
                        InstallUtils.startActivitySafely(CommonEventDetailActivity.this, intent);
                    } catch (ActivityNotFoundException e) {
                        ReleaseLogger.info(TAG, "can't find any activity to handle this ex=" + e);
                    }
                }
            });
            item.setContentDescription(type.getText().toString() + " " + value.getText().toString());
            addressLayout.addView(item);
        }
        return hasItem;
    }

    /**
     * Rebuilds the date rows with labels from contactDetails.getEventLabel. A value without a
     * leading "--" is parsed with BucketUtils.parseDate, then with the Date string constructor,
     * and shown through TimeFormatUtils.formatDate. If both fail, the raw text is shown.
     */
    private boolean populateEvents() {
        final ArrayList<ContentValues> values = contactData.dataByType.get(LocalContactLoader
                .DataType.EVENT_TYPE.ordinal());
        eventLayout.removeAllViews();
        int count = (values != null) ? values.size() : 0;
        boolean hasItem = (count != 0);
        if (!hasItem) {
            eventLayout.setVisibility(View.GONE);
        } else {
            eventLayout.setVisibility(View.VISIBLE);
            View line = inflater.inflate(R.layout.contacts_detail_separator, eventLayout, false);
            eventLayout.addView(line);
        }

        for (int i = 0; i < count; i++) {
            ContentValues v = values.get(i);
            final LinearLayout item = (LinearLayout) inflater.inflate(R.layout
                    .contacts_detail_info_item_nor, null);
            item.setClickable(false);
            final TextView type = (TextView) item.findViewById(R.id.type);
            final TextView value = (TextView) item.findViewById(R.id.value);
            String label = v.getAsString("label");
            int eventType = v.getAsInteger("type");
            type.setText(contactDetails.getEventLabel(eventType, label));

            String data = v.getAsString("data");
            // A leading "--" marks a date without a year, which is reformatted as text: "--05-17"
            // becomes "05-17" and then "05/17".
            if (data.startsWith("--")) {//no year
                value.setText(data.replaceFirst("--", "").replace("-", "/"));
            } else {
                Date d = BucketUtils.parseDate(data);
                if (d == null) {
                    try {
                        d = new Date(data);
                    } catch (IllegalArgumentException e) {
                        Logger3.warn(TAG, "date format: '" + data + "'" + e.getMessage());
                    }
                }
                data = d != null ? TimeFormatUtils.formatDate(d.getTime()) : data;
                value.setText(data);
            }
            item.setContentDescription(type.getText().toString() + " " + value.getText()
                    .toString());
            eventLayout.addView(item);
        }
        return hasItem;
    }

    /**
     * Rebuilds the note rows; each is labelled with the notes string, shows the note text and is
     * not clickable.
     */
    private boolean populateNotes() {
        ArrayList<ContentValues> values = contactData.dataByType.get(LocalContactLoader.DataType
                .NOTE_TYPE.ordinal());
        noteLayout.removeAllViews();
        int count = (values != null) ? values.size() : 0;
        boolean hasItem = (count != 0);
        if (!hasItem) {
            noteLayout.setVisibility(View.GONE);
        } else {
            noteLayout.setVisibility(View.VISIBLE);
            View line = inflater.inflate(R.layout.contacts_detail_separator, noteLayout, false);
            noteLayout.addView(line);
        }

        for (int i = 0; i < count; i++) {
            ContentValues v = values.get(i);
            final LinearLayout item = (LinearLayout) inflater.inflate(R.layout
                    .contacts_detail_info_item_nor, null);
            item.setClickable(false);
            final TextView type = (TextView) item.findViewById(R.id.type);
            final TextView value = (TextView) item.findViewById(R.id.value);
            type.setText(getString(R.string.contact_another_field_menu_notes));
            value.setText(v.getAsString("data"));
            item.setContentDescription(type.getText().toString() + " " + value.getText().toString
                    ());
            noteLayout.addView(item);
        }
        return hasItem;
    }

    /**
     * Rebuilds the website rows with labels from contactDetails.getWebsiteLabel. Tapping a row
     * sends an ACTION_VIEW intent for the address.
     */
    private boolean populateWebsites() {
        ArrayList<ContentValues> values = contactData.dataByType.get(LocalContactLoader
                .DataType.WEBSITE_TYPE.ordinal());
        websiteLayout.removeAllViews();
        int count = (values != null) ? values.size() : 0;
        boolean hasItem = (count != 0);
        if (!hasItem) {
            websiteLayout.setVisibility(View.GONE);
        } else {
            websiteLayout.setVisibility(View.VISIBLE);
            View line = inflater.inflate(R.layout.contacts_detail_separator, websiteLayout,
                    false);
            websiteLayout.addView(line);
        }

        for (int i = 0; i < count; i++) {
            final ContentValues v = values.get(i);
            final LinearLayout item = (LinearLayout) inflater.inflate(R.layout
                    .contacts_detail_info_item_nor, null);
            item.setClickable(false);
            final TextView type = (TextView) item.findViewById(R.id.type);
            final TextView value = (TextView) item.findViewById(R.id.value);
            String label = v.getAsString("label");
            int websiteType = v.getAsInteger("type");
            type.setText(contactDetails.getWebsiteLabel(websiteType, label));

            final String data = v.getAsString("data");
            value.setText(data);
            websiteLayout.addView(item);

            com.appdynamics.eumagent.runtime.g.a(item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = data;
                    if (!data.startsWith("http://") && !data.startsWith("https://")) {
                        url = "http://" + data;
                    }

                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    InstallUtils.startActivitySafely(CommonEventDetailActivity.this, intent);
                }
            });
            item.setContentDescription(type.getText().toString() + " " + value.getText().toString
                    ());
        }
        return hasItem;
    }

    /**
     * Draws the photo into a circle the size of the default avatar drawable. A rounded rectangle
     * with radius 360 fills the canvas, which is a full circle for avatars up to 720 px wide.
     * SRC_IN then paints the photo only where that shape is opaque, scaled on each axis to fill
     * it: a 200x100 photo over a 96x96 avatar scales by 0.48 and 0.96. If an exception is thrown,
     * the input bitmap is returned.
     */
    private Bitmap toRoundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        try {
            Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable
                    .ic_event_photo_default);
            Bitmap roundBitmap = Bitmap.createBitmap(temp.getWidth(), temp.getHeight(), temp
                    .getConfig());
            Canvas canvas = new Canvas(roundBitmap);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, temp.getWidth(), temp.getHeight());
            RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // A transparent background keeps the pixels outside the circle clear.
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawRoundRect(rectF, 360.0f, 360.0f, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            Matrix matrix = new Matrix();

            float xScaleRatio = (float) temp.getWidth() / bitmap.getWidth();
            float yScaleRatio = (float) temp.getHeight() / bitmap.getHeight();
            matrix.setScale(xScaleRatio, yScaleRatio);
            canvas.drawBitmap(bitmap, matrix, paint);
            // Frees the caller's bitmap; bindContactData stores the returned bitmap in
            // contactData.photo in its place.
            bitmap.recycle();
            return roundBitmap;
        } catch (Exception e) {
            Logger3.info(TAG, "getRoundBitmap-exception:" + e.toString());
        }

        return bitmap;
    }

    /**
     * Views and helpers bound during layout setup; initHeaderViews replaces the header views on
     * every known-layout build.
     */
    private RelativeLayout rootLayout;
    private int avatarSize;
    private ImageButton favoriteButton;
    private ImageView presenceImage;
    private FrameLayout photoPanel;
    private SimpleDraweeView photoView;
    private TextView nameView;
    private TextView companyView;
    private TextView nicknameView;
    private TextView titleView;
    private TextView departmentView;
    /**
     * Created on the first bindContactData call and reused afterwards; the populate methods also
     * use its label helpers, so they need bindContactData to have run.
     */
    private LocalContactLoader contactDetails;
    private PresenceObserver presenceObserver;
    private TextView blockButton;
    private TextView blockStateLabel;
    private ProfileImageReceiver profileImageReceiver;
    /**
     * Number shown in the unknown layout, as passed to onNumberChanged; block requests and store
     * lookups both use it.
     */
    private String currentNumber;
    /**
     * Rest id of the blocked-number record seen by the latest checkBlockedNumber, or null when the
     * number is not in the store.
     */
    private String blockedRestId;
    private PhoneNumbersObserver phoneNumbersObserver;

    /**
     * Requeries the company cursor and schedules the next refresh from its phoneNumberRefreshTime.
     * The delay is whatever remains of four hours since that time, capped at four hours: a check
     * one hour ago gives three hours, and a check five hours ago gives four. It also records
     * ext_mailboxId for RefreshRunnable. A null cursor, a failed requery or an empty result
     * schedules nothing.
     */
    private void scheduleRefresh() {
        if (eventContact.cursor == null) {
            Logger3.verbose(TAG, "refresh did number ,but cusor is null");
            return;
        }
        if (!eventContact.cursor.requery() || !eventContact.cursor.moveToFirst()) {
            return;
        }
        long lastChecked = eventContact.cursor.getLong(eventContact.cursor.getColumnIndex
                ("phoneNumberRefreshTime"));
        extMailboxId = eventContact.cursor.getLong(eventContact.cursor.getColumnIndex
                ("ext_mailboxId"));

        refreshDelay = System.currentTimeMillis() - lastChecked;
        if (refreshDelay >= FOUR_HOURS) {
            refreshDelay = FOUR_HOURS;
            postRefresh();
        } else {
            refreshDelay = FOUR_HOURS - refreshDelay;
            postRefresh();

        }
    }

    /**
     * Replaces any pending run with a single run after refreshDelay; does nothing while finishing
     * or after onDestroy has nulled the handler or runnable.
     */
    private void postRefresh() {
        if (refreshHandler != null && refreshRunnable != null && !isFinishing()) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler.postDelayed(refreshRunnable, refreshDelay);
        }
    }

    /**
     * Kinds 1, 2 and 3 log a create-contact event with their own entry label; every other kind
     * uses the tracker's generic contact-info event.
     */
    private void trackCreateContact() {
        String flurryEvent;
        switch (eventDetailType) {
            case 1:
                flurryEvent = "Create New Contact in Contact Info of Messages";
                break;
            case 2:
                flurryEvent = "Create New Contact in Contact Info of Call Log";
                break;
            case 3:
                flurryEvent = "Create New Contact in Contact Info of Outbox";
                break;
            default:
                AnalyticsTracker.trackCreateContact("Contact Info");
                return;
        }
        FlurryEvents.logEventWithNamedParam("Create New Contact",
                "Entries", flurryEvent);
    }

    private void trackFavoriteAction(String flurryEvent) {
        FlurryEvents.logEventWithNamedParam("Add Remove Favorites " +
                "In Contact Detail Screen", "Action", flurryEvent);

    }

    /**
     * Maps eventDetailFrom to a call-source label, with separate label sets for tapping a number
     * row and tapping the call button, and stores it on the call agent. An unmatched source stores
     * an empty label. The label is also returned.
     */
    private String trackCallTap(boolean isCallNumber) {
        String text = "";
        if (isCallNumber) {
            if ("event_detail_from_message_voice".equals(eventDetailFrom)) {
                text = "Tap Contact Number in Contact Info Screen of " +
                        "Voice";
            } else if ("event_detail_from_message_fax".equals(eventDetailFrom)) {
                text = "Tap Contact Number in Contact Info Screen of Fax";
            } else if ("event_detail_from_message_text".equals(eventDetailFrom)) {
                text = "Tap Contact Number in Contact Info Screen of " +
                        "Text";
            } else if ("event_detail_from_activity_log".equals(eventDetailFrom)) {
                text = "Tap Contact Number in Contact Info Screen of Call Log";
            }
        } else {
            if ("event_detail_from_message_voice".equals(eventDetailFrom)) {
                text = "Tap Call Button in Contact Info Screen of " +
                        "Voice";
            } else if ("event_detail_from_message_fax".equals(eventDetailFrom)) {
                text = "Tap Call Button in Contact Info Screen of Fax";
            } else if ("event_detail_from_message_text".equals(eventDetailFrom)) {
                text = "Tap Call Button in Contact Info Screen of Text";
            } else if ("event_detail_from_activity_log".equals(eventDetailFrom)) {
                text = "Tap Call Button in Contact Info Screen of Call Log";
            }
        }

        ringOutAgent.setCallFrom(text);
        return text;
    }

    /**
     * Send-text label chosen by eventDetailFrom; empty when no source matches.
     */
    private String getTextTrackingLabel() {
        String text = "";
        if ("event_detail_from_message_voice".equals(eventDetailFrom)) {
            text = "Tap Send Text Button in Contact Info Screen of " +
                    "Voice";
        } else if ("event_detail_from_message_fax".equals(eventDetailFrom)) {
            text = "Tap Send Text Button in Contact Info Screen of Fax";
        } else if ("event_detail_from_message_text".equals(eventDetailFrom)) {
            text = "Tap Send Text Button in Contact Info Screen of Text ";
        } else if ("event_detail_from_activity_log".equals(eventDetailFrom)) {
            text = "Tap Send Text Button in Contact Info of " +
                    "Call Log";
        }
        return text;
    }

    /**
     * Works like the text label, with one extra match for the favorites entry point.
     */
    private String getFaxTrackingLabel() {
        String faxlabel = "";
        if ("event_detail_from_message_voice".equals(eventDetailFrom)) {
            faxlabel = "Tap Send Fax Button in Contact Info Screen of " +
                    "Voice";
        } else if ("event_detail_from_message_fax".equals(eventDetailFrom)) {
            faxlabel = "Tap Send Fax Button in Contact Info Screen of Fax";
        } else if ("event_detail_from_message_text".equals(eventDetailFrom)) {
            faxlabel = "Tap Send Fax Button in Contact Info Screen of Text";
        } else if ("event_detail_from_activity_log".equals(eventDetailFrom)) {
            faxlabel = "Tap Send Fax Button in Contact Info of " +
                    "Call Log";
        } else if ("event_detail_from_favorite".equals(eventDetailFrom)) {
            faxlabel = "Tap Send Fax Button in Contact Info of " +
                    "Favorites";
        }
        return faxlabel;
    }

    /**
     * Registered in onResume and unregistered in onPause; any ui_contact_changed broadcast reloads
     * through onDataChanged.
     */
    private ContactChangeReceiver contactChangeReceiver = new ContactChangeReceiver();

    private class ContactChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDataChanged();
        }
    }

    /**
     * True while contactChangeReceiver is registered, so register and unregister stay paired.
     */
    private boolean receiverRegistered = false;

    /**
     * Periodic company-contact refresh on refreshHandler. It refreshes only after scheduleRefresh
     * has stored a non-zero mailbox id, then posts itself again four hours later. An exception
     * from refreshUi skips that re-post, which ends the cycle until scheduleRefresh runs on a
     * later resume.
     */
    class RefreshRunnable implements Runnable {

        @Override
        public void run() {
            try {
                if (extMailboxId != 0L) {
                    Logger3.verbose(TAG, "UIRefreshRunnable:refresh did number ,extMailboxId= "
                            + extMailboxId);
                    refreshUi();

                } else {
                    Logger3.verbose(TAG, "UIRefreshRunnable:refresh did number,but extMailboxId="
                            + "0");
                }
                refreshDelay = FOUR_HOURS;
                postRefresh();

            } catch (Exception e) {
                Logger3.error(TAG, "UIRefreshRunnable: error= " + e.toString());
            }
        }
    }

    /**
     * On a profile-image update broadcast, redisplays the medium image into photoView and then the
     * local file through loadProfileImage; the broadcast is ignored until photoView exists.
     */
    private class ProfileImageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals("com.ixlevan.android.intent.action.ACTION_PROFILE_EXTENSION_IMAGE_UPDATED",
                    action)) {
                if (photoView != null) {
                    Logger3.verbose(TAG, "CommonEventDetailScreen load image");
                    ProfileImageOperator.displayImageBySize(photoView,
                            eventContact.profileImage,
                            eventContact.extMailboxId,
                            RestRequestDownloadExtensionProfileImage.PicSize.MEDIUM, avatarSize,
                            avatarSize);
                    if (eventContact.profileImage != null) {
                        loadProfileImage();
                    }
                }
            }
        }
    }

    /**
     * UNKNOWN comes before any lookup; UNBLOCKED and BLOCKED are settled states; BLOCKING and
     * UNBLOCKING last while an add or delete request is in flight.
     */
    private enum BlockState {UNKNOWN, UNBLOCKED, BLOCKING, BLOCKED, UNBLOCKING}

    /**
     * Starts as UNKNOWN; only setBlockState changes it.
     */
    private BlockState blockState = BlockState.UNKNOWN;

    /**
     * Re-runs checkBlockedNumber on every change to the blocked-numbers store, which is how the
     * pending states learn that a record appeared or vanished. Self notifications are accepted, so
     * changes written by this process count too. Errors are logged.
     */
    private class PhoneNumbersObserver extends ContentObserver {

        public PhoneNumbersObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            try {
                super.onChange(selfChange);
                Logger3.debug(TAG, ".BlockedNumber:PhoneNumbersContentObserver.onChange");
                checkBlockedNumber();
            } catch (Throwable e) {
                Logger3.errorWithStack(TAG, ".BlockedNumber:PhoneNumbersContentObserver."
                        + "onChange() error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Presence listener and refresher for known company contacts. Both are created lazily in
     * onResume; the refresher is stopped in onStop and released in onDestroy, where the listener
     * is removed.
     */
    private PresenceDataStore.PresenceListener presenceListener;
    private ContactPresenceRefresher presenceWatcher;


}
