/*
 * Shows the detail of one call-log entry. The constructor reads the row id from the intent, opens
 * a cursor on that row in the current mailbox and registers observers. loadContactInfo then parses
 * the row into an EventDetailModel.DetailData, and updateViews and bindName write the parsed entry
 * into the bound text views. Both observers forward provider changes to the change listener only
 * while the row cursor is open. Callers must run bindViews and a successful loadContactInfo before
 * updateViews or bindName, since those dereference the views and callInfo; release unregisters the
 * observers and closes both the row cursor and the cursor held by the last returned detail.
 */
package com.ixlevan.android.eventdetail;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.ixlevan.android.R;
import com.ixlevan.android.account.store.AccountDataStore;
import com.ixlevan.android.calllog.CallLogParser;
import com.ixlevan.android.contacts.ContactListAdapter;
import com.ixlevan.android.contacts.ContactUtils;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.model.account.FederatedAccount;
import com.ixlevan.android.model.extensioninfo.ProfileImage;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.CallLogIcons;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.TimeFormatUtils;

import java.util.ArrayList;

public class CallLogEventDetail extends EventDetailBase {
    private CallLogIcons phoneFormatter;
    private Context context;
    /**
     * Cursor on the single call-log row. loadContactInfo replaces it when it is closed or on a
     * proxy refresh, and the call-log observer moves with it.
     */
    private Cursor cursor;
    /**
     * Set by loadContactInfo and null until then.
     */
    private CallLogParser.CallLogEntry callInfo;
    private TextView infoView;
    private TextView timeView;
    private TextView locationView;
    private TextView toView;
    private String callLogId;
    /**
     * Backs hasContact. It stays true until a favorite entry is loaded.
     */
    private boolean noContact = true;
    private boolean intercom = false;
    /**
     * The last detail handed out. Its cursor, if it has one, is owned here and closed when the
     * detail is replaced or on release.
     */
    private EventDetailModel.DetailData currentDetail = null;

