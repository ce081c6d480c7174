/*
 * Shows the details of one message on an event detail screen. The constructor queries the message
 * row named by the launching intent and attaches content observers. `loadContactInfo` then matches
 * the sender against contacts and builds an `EventDetailModel.DetailData`, also filling
 * `messageInfo` for the view methods. `bindViews` must run before `updateViews`, and
 * `bindName`/`updateViews` need a successful load first because they read `messageInfo`. `release`
 * unregisters the observers and closes the message cursor and the cursor owned by the current
 * detail.
 */
package com.ixlevan.android.eventdetail;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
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
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.R;
import com.ixlevan.android.account.store.AccountDataStore;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.ContactProxyProvider;
import com.ixlevan.android.contacts.ContactUtils;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.messages.MessageRecord;
import com.ixlevan.android.messages.MessageProjection;
import com.ixlevan.android.messages.MessagesQuery;
import com.ixlevan.android.messages.MessagesSync;
import com.ixlevan.android.model.account.FederatedAccount;
import com.ixlevan.android.model.extensioninfo.ProfileImage;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.TimeFormatUtils;

public class MessageEventDetail
        extends EventDetailBase {

    private static final String TAG = "[RC]MessageEventDetail";
    /**
     * Holds the message row. The observers check it before notifying, `loadContactInfo` reopens it
     * when closed or on update, and `release` closes it.
     */
    private Cursor cursor;
    private ContentResolver contentResolver;
    private TextView timeView;
    private TextView betweenInformation;
    private TextView locationView;
    private TextView betweenInformationTitle;
    /**
     * Contact picked on the previous load, kept between reloads so a cloud personal match can
     * survive a new pick that does not resolve to the same record.
     */
    private ContactProxyProvider.ContactMatchData.MatchedContact contactInfo;
    private TextView blockedNumberLabel;
    /**
     * Starts true, so `hasContact` reports false until a load finds an existing contact.
     */
    private boolean contactNotFound = true;
    private View rootView;
    /**
     * Detail returned by the last successful load. Its cursor belongs to this class and is closed
     * when the detail is replaced or on `release`.
     */
    private EventDetailModel.DetailData contactDetail = null;
    private MessageRecord messageInfo;
    private Contact.ContactType accountType;
    private Uri messageUri;
    private Context context = null;
    /**
     * Read from the "isSMS" intent extra. When true, `updateViews` shows the conversation parties
     * and a last-message time instead of the duration text.
     */
    private boolean isSms = false;

    /**
     * Registered on the content resolver for the phone number and extension URIs. It forwards
     * changes to the listener only while the message cursor is open, so no callbacks arrive after
     * `release`, and it logs listener errors instead of throwing them.
     */
    private final ContentObserver phoneNumberObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (cursor == null || cursor.isClosed()) {
                return;
            }

            try {
                if (changeListener != null) {
                    changeListener.onDataChanged();
                }
            } catch (Throwable e) {
                ReleaseLogger.error(TAG, "onChange() error: " + e.getMessage());
            }
        }
    };

    /**
     * Same forwarding as `phoneNumberObserver`, but attached to the message cursor itself, so it
     * fires when the queried message row changes.
     */
    private final ContentObserver callLogObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (cursor == null || cursor.isClosed()) {
                return;
            }

            try {
                if (changeListener != null) {
                    changeListener.onDataChanged();
                }
            } catch (Throwable e) {
                ReleaseLogger.error(TAG, "onChange() error: " + e.getMessage());
            }
        }
    };

    /**
     * The query has to run before `registerObservers`, because registration attaches
     * `callLogObserver` to the new cursor.
     */
    public MessageEventDetail(Context context, Intent intent) {
        this.context = context;
        this.messageUri = intent.getData();
        this.isSms = intent.getBooleanExtra("isSMS", false);
        Logger3.info(TAG, "Event detail mMessageUri: " + messageUri);
        contentResolver = context.getContentResolver();
        cursor = queryMessage();
        registerObservers();
    }

    /**
     * Uses the full `MessageProjection` column list. The numeric column indexes read in
     * `loadContactInfo` (1, 9, 11 and 25) are positions in that projection.
     */
    private Cursor queryMessage() {
        return contentResolver.query(messageUri, MessageProjection.COLUMNS, null, null, null);
    }

    @Override
    public boolean hasContact() {
        return !contactNotFound;
    }


    @Override
    public void onResume() {
        // ignored
    }

    /**
     * A single `unregisterContentObserver` on the resolver covers both URIs, since both were
     * registered with the same observer instance. The cursor observer is removed before the cursor
     * is closed.
     */
    @Override
    public void release() {
        if (phoneNumberObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(phoneNumberObserver);
            } catch (Throwable e) {
                Logger3.error(TAG, "unregister didPhoneNumberObserver " + e.toString());
            }
        }

        if (callLogObserver != null) {
            try {
                cursor.unregisterContentObserver(callLogObserver);
            } catch (Throwable e) {
                Logger3.error(TAG, "unregister calllogEventDetail ContentObserver " + e.toString());
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        if (contactDetail != null && contactDetail.cursor != null &&
                !contactDetail.cursor.isClosed()) {
            contactDetail.cursor.close();
        }
    }

    @Override
    public void bindViews(View rootView) {
        this.rootView = rootView;
        this.rootView.setVisibility(View.GONE);
        betweenInformation = (TextView) rootView.findViewById(R.id.between_information);
        timeView = (TextView) rootView.findViewById(R.id.time);
        locationView = (TextView) rootView.findViewById(R.id.location);
        betweenInformationTitle = (TextView) rootView.findViewById(R.id.between_information_title);
        blockedNumberLabel = (TextView) rootView.findViewById(R.id.blocked_number_label);
    }

    /**
     * Makes the blocked-number label visible as a side effect of returning it.
     */
    @Override
    public TextView getInfoView() {
        blockedNumberLabel.setVisibility(View.VISIBLE);
        return blockedNumberLabel;
    }

    @Override
    public Contact.ContactType getContactType() {
        return accountType;
    }

    @Override
    public EventDetailModel.DetailData getContactInfo() {
        return loadContactInfo(false);
    }

    /**
     * Reopens the message cursor when it is missing or closed, or always when `isUpdate` is true.
     * For example, with `isUpdate` true and an open cursor, the old observer is removed, the
     * cursor is closed, the query is rerun and the observer is attached again.
     */
    @Override
    public EventDetailModel.DetailData loadContactInfo(boolean isUpdate) {
        EventDetailModel.DetailData oldContactDetail = null;
        try {
            if (cursor == null || cursor.isClosed() || isUpdate) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.unregisterContentObserver(callLogObserver);
                    cursor.close();
                }
                cursor = queryMessage();
                cursor.registerContentObserver(callLogObserver);
            }

            if (cursor.moveToFirst()) {
                // Column 1 is parsed as the mailbox id later passed to the extension query. A null
                // or non-numeric value throws here, and the catch below then returns the previous
                // detail.
                long oldMailboxId = Long.parseLong(cursor.getString(1));
                ContactProxyProvider.ContactMatchData.MatchedContact oldContactInfo =
                        MessagesQuery.buildContact(context, cursor);
                // Candidates are found by display name, then `pickContact` narrows them using the
                // phone number chosen on the next line.
                ContactProxyProvider.ContactMatchData.MatchResult matchResult =
                        ContactMatcher.matchContact(context, oldContactInfo.displayName);
                // The flag in column 25 selects which number column is used for matching
                String phoneNumber = (1 == cursor.getInt(25) ? cursor.getString(11) : cursor.getString(9));
                ContactProxyProvider.ContactMatchData.MatchedContact newContactInfo = MessagesSync.pickContact(matchResult.contacts, phoneNumber, oldContactInfo.displayName);

                // On the first load the new pick is taken. Later, a previous cloud personal
                // contact is kept unless the new record id equals the id that `ContactManager`
                // resolves the old one to. Any other previous type is replaced by the new pick.
                if (contactInfo == null) {
                    contactInfo = newContactInfo;
                } else {
                    if (contactInfo.sourceType == Contact.ContactType.CLOUD_PERSONAL) {
                        if (newContactInfo.recordId == ContactManager.getInstance().resolveRecordId(contactInfo.recordId)) {
                            contactInfo = newContactInfo;
                        } else {
                            newContactInfo = contactInfo;
                        }
                    } else {
                        contactInfo = newContactInfo;
                    }
                }

                // Contact fields are copied onto the freshly parsed message so that the detail
                // fields filled below read the matched contact's values.
                messageInfo = MessagesQuery.parseMessage(context, cursor);
                messageInfo.phoneNumber = newContactInfo.parser;
                messageInfo.contactId = newContactInfo.recordId;
                messageInfo.lookupKey = newContactInfo.department;
                messageInfo.phoneId = newContactInfo.createdAt;

                // `isPrimary` of the picked contact decides whether the detail describes an
                // existing contact or only the raw message party.
                boolean exists = newContactInfo.isPrimary;
                boolean isCompanyContact = newContactInfo.sourceType == Contact.ContactType.CLOUD_COMPANY;
                accountType = newContactInfo.sourceType;

                if (exists) {
                    contactNotFound = false;

                    // Company contacts get a full extension detail with an open cursor and loaded
                    // rows. Other existing contacts get a bare detail that carries only the
                    // contact id.
                    if (isCompanyContact) {
                        oldContactDetail = buildContactDetail(oldMailboxId);
                        oldContactDetail.contactId = newContactInfo.recordId;
                        // Federation data is added only when federation is enabled for the current
                        // mailbox. If the contact, account id, account or main number is missing,
                        // the matching field is left unset.
                        if (RcmProviderHelper.isAccountFederationEnabled(context, UserSettings.getInstance().getCurrentMailboxId())) {
                            Contact contact = ContactManager.getInstance().findContact(Contact.ContactType.CLOUD_COMPANY, oldContactDetail.contactId, false);
                            if (contact != null) {
                                CompanyContact companyContact = (CompanyContact) contact;
                                String accountId = companyContact.getAccountId();
                                if (!TextUtils.isEmpty(accountId)) {
                                    FederatedAccount acc = AccountDataStore.getFederatedAccount(context, accountId);
                                    if (acc != null) {
                                        oldContactDetail.federatedName = acc.getFederatedName();
                                        if (acc.getMainNumber() != null) {
                                            oldContactDetail.mainNumber = acc.getMainNumber().getPhoneNumber();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        oldContactDetail = new EventDetailModel.DetailData();
                        oldContactDetail.contactId = newContactInfo.recordId;
                    }
                    oldContactDetail.name = newContactInfo.fullName;
                    oldContactDetail.rawNumber = messageInfo.phoneId;
                    oldContactDetail.subtitle = messageInfo.fromPhoneNormalizedNumber;
                    oldContactDetail.extra = messageInfo.lookupKey;
                }

                // Without an existing contact the detail shows the message's display name, with
                // the picked contact's display name as subtitle, and `hasContact` turns false.
                if (!exists) {
                    contactNotFound = true;
                    oldContactDetail = new EventDetailModel.DetailData();
                    oldContactDetail.name = messageInfo.displayName;
                    oldContactDetail.subtitle = newContactInfo.displayName;
                }

                // Release the cursor held by the previous detail before replacing it
                if (contactDetail != null && contactDetail.cursor != null &&
                        !contactDetail.cursor.isClosed()) {
                    contactDetail.cursor.close();
                }

                // Callers get this same instance from later loads if a reload fails or finds no
                // row.
                contactDetail = oldContactDetail;
                return contactDetail;
            }
        } catch (Throwable e) {
            // On failure, the cursor of a partly built detail is closed unless that detail is
            // already the stored one. The previous detail is then returned.
            Logger3.error(TAG, "bindContactInfo() error: " + e.getMessage());
            if (oldContactDetail != null && oldContactDetail != contactDetail &&
                    oldContactDetail.cursor != null && !oldContactDetail.cursor.isClosed()) {
                oldContactDetail.cursor.close();
            }
        }

        // Also reached when the message query returns no rows, so the previous detail is returned;
        // this is null if no load has succeeded yet.
        return contactDetail;
    }

    /**
     * The two resolver registrations pass true, so changes to descendant URIs of the phone number
     * and current-mailbox extension paths also notify.
     */
    private void registerObservers() {
        cursor.registerContentObserver(callLogObserver);

        contentResolver.registerContentObserver(UriHelper
                .buildProviderUri("phone_numbers_without_mailbox_id"), true, phoneNumberObserver);
        contentResolver.registerContentObserver(
                UriHelper.buildProviderUriForMailbox("extensions",
                        UserSettings.getInstanceFor(context).getCurrentMailboxId()), true, phoneNumberObserver);
    }

    @Override
    public void bindName(TextView nameTextView) {
        // Needs `messageInfo`, which only a successful `loadContactInfo` sets.
        nameTextView.setText(messageInfo.displayName);
    }

    public void onResume2() {
        // do nothing
    }

    public void onStop() {
        // do nothing
    }

    /**
     * Fills location, time and duration text, then reveals the root view. The accessible
     * description is set separately so voice durations can be spoken in words.
     */
    @Override
    public void updateViews() {
        String location = getLocation(messageInfo);
        if (!TextUtils.isEmpty(location)) {
            locationView.setVisibility(View.VISIBLE);
            locationView.setText(location);
        } else {
            locationView.setVisibility(View.GONE);
        }

        String durationText = "";
        String accessibleDurationText = "";
        // Voice messages show a formatted duration. Fax messages reuse `duration` as a page count:
        // 3 selects the `fax_pages` string and 1 selects `fax_page`; both strings are built with
        // the same number. Other types add no suffix.
        if (messageInfo.messageType.equals(MessageInfo.MessageType.VOICE)) {
            durationText = " (" + TimeFormatUtils.formatDuration((float) messageInfo.duration) + ")";
            accessibleDurationText = " (" + context.getResources().getString(R.string.accessibility_duration) + " " + PhoneNumberUtils2.toAccessibleDuration(TimeFormatUtils.formatDuration((float) messageInfo.duration)) + ")";
        } else if (messageInfo.messageType.equals(MessageInfo.MessageType.FAX)) {
            String faxDurationInText = messageInfo.duration > 1 ? context.getResources().getString(R.string.fax_pages, messageInfo.duration) :
                    context.getResources().getString(R.string.fax_page, messageInfo.duration);
            durationText = " (" + faxDurationInText + ")";
            accessibleDurationText = durationText;
        }
        timeView.setVisibility(View.VISIBLE);
        timeView.setText(
                TimeFormatUtils.formatDate(messageInfo.dateTime) + "  " + TimeFormatUtils
                        .formatDateTime(messageInfo.dateTime) + durationText);
        timeView.setContentDescription(
                TimeFormatUtils.formatDate(messageInfo.dateTime) + "  " + TimeFormatUtils
                        .formatDateTime(messageInfo.dateTime) + accessibleDurationText);

        rootView.setVisibility(View.VISIBLE);
        // The SMS branch overwrites the time text set above, so an SMS never shows a duration
        // suffix. The between text is sender, the joining string, then recipient.
        if (isSms) {
            timeView.setText(context.getResources().getString(R.string.last_message) + " "  + TimeFormatUtils.formatDate(messageInfo.dateTime)+ "  " + TimeFormatUtils.formatDateTime(messageInfo.dateTime));
            timeView.setContentDescription(context.getResources().getString(R.string.last_message) + " "  + TimeFormatUtils.formatDate(messageInfo.dateTime) + "  " + TimeFormatUtils.formatDateTime(messageInfo.dateTime));
            String text = getSenderName(messageInfo) + context.getString(R.string.conversation_between_and) + getRecipientName(messageInfo);
            betweenInformation.setText(text);
            betweenInformation.setVisibility(View.VISIBLE);
            betweenInformationTitle.setVisibility(View.VISIBLE);
        } else {
            betweenInformationTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the detail for a company contact from the extension row whose id matches
     * `contactInfo.createdAt` in the given mailbox. It expects `contactInfo` to be set already,
     * which `loadContactInfo` does before calling.
     */
    private EventDetailModel.DetailData buildContactDetail(long mailboxId) {
        EventDetailModel.DetailData contactDetail;
        contactDetail = new EventDetailModel.DetailData();
        if (contactDetail.contactRows == null || contactDetail.contactRows.size() == 0) {
            contactDetail.contactRows = new SparseArray<>();
        }
        // `queryExtension` leaves the cursor on its first row, and the column reads below depend
        // on that position.
        queryExtension(mailboxId, contactInfo.createdAt, contactDetail);

        try {
            ContactUtils.loadEntries(context, contactDetail.cursor, contactDetail.contactRows);

            EventDetailModel.DetailData browseContactDetail = contactDetail;
            browseContactDetail.restType = contactDetail.cursor.getString(
                    contactDetail.cursor.getColumnIndex("rest_type"));
            browseContactDetail.extMailboxId = contactDetail.cursor.getString(
                    contactDetail.cursor.getColumnIndex("ext_mailboxId"));
            ProfileImage profileImage = new ProfileImage();
            profileImage.setEtag(
                    contactDetail.cursor.getString(contactDetail.cursor.getColumnIndex("Etag")));
            profileImage.setUri(
                    contactDetail.cursor.getString(contactDetail.cursor.getColumnIndex("profileImage")));
            browseContactDetail.profileImage = profileImage;
        } catch (RuntimeException e) {
            if (contactDetail.cursor != null && !contactDetail.cursor.isClosed()) {
                contactDetail.cursor.close();
            }
            throw e;
        }

        return contactDetail;
    }

    /**
     * The same id is matched against both `_id` and `ext_mailboxId`. The detail's `uri` is set
     * only when a row is found, and the cursor is stored on the detail either way.
     */
    private void queryExtension(long mailboxId, long id,
                                EventDetailModel.DetailData contactDetail) {
        contactDetail.cursor = context.getContentResolver().query(UriHelper
                        .buildProviderUriForMailbox("extensions", mailboxId), null,
                "_id = ? OR ext_mailboxId = ? ",
                new String[]{String.valueOf(id), String.valueOf(id)}, null);
        if (contactDetail.cursor != null) {
            if (contactDetail.cursor.moveToFirst()) {
                contactDetail.uri = (UriHelper
                        .buildProviderUriForMailboxWithId("extensions", mailboxId,
                                contactDetail.cursor.getLong(
                                        contactDetail.cursor.getColumnIndex("_id"))));
            }
        }
    }

    private String getLocation(MessageRecord msg) {
        return getLocationValue(msg);
    }

    // Message type values 10 and 20 are the codes returned by MessageInfo.MessageType.getValue()
    private String getLocationValue(MessageRecord msg) {
        String location = null;

        if (msg.messageType.getValue() == 10) {
            if (msg.direction == 0) {
                location = msg.fromLocation;
            } else {
                location = msg.toLocation;
            }
        }

        return location;
    }

    /**
     * For type 10, direction 0 shows the `to` number as sender and any other direction shows the
     * `from` number, both in local canonical format. For type 20, a department message shows this
     * user's PIN; otherwise the extension number is picked by direction in the same way. Any other
     * type yields "".
     */
    private String getSenderName(MessageRecord msg) {
        String name = "";
        if (msg.messageType.getValue() == 10) {
            if (msg.direction == 0) {
                name = PhoneParserProvider.formatLocalCanonical(msg.toPhone);
            } else {
                name = PhoneParserProvider.formatLocalCanonical(msg.fromPhone);
            }
        } else if (msg.messageType.getValue() == 20) {
            if (msg.pagerToDepartment) {
                name = RcmProviderHelper.getPin(context);
            } else {
                if (msg.direction == 0) {
                    name = msg.toExtPhone;
                } else {
                    name = msg.fromExtPhone;
                }
            }
        }

        return name;
    }

    /**
     * Mirrors `getSenderName`, so the two sides never show the same field for type 10. For a type
     * 20 department message the recipient is always the `to` extension, matching the PIN shown as
     * sender. Any other type yields "".
     */
    private String getRecipientName(MessageRecord msg) {
        String name = "";

        if (msg.messageType.getValue() == 10) {
            if (msg.direction == 0) {
                name = PhoneParserProvider.formatLocalCanonical(msg.fromPhone);
            } else {
                name = PhoneParserProvider.formatLocalCanonical(msg.toPhone);
            }
        } else {
            if (msg.messageType.getValue() == 20) {
                if (msg.pagerToDepartment) {
                    name = msg.toExtPhone;
                } else {
                    if (msg.direction == 0) {
                        name = msg.fromExtPhone;
                    } else {
                        name = msg.toExtPhone;
                    }
                }
            }
        }

        return name;
    }
}
