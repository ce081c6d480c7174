/*
 * Mirrors the company extension directory from the REST server into the local extensions and
 * phone_numbers content-provider tables for the current mailbox. sync stamps the poll time and
 * requests page 1. fetchPage chains the page requests and collects their records in the contacts
 * list. After the last page, updateContacts replaces the mailbox's extension rows while holding
 * LOCK. insertContacts writes rows for active extensions, rebuilds the phone numbers of other
 * extensions and removes cloud-company favorites that are no longer among them. A request failure,
 * or an exception while rewriting the rows, resets the stored poll time to 0.
 */
package com.ixlevan.android.service.extensions;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.ixlevan.android.contacts.CallMediaType;
import com.ixlevan.android.contacts.NumberType;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.device.Contact.ContactType;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.model.contact.FederatedContact;
import com.ixlevan.android.model.contact.FederatedContactPhoneNumber;
import com.ixlevan.android.model.contact.FederatedContactResponse;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ExtensionContactsService extends BaseRestService {
    /**
     * Public static monitor held while extension rows are deleted and rewritten, so the delete and
     * insert run as one unit with respect to any other code that synchronizes on it.
     */
    public static Object LOCK = new Object();

    /**
     * Records gathered across all pages of one sync; cleared after they are written and on
     * failure, so the next sync starts empty.
     */
    private List<FederatedContact> contacts = new LinkedList<FederatedContact>();

    public ExtensionContactsService(RestRequestFactory requestFactory) {
        super(requestFactory);
    }

    public void sync(final Context context) {
        // The poll time is stamped before any request, so it marks when the sync started; the fail
        // and exception paths later overwrite it with 0.
        RcmProviderHelper.saveRcmLastRestExtensionListPollTime(context, System.currentTimeMillis(), UserSettings.getInstanceFor(context).getCurrentMailboxId());

        fetchPage(1, context);
    }

    private void fetchPage(int page, final Context context) {
        RcRestRequest<FederatedContactResponse> request = requestFactory.createGetFederatedAccountContactsRequest();
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<FederatedContactResponse>() {
            @Override
            public void onSuccess(RcRestRequest<FederatedContactResponse> request, FederatedContactResponse response) {
                List<FederatedContact> records = response.getRecords();
                if (records != null) {
                    contacts.addAll(records);
                }

                // Missing paging info counts as the last page. For example, page 2 of 3 requests
                // page 3, while page 3 of 3 writes all collected contacts.
                if (response.getPaging() != null && response.getPaging().getPage() < response.getPaging().getTotalPages()) {
                    fetchPage(response.getPaging().getPage() + 1, context);
                } else {
                    updateContacts(contacts, context);
                    // Clearing after the write keeps a later sync on the same instance from adding
                    // these records again.
                    contacts.clear();
                }
            }

            @Override
            public void onFail(RcRestRequest request, int error) {
                contacts.clear();
                RcmProviderHelper.saveRcmLastRestExtensionListPollTime(context, 0, UserSettings.getInstanceFor(context).getCurrentMailboxId());
            }

            @Override
            public void onComplete(RcRestRequest request) {}
        });
        Logger3.verbose(tag, "extension list service request");
        request.executeRequest(context, page);
    }

    private void updateContacts(List<FederatedContact> records, final Context context) {
        synchronized (LOCK) {
            long mailboxSessionId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
            try {
                // Existing rows are deleted even when the new list is empty, so an empty result
                // leaves the mailbox with no extension rows.
                deleteExtensions(context, mailboxSessionId);

                if (!records.isEmpty()) {
                    insertContacts(records, context, mailboxSessionId);
                }
            } catch (Exception e) {
                RcmProviderHelper.saveRcmLastRestExtensionListPollTime(context, 0, mailboxSessionId);
                Logger3.errorWithStack(tag, "updateContact", e);
            }
        }
    }

    private void deleteExtensions(Context context, long mailboxSessionId) {
        context.getContentResolver().delete(UriHelper.buildProviderUriForMailbox("extensions", mailboxSessionId), null, null);
    }

    private void insertContacts(Collection<FederatedContact> records, Context context, long mailboxSessionId) {

        Vector<ContentValues> put = new Vector<ContentValues>();
        List<ContentValues> phoneNumbers = new ArrayList<ContentValues>();

        // Maps the contact id of each current cloud-company favorite to whether it was seen among
        // the active extensions; every entry starts as false.
        Map<String, Boolean> favorites = new HashMap<String, Boolean>();
        List<PersonalFavorites.Favorite> currentFavorites = PersonalFavorites.getFavorites(true, ContactType.CLOUD_COMPANY);
        if (currentFavorites != null && !currentFavorites.isEmpty()) {
            for (PersonalFavorites.Favorite favorite : currentFavorites) {
                favorites.put(String.valueOf(favorite.contactId), Boolean.FALSE);
            }
        }

        for (FederatedContact contact : records) {
            // Only Enabled and NotActivated extensions are stored. Others are skipped entirely,
            // including the favorites check below, so their favorites get removed.
            if ((TextUtils.equals("Enabled", contact.getStatus()) || TextUtils.equals("NotActivated", contact.getStatus()))) {
                ContentValues values = new ContentValues();
                values.put("mailboxId", mailboxSessionId);
                values.put("display_name", buildDisplayName(contact.getName(), contact.getFirstName(), contact.getLastName()));
                values.put("ext_mailboxId", contact.getId());
                values.put("pin", contact.getExtensionNumber());
                values.put("firstName", contact.getFirstName());
                values.put("lastName", contact.getLastName());
                values.put("email", contact.getEmail());
                values.put("rest_status", contact.getStatus());
                values.put("rest_type", contact.getType());
                values.put("hidden", contact.isHidden() ? 1 : 0);
                if (contact.getAccount() != null) {
                    values.put("FederatedAccountId", contact.getAccount().getId());
                }
                if (contact.getProfileImage() != null) {
                    values.put("profileImage", contact.getProfileImage().getUri());
                    values.put("Etag", contact.getProfileImage().getEtag());
                }

                put.addElement(values);

                // phone numbers are stored for other extensions only, not for the current mailbox
                String mailbox = String.valueOf(mailboxSessionId);

                if (contact.getPhoneNumbers() != null && !contact.getPhoneNumbers().isEmpty() && !mailbox.equals(contact.getId())) {
                    for (FederatedContactPhoneNumber numbers : contact.getPhoneNumbers()) {
                        if (!TextUtils.isEmpty(numbers.getPhoneNumber())) {
                            values = new ContentValues();
                            // Phone rows carry the extension's own id in mailboxId, not the
                            // session mailbox id.
                            values.put("mailboxId", contact.getId());
                            values.put("REST_phoneNumber", numbers.getPhoneNumber());
                            values.put("REST_processed", 1);
                            // An empty usage type defaults to DirectNumber, and an empty type
                            // defaults to VoiceFax just below.
                            values.put("REST_usageType", TextUtils.isEmpty(numbers.getUsageType()) ? NumberType.DirectNumber.name() : numbers.getUsageType());
                            values.put("hidden", numbers.isHidden() ? 1 : 0);
                            if (TextUtils.isEmpty(numbers.getType())) {
                                values.put("REST_type", CallMediaType.VoiceFax.name());
                            } else {
                                values.put("REST_type", numbers.getType());
                            }

                            phoneNumbers.add(values);
                        }
                    }
                }

                // Marks the favorite as still present. Example: favorites 101 and 102, with
                // extension 101 Enabled and 102 Disabled, leave 102 at false, so 102 is removed
                // below.
                if (favorites.containsKey(contact.getId())) {
                    favorites.put(contact.getId(), true);
                }

            }
        }

        // Phone numbers are replaced only when at least one extension row was written; otherwise
        // the phone_numbers table is left as it was.
        if (put.size() > 0) {
            ReleaseLogger.verbose(tag, "updateContact() put size: " + put.size());
            context.getContentResolver().bulkInsert(UriHelper.buildProviderUri("extensions"), put.toArray(new ContentValues[put.size()]));

            deletePhoneNumbers(context);
            insertPhoneNumbers(context, phoneNumbers);
        }

        // This removal runs whether or not any extension rows were inserted, so with no active
        // extensions every cloud-company favorite is removed.
        List<Long> favoriteToBeDeleted = new ArrayList<Long>();
        Set<String> keySet = favorites.keySet();
        for (String key : keySet) {
            if (!favorites.get(key)) {
                try {
                    // Keys that do not parse as a long are logged and kept as favorites.
                    favoriteToBeDeleted.add(Long.parseLong(key));
                } catch (Exception e) {
                    Logger2.error(tag, "error parsing id:" + key);
                }
            }
        }

        if (!favoriteToBeDeleted.isEmpty()) {
            PersonalFavorites.removeFavorites(favoriteToBeDeleted, ContactType.CLOUD_COMPANY);
        }
    }


    private void deletePhoneNumbers(Context context) {
        // Deletes every phone row whose mailboxId is not the current mailbox. These are the rows
        // insertContacts rebuilds, because it never inserts numbers for the current mailbox.
        context.getContentResolver().delete(
                UriHelper.buildProviderUri("phone_numbers"),
                "mailboxId != ?",
                new String[]{String.valueOf(UserSettings.getInstance().getCurrentMailboxId())});
    }

    private void insertPhoneNumbers(Context context, List<ContentValues> phoneNumbers) {
        if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
            context.getContentResolver().bulkInsert(
                    UriHelper.buildProviderUri("phone_numbers"),
                    phoneNumbers.toArray(new ContentValues[phoneNumbers.size()]));


        }

    }

    /**
     * A non-empty account name wins. Otherwise first and last names are joined by a space: first
     * Ann and last Lee give "Ann Lee", only Lee gives " Lee" with a leading space, and neither
     * gives an empty string.
     */
    public static String buildDisplayName(String accountName, String firstName, String lastName) {
        if (TextUtils.isEmpty(accountName)) {

            StringBuilder displayName = new StringBuilder("");
            if (!TextUtils.isEmpty(firstName)) {
                displayName.append(firstName);
            }
            if (!TextUtils.isEmpty(lastName)) {
                displayName.append(" ").append(lastName);
            }

            return displayName.toString();
        }

        return accountName;
    }
}