    /**
     * Registered on the phone-number and extension URIs. The open-cursor check keeps notifications
     * from reaching the listener after release has closed the cursor. Throwables from the listener
     * are logged and swallowed so they do not escape onto the Looper thread of the Handler created
     * with this object.
     */
    private final ContentObserver phoneNumberObserver =
        new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                if (cursor != null && !cursor.isClosed()) {
                    try {
                        if (changeListener != null) {
                            changeListener.onDataChanged();
                        }
                    } catch (Throwable e) {
                        ReleaseLogger.error("[RC]CallLogEventDetail", "onChange() error: " + e.getMessage());
                    }
                }
            }
        };

    /**
     * Forwards in the same way as the phone-number observer, but is registered on the row cursor
     * itself, so it fires when that cursor's data changes.
     */
    private final ContentObserver callLogObserver =
        new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                if (cursor != null && !cursor.isClosed()) {
                    try {
                        if (changeListener != null) {
                            changeListener.onDataChanged();
                        }
                    } catch (Throwable e) {
                        ReleaseLogger.error("[RC]CallLogEventDetail", "onChange() error: " + e.getMessage());
                    }
                }
            }
        };

    public CallLogEventDetail(Context context, Intent intent) {
        this.context = context;
        // A missing extra gives -1. The id is kept as a string because it is used as a selection
        // argument.
        this.callLogId = Long.toString(intent.getLongExtra("calllog_id", -1L));

        this.intercom = intent.getBooleanExtra("istercom", false);
        // The cursor must be opened before registerObservers, which attaches the call-log observer
        // to it.
        cursor = queryCallLog();

        Logger3.info("[RC]CallLogEventDetail", "Call Log Event detail callLogId: " + callLogId);
        this.phoneFormatter = new CallLogIcons(this.context);
        registerObservers();
    }

    private Cursor queryCallLog() {
        // Selects the row by _id within the current mailbox's call log, with the columns that
        // CallLogParser reads.
        return context.getContentResolver().query(UriHelper.buildProviderUriForMailbox("call_log", UserSettings.getInstanceFor(context).getCurrentMailboxId()), CallLogParser.COLUMN_NAMES, "_id = ? ", new String[] { callLogId }, null);
    }

    @Override
    public boolean hasContact() {
        return !noContact;
    }

    @Override
    public void onResume() {
        // do nothing
    }

    @Override
    public void release() {
        // Each unregister is wrapped, so a failure such as a null cursor is logged and the
        // remaining cleanup still runs.
        if (phoneNumberObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(phoneNumberObserver);
            } catch (Throwable e) {
                Logger3.error("[RC]CallLogEventDetail", "unregister didPhoneNumberObserver " +
                    e.toString());
            }
        }
        if (callLogObserver != null) {
            try {
                cursor.unregisterContentObserver(callLogObserver);
            } catch (Throwable e) {
                Logger3.error("[RC]CallLogEventDetail", "unregister calllogEventDetail mCallLogObserver " +
                    e.toString());
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        // Also closes the extension cursor held by the last detail from loadContactInfo.
        if(currentDetail != null && currentDetail.cursor !=null && ! currentDetail.cursor.isClosed()){
            currentDetail.cursor.close();
        }
    }

    @Override
    public void bindViews(View layout) {
        infoView = (TextView) layout.findViewById(R.id.between_information);
        timeView = (TextView) layout.findViewById(R.id.time);
        locationView = (TextView) layout.findViewById(R.id.location);
        toView = (TextView) layout.findViewById(R.id.toField);
        ((TextView) layout.findViewById(R.id.between_information_title)).setVisibility(View.GONE);
    }

    @Override
    public TextView getInfoView() {
        // Calling this also makes the view visible.
        infoView.setVisibility(View.VISIBLE);
        return infoView;
    }

    /**
     * Finds the number the call went to for callInfo's row, and uses the extension number when the
     * direct number is empty. Returns null when the query gives no cursor or no rows, and requires
     * callInfo to be loaded.
     */
    private String getToPhoneNumber() {
        String result = null;

        long rowId = callInfo.rowId;

        final ContentResolver resolver = context.getContentResolver();
        final String[] projection = new String[] { "REST_CSYNC_TO_PHONE", "REST_TO_EXT_NUMBER" };
        // The row id is built into the selection string, and results are ordered newest first by
        // start time.
        final Cursor cursor = resolver.query(UriHelper.buildProviderUriForMailbox("call_log", UserSettings.getInstance().getCurrentMailboxId()), projection, "(_id=" + rowId + ")", null, "REST_CSYNC_START DESC");
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            String ext;
            // If several rows match, the loop keeps the values of the last one in this order.
            do {
                result = cursor.getString(0);
                ext = cursor.getString(1);
            }
            while (cursor.moveToNext());

            cursor.close();

            Logger3.verbose("[RC]CallLogEventDetail", "CallLogEvent To phoneNumber=" + result);

            // For example, an empty phone column with extension 101 yields 101.
            if (TextUtils.isEmpty(result)) {
                result = ext;
            }
        }

        return result;
    }

    @Override
    public EventDetailModel.DetailData getContactInfo() {
        return loadContactInfo(false);
    }

    @Override
    public EventDetailModel.DetailData loadContactInfo(boolean isProxyRefresh) {
        EventDetailModel.DetailData contactInfo = null;
        try {

            // Reopens the row cursor when it is missing or closed, or when the caller asks for a
            // proxy refresh. The old cursor is unregistered and closed first, so the observer
            // stays attached only to the live cursor.
            if (cursor == null || cursor.isClosed() || isProxyRefresh) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.unregisterContentObserver(callLogObserver);
                    cursor.close();
                }
                cursor = queryCallLog();
                if (cursor != null) {
                    cursor.registerContentObserver(callLogObserver);
                }
            }
            // With no row, or after any Throwable such as a null cursor or an unparsable column
            // 10, the previous detail is returned unchanged, which is null before the first
            // success.
            if (cursor.moveToFirst()) {
                // Column 10 serves as the mailbox id when extensions are queried for a
                // cloud-company contact.
                Long id = Long.parseLong(cursor.getString(10));
                callInfo = CallLogParser.parseCallLog(context, cursor);
                // Intercom entries that are not favorites return early with only name and
                // organization, and currentDetail is not replaced on this path.
                if (intercom && !callInfo.isFavorite) {
                    noContact = true;
                    contactInfo = new EventDetailModel.DetailData();
                    callInfo = CallLogParser.parseCallLog(context, cursor);
                    contactInfo.name = callInfo.displayName;
                    contactInfo.subtitle = callInfo.organization;
                    contactInfo.intercom = true;
                    return contactInfo;
                }
                // Favorites count as having a contact. Only cloud-company contacts are filled from
                // the extensions provider; the others carry just their contact id.
                if (callInfo.isFavorite) {
                    noContact = false;
                    type = callInfo.contactType;
                    if (type == Contact.ContactType.CLOUD_COMPANY) {
                        contactInfo = buildContactInfo(id, callInfo.contactId);
                        contactInfo.contactId = callInfo.contactId;
                        if (!TextUtils.isEmpty(callInfo.companyName)) {

                            // The company name selects a federated account. Its main number and
                            // federated name are added only when that account has a main number.
                            final FederatedAccount account = AccountDataStore.getFederatedAccount(context, callInfo.companyName);
                            if (account != null && account.getMainNumber() != null) {
                                contactInfo.mainNumber = account.getMainNumber().getPhoneNumber();
                                contactInfo.federatedName = account.getFederatedName();
                            }
                        }
                    }
                    else {
                        contactInfo = new EventDetailModel.DetailData();
                        contactInfo.contactId = callInfo.contactId;
                    }
                    contactInfo.name = callInfo.displayName;
                    // rawNumber carries the contact id here, not a phone number.
                    contactInfo.rawNumber = callInfo.contactId;
                    contactInfo.subtitle = callInfo.organization;
                    contactInfo.extra = callInfo.accountId;
                }
                // Non-favorites show the caller's phone number as the subtitle.
                if (!callInfo.isFavorite) {
                    noContact = true;
                    contactInfo = new EventDetailModel.DetailData();
                    contactInfo.name = callInfo.displayName;
                    contactInfo.subtitle = callInfo.phoneNumber;

                }

                // Closes the cursor held by the detail being replaced, since this object owns it.
                if (currentDetail != null && currentDetail.cursor != null && !currentDetail.cursor.isClosed()) {
                    currentDetail.cursor.close();
                }
                currentDetail = contactInfo;
                return currentDetail;
            }
        } catch (Throwable e) {
            Logger3.error("[RC]CallLogEventDetail", "bindContactInfo() error: " + e.getMessage());
        }
        return currentDetail;
    }

    private void registerObservers() {
        // The call-log observer watches the row cursor. The phone-number observer watches the
        // shared phone numbers and this mailbox's extensions, with notifyForDescendants set so
        // changes under those URIs also count.
        cursor.registerContentObserver(callLogObserver);
        context.getContentResolver().
            registerContentObserver(UriHelper.buildProviderUri("phone_numbers_without_mailbox_id"), true, phoneNumberObserver);
        context.getContentResolver().
            registerContentObserver(UriHelper.buildProviderUriForMailbox("extensions", UserSettings.getInstanceFor(context).getCurrentMailboxId()), true, phoneNumberObserver);
    }

    /**
     * Update views with the formatted call info
     */
    @Override
    public void updateViews() {
        // Null when the entry has no location text.
        String location = getCallerName();
        String duration = " (" + CallLogIcons.formatDuration(callInfo.duration) + ")";
        String accessiveDuration = duration;
        // REST API entries take the duration from durationSeconds and also get a spoken form for
        // accessibility. Other entries use the same text for both.
        if (callInfo.isRestApi) {
            duration = " (" + TimeFormatUtils.formatDuration((float) callInfo.durationSeconds) + ")";
            String accDuration = TimeFormatUtils.formatDuration((float) callInfo.durationSeconds);
            accessiveDuration = " (" + context.getString(R.string.accessibility_duration) + " " + PhoneNumberUtils2.toAccessibleDuration(accDuration) + ")";
        }

        infoView.setVisibility(View.VISIBLE);
        String callLabel = phoneFormatter.getCallLogLabel(callInfo.result);
        // Outside intercom, the info line is hidden unless it already shows the blocked-number
        // label, which is left visible.
        if (intercom) {
            infoView.setText("Intercom (" + callLabel + ")");
        } else if(!context.getResources().getString(R.string.blocked_number_label_text).equals(infoView.getText().toString())) {
            infoView.setVisibility(View.GONE);
        }

        // direction 1 is an incoming call
        if (callInfo.direction == 1) {
            // The To line is shown only when a number is found, and it is never hidden here.
            String to = getToPhoneNumber();
            if (!TextUtils.isEmpty(to)) {
                to = context.getResources().getString(R.string.to) + " " + PhoneParserProvider.formatLocalCanonical(to);
                toView.setVisibility(View.VISIBLE);
                toView.setText(to);
            }
        }

        // The location is hidden for intercom calls and when it equals the unknown-caller label.
        if (!context.getResources().getString(R.string.calllog_display_name_unknown).equals(location) && !intercom) {
            locationView.setText(location);
            locationView.setVisibility(View.VISIBLE);
        }
        else {
            locationView.setVisibility(View.GONE);
        }

        timeView.setVisibility(View.VISIBLE);
        // Shows the date, two spaces, the time, then the duration in parentheses. The content
        // description uses the accessible duration instead.
        timeView.setText(TimeFormatUtils.formatDate(callInfo.startTime) + "  " + TimeFormatUtils.formatDateTimeMillis(callInfo.startTime) + duration);
        timeView.setContentDescription(TimeFormatUtils.formatDate(callInfo.startTime) + "  " + TimeFormatUtils.formatDateTimeMillis(callInfo.startTime) + accessiveDuration);
    }

    @Override
    public void bindName(TextView textView) {
        // Requires loadContactInfo to have set callInfo.
        textView.setText(callInfo.displayName);
    }

    private EventDetailModel.DetailData buildContactInfo(long accountId, long id) {
        EventDetailModel.DetailData detailData = new EventDetailModel.DetailData();
        // A new DetailData has no rows, so the map is always created here.
        if (detailData.contactRows == null || detailData.contactRows.size() == 0) {
            detailData.contactRows = new SparseArray<ArrayList<ContactListAdapter.ContactItem>>();
        }
        queryExtension(accountId, id, detailData);
        // With no matching extension, the detail holds only the empty row map. Any cursor stays
        // attached to it for the owner to close.
        if (detailData.cursor == null || detailData.cursor.getCount() == 0) {
            return detailData;
        }
        ContactUtils.loadEntries(context, detailData.cursor, detailData.contactRows);
        // Type, name, mailbox id and profile image are read from the cursor's current row, and the
        // cursor stays open in detailData.
        detailData.restType = detailData.cursor.getString(detailData.cursor.getColumnIndex("rest_type"));
        detailData.name = detailData.cursor.getString(detailData.cursor.getColumnIndex("display_name"));
        detailData.extMailboxId = detailData.cursor.getString(detailData.cursor.getColumnIndex("ext_mailboxId"));
        ProfileImage profileImage = new ProfileImage();
        profileImage.setEtag(detailData.cursor.getString(detailData.cursor.getColumnIndex("Etag")));
        profileImage.setUri(detailData.cursor.getString(detailData.cursor.getColumnIndex("profileImage")));
        detailData.profileImage = profileImage;

        return detailData;
    }

    private void queryExtension(long accountId, long id, EventDetailModel.DetailData detailData) {

        // Matches the extension by either its _id or its ext_mailboxId and returns all columns. On
        // a hit, the uri points at the first row's _id and the cursor is left on that row.
        detailData.cursor = context.getContentResolver().query(UriHelper.buildProviderUriForMailbox(
                "extensions", accountId), null, "_id = ? OR ext_mailboxId = ? ", new String[] { String
                .valueOf(id), String.valueOf(id) }, null);
        if (detailData.cursor != null && detailData.cursor.moveToFirst()) {
            detailData.uri = UriHelper.buildProviderUriForMailboxWithId("extensions", accountId, detailData.cursor.getLong(detailData.cursor
                .getColumnIndex("_id")));
        }
    }

    private String getCallerName() {
        String name = null;
        // An empty location gives null rather than an empty string.
        if (!TextUtils.isEmpty(callInfo.location)) {
            name = callInfo.location;
        }
        return name;
    }

    public void onHeaderLeftClick() {
        // do nothing
    }

    public void onHeaderRightClick() {
        // do nothing
    }

}
