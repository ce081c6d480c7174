/*
 * Turns push-notification JSON payloads into local effects. A presence payload may broadcast
 * active-call data and always goes to the park-location store. A message payload triggers a
 * message-list refresh chosen by change type. A company-contacts payload becomes one batch of
 * content-provider operations on the extension and phone-number tables, followed by removal of
 * matching company favorites. Every method is static and keeps no state of its own; each reads the
 * current mailbox id from UserSettings when it runs, and an empty payload string skips all work.
 */
package com.ixlevan.android.notifications;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.common.RestUtils;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.CallMediaType;
import com.ixlevan.android.contacts.NumberType;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.gcm.GcmLog;
import com.ixlevan.android.gcm.GcmService;
import com.ixlevan.android.model.contact.FederatedContact;
import com.ixlevan.android.model.contact.FederatedContactPhoneNumber;
import com.ixlevan.android.model.contact.NotificationCompanyContactsBody;
import com.ixlevan.android.model.parklocation.BasicPresenceInfo;
import com.ixlevan.android.model.parklocation.PresenceInfoForNotification;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.messages.MessageHandler;
import com.ixlevan.android.parklocations.ParkLocationStore;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.extensions.ExtensionContactsService;
import com.ixlevan.android.utils.NetworkUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class NotificationParser {

    /**
     * A null body is logged and dropped. Otherwise the call-switch broadcast is sent only for the
     * user's own extension, while the presence update to ParkLocationStore happens for every
     * non-null body, whoever it belongs to.
     */
    public static void dispatchPresenceNotification(PresenceInfoForNotification presenceBody) {
        if (presenceBody == null){
            GcmLog.logError("ParseNotificationMessages", "presenceBody = null");
            return;
        }

        // The comparison is between strings, so a current mailbox id of 1234L becomes "1234" and
        // matches only an extension id of exactly "1234".
        if ((!TextUtils.isEmpty(presenceBody.getExtensionId()))
                && (presenceBody.getExtensionId().equals(String.valueOf(UserSettings.getInstance().getCurrentMailboxId())))){

            Intent CallSwitchDataChangeIntent = new Intent("com.ixlevan.android.intent.action.CALL_SWITCH_DATA_CHANGE");

            // Alert other screen to refresh the call switch data
            CallSwitchDataChangeIntent.putParcelableArrayListExtra(
                    "com.ixlevan.android.intent.extra.CALL_SWITCH_DATA_CHANGE",
                    presenceBody.getActiveCalls());
            CallSwitchDataChangeIntent.putExtra("com.ixlevan.android.intent.extra.CALL_SWITCH_DATA_CHANGE_SEQUENCE", presenceBody.getSequence());
            IxleVanApp.getAppContext().sendBroadcast(CallSwitchDataChangeIntent);
        }

        // updatePresence takes a list of BasicPresenceInfo, so the single notification body is
        // wrapped in a one-element list.
        List<BasicPresenceInfo> presenceInfoList = new ArrayList<BasicPresenceInfo>();
        presenceInfoList.add(presenceBody);
        ParkLocationStore.getInstance().updatePresence(presenceInfoList);
    }


    /**
     * Returns null when the message is null or empty; dispatchPresenceNotification accepts that
     * null and only logs it.
     */
    public static PresenceInfoForNotification parsePresenceBody(String message){
        GcmLog.logDebug("ParseNotificationMessages", "parseBLFPresenceMessageBody: " + message);
        if (!TextUtils.isEmpty(message)) {
            return new Gson().fromJson(message, PresenceInfoForNotification.class);
        }
        return null;
    }

    /**
     * Only the first entry of the changes array is used; any further entries are ignored. The
     * account check at the end runs whether or not the refresh happened.
     */
    public static void handleMessageNotification(String gcmMessage, String type) {
        Logger3.debug("ParseNotificationMessages", "parseMessageNotification");
        if (!TextUtils.isEmpty(gcmMessage)) {
            StringReader reader = new StringReader(gcmMessage);
            NotificationMessageBody gcmMessageBody = new Gson().fromJson(reader, NotificationMessageBody.class);
            if (gcmMessageBody == null){
                GcmLog.logError("ParseNotificationMessages","gcmMessageBody = null");
                return;
            }
            //Real default value
            String processTypeStr = "";
            int newCount = 0;
            int updatedCount = 0;
            if (gcmMessageBody.changes != null && gcmMessageBody.changes.length != 0) {
                processTypeStr = gcmMessageBody.changes[0].type;
                newCount = gcmMessageBody.changes[0].newCount;
                updatedCount = gcmMessageBody.changes[0].updatedCount;
            }
            GcmLog.logDebug("ParseNotificationMessages","processMessageGcmMessage " + "type=" + processTypeStr + " newCount="
                    + newCount);
            String extensionId = gcmMessageBody.extensionId;
            // Without network or a valid session, the refresh is only logged and is not retried
            // here.
            if (NetworkUtils.isNetworkAvailable()) {
                if (RestUtils.validateSession(IxleVanApp.getAppContext())) {
                    GcmLog.logDebug("ParseNotificationMessages"," validate Session");
                    refreshMessagesByType(processTypeStr,newCount,updatedCount);
                }else{
                    GcmLog.logDebug("ParseNotificationMessages"," invalidate Session");
                }
            }else{
                GcmLog.logDebug("ParseNotificationMessages","network is not available");
            }
            //Check whether message is for current account or other
            if (!(String.valueOf(UserSettings.getInstance().getCurrentMailboxId())).equals(extensionId) && "GCM".equals(type)) {
                //Received a message notification for another account
                GcmService.enqueueCommand(IxleVanApp.getAppContext(),"receive_other_account_message");
            }
        }
    }

    /**
     * Nothing is refreshed when both counts are zero. The type is matched without regard to case:
     * SMS and Pager share one refresh, VoiceMail and FAX each have their own, and any other type
     * does nothing. The numeric arguments are passed through unchanged.
     */
    private static void refreshMessagesByType(String type, int newMessageCount, int updateMessageCount){
        if (newMessageCount == 0 && updateMessageCount == 0){
            return;
        }
        if (type.equalsIgnoreCase("SMS") || type.equalsIgnoreCase("Pager")){
            MessageHandler.refreshMessageList(IxleVanApp.getAppContext(), 9999, 50);
        } else if (type.equalsIgnoreCase("VoiceMail")){
            MessageHandler.refreshMessageList(IxleVanApp.getAppContext(), 1, 20);
        } else if (type.equalsIgnoreCase("FAX")){
            MessageHandler.refreshMessageList(IxleVanApp.getAppContext(), 2, 20);
        }
    }

    public static void handleCompanyContacts(String message){
        GcmLog.logDebug("ParseNotificationMessages","parseCompanyContacts");
        if (!TextUtils.isEmpty(message)) {
            StringReader reader = new StringReader(message);
            NotificationCompanyContactsBody gcmCompanyContactsBody = new Gson().fromJson(reader, NotificationCompanyContactsBody.class);
            if (gcmCompanyContactsBody == null){
                GcmLog.logError("ParseNotificationMessages","gcmCompanyContactsBody = null");
                return;
            }

            // Collects the ids of deleted contacts so their favorites can be removed after the
            // batch.
            List<Long> favoriteToDelete = new ArrayList<Long>();
            FederatedContact contact;
            String eventType;
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // The mailbox id is read once, before the loop, so every operation in this batch uses
            // the same value.
            long currentMailboxId = UserSettings.getInstanceFor(IxleVanApp.getAppContext()).getCurrentMailboxId();
            for (FederatedContact element : gcmCompanyContactsBody.getContacts()){
                contact = element;
                eventType = contact.getEventType();
                if (FederatedContact.EVENT_TYPE_CREATE.equals(eventType)){
                    addContactInsert(operations, contact, currentMailboxId);
                } else if (FederatedContact.EVENT_TYPE_UPDATE.equals(eventType)){
                    //update extension information in db
                    addContactDelete(operations, contact.getId(), currentMailboxId);

                    //check status: if changed to enable or not_activated, add record
                    String status = contact.getStatus();
                    if ("Enabled".equals(status) || "NotActivated".equals(status)) {
                        addContactInsert(operations, contact, currentMailboxId);
                    }
                } else if (FederatedContact.EVENT_TYPE_DELETE.equals(eventType)){
                    // Passing 0 as the mailbox forces phone-number deletion even when the id is
                    // the user's own (see addContactDelete). The id must be numeric; otherwise
                    // parseLong throws before the batch is applied.
                    addContactDelete(operations, contact.getId(), 0L);
                    favoriteToDelete.add(Long.parseLong(contact.getId()));
                }
            }
            // applyBatch runs the operations in list order, so each contact's delete comes before
            // its insert. Any failure is only logged, and favorite cleanup below still runs.
            try {
                IxleVanApp.getAppContext().getContentResolver().
                        applyBatch("com.ixlevan.android.provider.rcmprovider", operations);
            } catch (Throwable e) {
                Logger3.debugWithException("ParseNotificationMessages","Update company info failed: " + e.getMessage(),e);
            }

            if (favoriteToDelete.size() > 0){
                deleteCompanyFavorites(favoriteToDelete);
            }
        }
    }

    /**
     * Adds one insert for the extension row. Phone-number rows are added only when the contact is
     * not the current user: with current 100 and contact id "100", just the extension row is
     * inserted.
     */
    private static void addContactInsert(ArrayList<ContentProviderOperation> operations, FederatedContact contact, long current){
        ContentValues values = buildContactValues(contact, current);

        ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(
                UriHelper.buildProviderUri("extensions"));
        operation.withValues(values);
        operations.add(operation.build());

        if (contact.getPhoneNumbers()!= null && !contact.getPhoneNumbers().isEmpty()){
            if (current != Long.parseLong(contact.getId()))
                addPhoneNumberInserts(operations, contact.getPhoneNumbers(), current, contact.getId());
        }
    }

    /**
     * Removes extension rows by contact id. Phone rows go too when current is 0 (delete events) or
     * the id differs from current. For example, an update for own id 100 with current 100 keeps
     * the phone rows, while a delete event for 100 removes them. When current is 0, the ||
     * short-circuits, so parseLong is not evaluated.
     */
    private static void addContactDelete(ArrayList<ContentProviderOperation> operations, String id, long current){
        ContentProviderOperation.Builder operation = ContentProviderOperation.newDelete(
                UriHelper.buildProviderUri("extensions"));
        operation.withSelection("ext_mailboxId = ? ",
                new String[]{id});
        operations.add(operation.build());

        //special case
        if (current == 0 || current != Long.parseLong(id))
            deletePhoneNumbers(operations, id);
    }

    /**
     * The mailboxId column holds the current user's mailbox, and ext_mailboxId holds the contact's
     * own id. Account and profile-image columns are set only when those objects are present;
     * otherwise they are absent from the values.
     */
    private static ContentValues buildContactValues(FederatedContact contact, long mailboxId){
        ContentValues values = new ContentValues();
        values.put("mailboxId", mailboxId);
        // here is federated account
        values.put("display_name", ExtensionContactsService.buildDisplayName(
                contact.getName(), contact.getFirstName(), contact.getLastName()));
        values.put("ext_mailboxId", contact.getId());
        values.put("pin", contact.getExtensionNumber());
        values.put("firstName", contact.getFirstName());
        values.put("lastName", contact.getLastName());
        values.put("email", contact.getEmail());
        values.put("rest_status", contact.getStatus());
        // The boolean is stored as 1 or 0.
        values.put("hidden", contact.isHidden()?1:0);
        values.put("rest_type", contact.getType());
        if (contact.getAccount() != null) {
            values.put("FederatedAccountId", contact.getAccount().getId());
        }
        if (contact.getProfileImage() != null){
            values.put("profileImage", contact.getProfileImage().getUri());
            values.put("Etag", contact.getProfileImage().getEtag());
        }
        return values;
    }

    /**
     * Phone rows store the contact id in their mailboxId column, unlike extension rows, which
     * store the current user's mailbox there. This repeats the checks already made in
     * addContactInsert.
     */
    private static void addPhoneNumberInserts(ArrayList<ContentProviderOperation> operations,
                                              List<FederatedContactPhoneNumber> phoneNumbers,
                                              long current, String mailboxId){
        if (phoneNumbers != null && !phoneNumbers.isEmpty() && current != Long.parseLong(mailboxId)){
            FederatedContactPhoneNumber phoneNumber;
            ContentValues values;
            for(FederatedContactPhoneNumber number : phoneNumbers){
                phoneNumber = number;
                // Entries with an empty number are skipped, so no row is written for them.
                if (!TextUtils.isEmpty(phoneNumber.getPhoneNumber())){

                    values= new ContentValues();
                    values.put("mailboxId", mailboxId);
                    values.put("REST_phoneNumber", phoneNumber.getPhoneNumber());
                    values.put("REST_processed", 1);
                    // An empty usage type falls back to NumberType.DirectNumber, and an empty type
                    // falls back to CallMediaType.VoiceFax.
                    values.put("REST_usageType", TextUtils.isEmpty(phoneNumber.getUsageType())?NumberType.DirectNumber.name():phoneNumber.getUsageType());
                    values.put("hidden",phoneNumber.isHidden()?1:0);
                    if (TextUtils.isEmpty(phoneNumber.getType())) {
                        values.put("REST_type", CallMediaType.VoiceFax.name());
                    } else {
                        values.put("REST_type", phoneNumber.getType());
                    }
                    ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(
                            UriHelper.buildProviderUri("phone_numbers"));
                    operation.withValues(values);
                    operations.add(operation.build());
                }
            }
        }
    }

    /**
     * Deletes every phone row whose mailboxId equals the contact id, matching how
     * addPhoneNumberInserts keys them.
     */
    private static void deletePhoneNumbers(ArrayList<ContentProviderOperation> operations, String mailboxId){
        ContentProviderOperation.Builder operation = ContentProviderOperation.newDelete(
                UriHelper.buildProviderUri("phone_numbers"));
        operation.withSelection("mailboxId = ? ",
                new String[]{mailboxId});
        operations.add(operation.build());
    }

    /**
     * Reads the current mailbox's favorites of the cloud-company type, keeps only the requested
     * ids that appear among them, and deletes those. For example, a request of [5, 7] against
     * favorites [7, 9] deletes [7]. Any exception is logged, and the cursor is closed in the
     * finally block.
     */
    private static void deleteCompanyFavorites(List<Long> favoriteToDelete){
        Cursor cursor = null;
        try {
            Uri favoritesUri = UriHelper.buildProviderUriForMailbox("cloud_favorites",
                    UserSettings.getInstance().getCurrentMailboxId());

            List<Long> companyFavorites = new ArrayList<Long>();
            cursor = IxleVanApp.getAppContext().getContentResolver().query(
                    favoritesUri, new String[] { "contact_id" },
                    "contact_type = ?",
                    new String[]{String.valueOf(PersonalFavorites.getFavoriteContactType(Contact.ContactType.CLOUD_COMPANY))}, null);
            if (cursor != null) {
                // Positions the cursor before the first row so that the moveToNext loop visits row
                // 0 first.
                cursor.move(-1);
                while (cursor.moveToNext()) {
                    companyFavorites.add(cursor.getLong(0));
                }
            }

            List<Long> toBeDeletes = new ArrayList<Long>();
            for (Long id : favoriteToDelete){
                // contains compares Long values with equals, so ids match by value and not by
                // object identity.
                if (companyFavorites.contains(id)){
                    toBeDeletes.add(id);
                }
            }
            GcmLog.logDebug("ParseNotificationMessages","deleteFavorites size:"+toBeDeletes.size());
            // The delete call is skipped entirely when none of the requested ids is a company
            // favorite.
            if(!toBeDeletes.isEmpty()){
                PersonalFavorites.deleteFavorites(toBeDeletes,Contact.ContactType.CLOUD_COMPANY);
            }
        } catch (Exception e) {
            Logger3.errorWithStack("ParseNotificationMessages","Fail to load favorites", e);
        }
        finally{
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

}
