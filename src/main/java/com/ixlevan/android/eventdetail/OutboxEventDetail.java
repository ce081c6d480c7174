/*
 * Shows the send status of one fax recipient and the contact behind its number. The constructor
 * reads the outbox and phone ids, loads the outbox row (status, error code, created time) and the
 * outbox_to_phone row (event id, target number, outbound flag), then registers three observers and
 * a fax-done receiver. Outbox changes and fax-done broadcasts rewrite the status label; phone-row
 * changes re-read the row and notify changeListener; extension changes resync the phone row for
 * company contacts. loadContactInfo matches targetNumber to a contact and builds DetailData,
 * closing the previous result's cursor. release undoes every registration and closes both cursors.
 */
package com.ixlevan.android.eventdetail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.ixlevan.android.R;
import com.ixlevan.android.account.store.AccountDataStore;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.ContactProxyProvider;
import com.ixlevan.android.contacts.ContactUtils;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.Contact.ContactType;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.eventdetail.EventDetailModel.DetailData;
import com.ixlevan.android.faxout.FaxOutColumns;
import com.ixlevan.android.faxout.OutboxSync;
import com.ixlevan.android.messages.MessagesSync;
import com.ixlevan.android.model.account.FederatedAccount;
import com.ixlevan.android.model.extensioninfo.ProfileImage;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.TimeFormatUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

public class OutboxEventDetail extends EventDetailBase {
    private TextView betweenInfoView;
    /**
     * While true, loadContactInfo first calls OutboxSync.syncOutboxRow; phoneObserver clears it,
     * and loadContactInfo sets it back to true at its end.
     */
    private boolean firstLoad = true;
    private TextView blockedNumberView;
    private TextView locationView;
    private Context context;
    /**
     * Starts true, is read from column 9 of the phone row, and is then overwritten by the matched
     * contact's isPrimary; it decides whether loadContactInfo fills contact data.
     */
    private boolean isOutbound;
    private String outboxId = null;
    /**
     * Stays -1 when the intent has no phone id extra.
     */
    private int phoneId = -1;
    /**
     * Kept across loads so that a cached personal cloud contact can survive a new match.
     */
    private ContactProxyProvider.ContactMatchData.MatchedContact cachedContact;
    private String targetNumber = null;
    /**
     * Stays true until a load finds an outbound match; hasContact returns its negation.
     */
    private boolean noContact = true;
    private Cursor outboxToPhoneCursor = null, outboxCursor = null;
    /**
     * Holds the last result so that its cursor can be closed when the next load replaces it.
     */
    private DetailData detailCache = null;
    private FaxDoneReceiver faxDoneReceiver = null;
    /**
     * Uses the codes that updateStatusText interprets.
     */
    private int outboxStatus;
    private int errorCode;
    private long createdTime;

    public OutboxEventDetail(Context context, Intent intent) {
        this.context = context;
        isOutbound = true;
        // The order matters: the queries bind outboxId and phoneId, and registerObservers
        // registers phoneObserver on outboxToPhoneCursor. If that cursor is null, the exception is
        // logged and the later registrations are skipped.
        readIntentExtras(intent);
        queryOutbox();
        queryOutboxToPhone();
        registerObservers();
    }

    private class FaxDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String faxOutOutboxId = intent.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_FAXOUT_OUTBOX_ID");
            // Only broadcasts carrying this detail's outbox id change its state.
            if (!TextUtils.isEmpty(faxOutOutboxId) && outboxId.equals(faxOutOutboxId)) {
                boolean success = intent.getBooleanExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
                int errorCode = intent.getIntExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", 0);
                // Success maps to 7 (sent) and failure to 4 (failed). A missing error code becomes
                // 0 and is shown as a server error.
                if (success) outboxStatus = 7;
                else outboxStatus = 4;
                OutboxEventDetail.this.errorCode = errorCode;
                // Refreshes the label from the broadcast values without reading the outbox row.
                updateStatusText();
            }
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void release() {
        if (outboxObserver != null) {
            try {
                // Each unregister has its own try, so one failure does not stop the rest of the
                // cleanup.
                context.getContentResolver().unregisterContentObserver(outboxObserver);
            } catch (Throwable e) {
                Logger3.error("[RC]OutboxEventDetail", "unregister OutBox ContentObserver " + e.toString());
            }
        }
        if (phoneObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(phoneObserver);
            } catch (Throwable e) {
                Logger3.error("[RC]OutboxEventDetail", "unregister Phone ContentObserver " + e.toString());
            }
        }
        if (extensionObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(extensionObserver);
            } catch (Throwable e) {
                Logger3.error("[RC]OutboxEventDetail", "unregister Extension ContentObserver " + e.toString());
            }
        }
        if (faxDoneReceiver != null) context.unregisterReceiver(faxDoneReceiver);
        if (outboxToPhoneCursor != null && !outboxToPhoneCursor.isClosed()) {
            outboxToPhoneCursor.close();
        }
		if (outboxCursor != null && !outboxCursor.isClosed()) {
			outboxCursor.close();
		}
    }

    @Override
    public void bindViews(View root) {
        // bindViews must run before updateViews, updateStatusText or getInfoView, because they all
        // use these views.
        betweenInfoView = (TextView) root.findViewById(R.id.between_information);
        blockedNumberView = (TextView) root.findViewById(R.id.blocked_number_label);
        locationView = (TextView) root.findViewById(R.id.location);
        betweenInfoView.setVisibility(View.GONE);
        // blocked_number_label is reused as the send status label, and location shows the created
        // time.
        blockedNumberView.setVisibility(View.VISIBLE);
        locationView.setVisibility(View.VISIBLE);
        TextView title = (TextView) root.findViewById(R.id.between_information_title);
        title.setVisibility(View.GONE);
        title.setVisibility(View.GONE);
        updateViews();
        updateStatusText();
    }

    @Override
    public void updateViews() {
        // Shows the date and time of createdTime joined by two spaces; createdTime is 0 if the
        // outbox row was never read.
        locationView.setText(TimeFormatUtils.formatDate(createdTime) + "  " + TimeFormatUtils.formatDateTimeMillis(createdTime));
    }

    @Override
    public TextView getInfoView() {
        // The between-information view stays hidden until a caller asks for it.
        betweenInfoView.setVisibility(View.VISIBLE);
        return betweenInfoView;
    }

    @Override
    public void bindName(TextView view) {

    }

    @Override
    public void attachHeader(HeaderViewBase view) {
        super.attachHeader(view);
    }

    public void onHide() {
    }

    @Override
    public void onShow() {
    }

    public void onClear() {

    }

    @Override
    public boolean hasContact() {
        return !noContact;
    }

    @Override
    public DetailData getContactInfo() {
        return loadContactInfo(false);
    }

    @Override
    public DetailData loadContactInfo(boolean force) {
        if (firstLoad) {
            // The phone row is resynced unless phoneObserver has just cleared firstLoad.
            OutboxSync.syncOutboxRow(context, phoneId);
        }
        DetailData ret = new DetailData();
        // MessagesSync.pickContact chooses one contact from the ContactMatcher results for
        // targetNumber.
        ContactProxyProvider.ContactMatchData.MatchedContact recent = MessagesSync.pickContact(ContactMatcher.matchContact(context, targetNumber).contacts, null, targetNumber);
        // The first match is cached as it is, and a cached contact of any type other than
        // CLOUD_PERSONAL is always replaced by the new match.
        if (cachedContact == null) {
            cachedContact = recent;
        } else {
            if (cachedContact.sourceType == ContactType.CLOUD_PERSONAL) {
                // Keep the cached personal contact unless the new match resolves to the same record
                if (recent.recordId == ContactManager.getInstance().resolveRecordId(cachedContact.recordId)) cachedContact = recent;
            } else {
                cachedContact = recent;
            }
        }
        // Stores the type in the inherited field; extensionObserver reads it to decide whether to
        // resync.
        type = cachedContact.sourceType;
        // isPrimary replaces the flag read from the phone row and chooses between the contact
        // branch and the bare-number branch.
        isOutbound = cachedContact.isPrimary;
        ret.contactId = cachedContact.recordId;
        ret.subtitle = cachedContact.subtitle;
        ret.rawNumber = cachedContact.createdAt;
        ret.name = cachedContact.fullName;
        if (isOutbound) {
            noContact = false;
            switch (type) {
                case CLOUD_COMPANY: {
                    long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
                    ret.uri = UriHelper.buildProviderUriForMailbox("extensions", mailboxId);
                    // Finds the extension by ext_mailboxId equal to the matched record id. The
                    // cursor stays in ret.cursor until the next load closes it through
                    // detailCache.
                    ret.cursor = context.getContentResolver().query(ret.uri, null, "ext_mailboxId = ? ", new String[]{String.valueOf(ret.contactId)}, null);
                    ret.contactRows = new SparseArray<>();
                    ContactUtils.loadEntries(context, ret.cursor, ret.contactRows);
                    ret.extMailboxId = ret.cursor.getString(ret.cursor.getColumnIndex("ext_mailboxId"));
                    ProfileImage profileImage = new ProfileImage();
                    profileImage.setEtag(ret.cursor.getString(ret.cursor.getColumnIndex("Etag")));
                    profileImage.setUri(ret.cursor.getString(ret.cursor.getColumnIndex("profileImage")));
                    ret.profileImage = profileImage;
                    // The federated account id comes from ContactManager's CompanyContact, not
                    // from a cursor column.
                    if (RcmProviderHelper.isAccountFederationEnabled(context, UserSettings.getInstance().getCurrentMailboxId())) {
                        // bind federated name
                        FederatedAccount federatedAccount = null;
                        Contact contact = ContactManager.getInstance().getContact(ContactType.CLOUD_COMPANY, ret.contactId, false);
                        if (contact != null) {
                            CompanyContact companyContact = ((CompanyContact) contact);
                            String federatedAccountId = companyContact.getFederatedAccountId();
                            if (!TextUtils.isEmpty(federatedAccountId)) {
                                federatedAccount = AccountDataStore.getFederatedAccount(context, federatedAccountId);
                            }
                            if (federatedAccount != null) {
                                ret.federatedName = federatedAccount.getFederatedName();
                                if (federatedAccount.getMainNumber() != null) {
                                    ret.mainNumber = federatedAccount.getMainNumber().getPhoneNumber();
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            noContact = true;
            // A new DetailData drops the contact fields set above, leaving only the name built
            // from the number by formatLocalCanonical.
            ret = new DetailData();
            ret.name = PhoneParserProvider.formatLocalCanonical(targetNumber);
        }
        // In both branches the subtitle becomes targetNumber, replacing cachedContact.subtitle.
        ret.subtitle = targetNumber;
        // Only the newest result keeps an open cursor; the cursor of any earlier DetailData is
        // closed here.
        if (detailCache != null && detailCache.cursor != null && !detailCache.cursor.isClosed()) {
            detailCache.cursor.close();
        }
        detailCache = ret;
        // Resetting firstLoad means the next load resyncs again unless phoneObserver clears the
        // flag first.
        firstLoad = true;
        return detailCache;
    }

    private final ContentObserver outboxObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (outboxCursor == null || outboxCursor.isClosed()) return;
            try {
                // requery re-runs the original outbox query, and moveToFirst repositions the
                // cursor before its columns are read.
                outboxCursor.requery();
                if (outboxCursor.moveToFirst()) {
                    readOutboxStatus();
                    updateStatusText();
                }
            } catch (Throwable e) {
                ReleaseLogger.error("[RC]OutboxEventDetail", "onChange() error: " + e.getMessage());
            }
        }
    };

    private final ContentObserver phoneObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Registered on the cursor itself, so it fires on that cursor's content notifications
            // and stops once release closes it.
            if (outboxToPhoneCursor == null || outboxToPhoneCursor.isClosed()) return;
            try {
                outboxToPhoneCursor.requery();
                if (outboxToPhoneCursor.moveToFirst()) {
                    readOutboxToPhone();
                    // Clears firstLoad so that the reload changeListener may start skips
                    // OutboxSync.syncOutboxRow for this change.
                    firstLoad = false;
                    if (changeListener != null) changeListener.onDataChanged();
                }
            } catch (Throwable e) {
                ReleaseLogger.error("[RC]OutboxEventDetail", "onChange() error: " + e.getMessage());
            }
        }
    };

    private final ContentObserver extensionObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Resyncs only when the last load matched a company contact.
            if (type == ContactType.CLOUD_COMPANY) OutboxSync.syncOutboxRow(context, phoneId);
        }
    };

    private void registerObservers() {
        try {
            long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
            Uri uri = UriHelper.buildProviderUriForMailbox("outbox", mailboxId);
            // notifyForDescendants is false, so only notifications on the outbox URI itself reach
            // outboxObserver.
            context.getContentResolver().registerContentObserver(uri, false, outboxObserver);
            outboxToPhoneCursor.registerContentObserver(phoneObserver);
            uri = UriHelper.buildProviderUriForMailbox("extensions", mailboxId);
            context.getContentResolver().registerContentObserver(uri, true, extensionObserver);
            faxDoneReceiver = new FaxDoneReceiver();
            context.registerReceiver(faxDoneReceiver, new IntentFilter("com.ixlevan.android.intent.action.ACTION_SEND_FAX_DONE"));
        } catch (Exception e) {
            Logger3.error("[RC]OutboxEventDetail", "initObserver() : " + e.getMessage());
        }
    }

    private void readIntentExtras(Intent intent) {
        // When the extras are absent, outboxId stays null and phoneId stays -1.
        if (intent.hasExtra("com.ixlevan.android.intent.extra.FAX_OUT_OUTBOX_ID")) {
            outboxId = intent.getStringExtra("com.ixlevan.android.intent.extra.FAX_OUT_OUTBOX_ID");
        }
        if (intent.hasExtra("com.ixlevan.android.intent.extra.OUT_OUTBOX_PHONE_ID")) {
            phoneId = intent.getIntExtra("com.ixlevan.android.intent.extra.OUT_OUTBOX_PHONE_ID", -1);
        }
    }

    private void queryOutbox() {
        Uri uri = UriHelper.buildProviderUriForMailbox("outbox", UserSettings.getInstanceFor(context).getCurrentMailboxId());
        try {
            // The projection order SEND_STATUS, ERROR_CODE, CREATED matches indexes 0, 1 and 2 in
            // readOutboxStatus.
            outboxCursor = context.getContentResolver().query(uri, new String[]{"SEND_STATUS", "ERROR_CODE", "CREATED"}, "OUTBOX_ID = ? ",
                    new String[]{outboxId}, null);
            if (outboxCursor != null && outboxCursor.moveToFirst()) {
                readOutboxStatus();
            }
        } catch (Throwable e) {
            Logger3.error("[RC]OutboxEventDetail", " get outbox cursor by outboxID " + e.toString());
        }
    }

    private void queryOutboxToPhone() {
        Uri uri = UriHelper.buildProviderUriForMailbox("outbox_to_phone", UserSettings.getInstanceFor(context).getCurrentMailboxId());
        try {
            // readOutboxToPhone reads fixed positions 2, 5, 6 and 9 of
            // FaxOutColumns.contactColumns, so that array's order must stay unchanged.
            outboxToPhoneCursor = context.getContentResolver().query(uri, FaxOutColumns.contactColumns, "_id = ? ",
                    new String[]{String.valueOf(phoneId)}, null);
            if (outboxToPhoneCursor != null && outboxToPhoneCursor.moveToFirst()) {
                readOutboxToPhone();
            }
        } catch (Throwable e) {
            Logger3.error("[RC]OutboxEventDetail", " get outbox cursor by outboxID " + e.toString());
        }
    }

    // Status codes: below 4 pending, 4 failed, 7 sent
    private void updateStatusText() {
        // Any status not handled below, such as 5, 6 or above 7, leaves the text empty and clears
        // the label.
        String returnText = "";
        if (outboxStatus < 4) {
            returnText = context.getString(R.string.outbox_event_detail_pending);
        } else if (outboxStatus == 7) {
            returnText = context.getString(R.string.outbox_event_detail_success);
        } else if (outboxStatus == 4) {
            returnText = context.getString(R.string.outbox_event_detail_failed) + " ";
            // For example, status 4 with error -206 shows "failed" plus the network error text,
            // -102 adds the app-exit text, and 0 adds the server error text.
            if (errorCode == -1 || errorCode == -2 ||
                    errorCode == -206) {
                returnText = returnText + context.getString(R.string.outbox_event_detail_network_error);
            } else if (errorCode == -102) {
                returnText = returnText + context.getString(R.string.outbox_event_detail_app_exit);
            } else {
                returnText = returnText + context.getString(R.string.outbox_event_detail_server_error);
            }
        }
        blockedNumberView.setText(returnText);
    }

    private void readOutboxToPhone() {
        try {
            long entityId = outboxToPhoneCursor.getLong(6);
            eventId = outboxToPhoneCursor.getLong(2);
            isOutbound = (outboxToPhoneCursor.getInt(9) == 1);
            targetNumber = outboxToPhoneCursor.getString(5);
			// A missing event id (zero or negative in column 2) falls back to the entity id from
			// column 6.
			if (eventId <= 0) {
				eventId = entityId;
            }

        } catch (Throwable e) {
            Logger3.error("[RC]OutboxEventDetail", " get outbox to phone cursor by outboxID " + e.toString());
        }
    }

    private void readOutboxStatus() {
        try {
            // Positions follow the projection used in queryOutbox.
            outboxStatus = outboxCursor.getInt(0);
            errorCode = outboxCursor.getInt(1);
            createdTime = outboxCursor.getLong(2);
        } catch (Throwable e) {
            Logger3.error("[RC]OutboxEventDetail", " get outbox to phone cursor by outboxID " + e.toString());
        }
    }
}
