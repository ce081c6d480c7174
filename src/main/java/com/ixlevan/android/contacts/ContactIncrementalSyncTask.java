/*
 * Applies server changes to cloud personal contacts since the last stored sync token.
 * createRequest sends that token, and processResult sorts each returned record into deleted,
 * updated or added. It applies them to ContactStore in that order, then passes the combined
 * removed ids and new contact objects to ContactManager in one incremental call. onRequestError
 * calls fail only for an HTTP 400 whose internal code is CMN-101 or absent, so other errors end
 * here without fail.
 */
package com.ixlevan.android.contacts;

import android.content.Context;
import android.util.LongSparseArray;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestErrorResponse;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.Contact.ContactType;
import com.ixlevan.android.contacts.device.ContactConverter;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.contacts.device.ContactStore;
import com.ixlevan.android.contacts.device.PersonalContact;
import com.ixlevan.android.contacts.data.device.mapping.ContactMapper;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.DatabaseTables;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;

import java.util.ArrayList;
import java.util.List;

public class ContactIncrementalSyncTask extends SyncTaskBase {
    public ContactIncrementalSyncTask(RestRequestFactory requestFactory) {
        super(requestFactory);
    }

    @Override
    protected ContactSyncRequest createRequest() {
        // ContactSyncScheduler picks this task only when this token is non-empty.
        String syncToken = UserSettings.getInstance().getCloudPersonalContactsSyncToken();
        Logger3.info(logTag, "createRequest syncToken: " + syncToken);
        return ContactSyncRequests.incrementalRequest(1000, syncToken);
    }

    @Override
    protected void processResult(Context context, List<CloudPersonalContactInfo> infoList) {
        if (infoList == null || infoList.isEmpty()) {
            return;
        }

        Logger3.info(logTag, "processResult " + infoList.size());
        try {
            long startTime = System.currentTimeMillis();

            //query only contacts that could be updated from id side
            final LongSparseArray<Long> idToLocalId = ContactStore.queryIdMap(
                    context,
                    UriHelper.buildProviderUriForMailbox("personal_contacts",
                            UserSettings.getInstance().getCurrentMailboxId()),
                            new String[]{"_id", "id"}, "id != ?", new String[] {String.valueOf(0)}
            );                                               // internal id  remote id


            List<CloudPersonalContactInfo> localAddedContacts = new ArrayList<>();// which not exist in id side
            List<CloudPersonalContactInfo> localUpdatedContacts = new ArrayList<>();// which existed in id side and local

            List<Long> localDeletedIdList = new ArrayList<>(); //the id of local will be deleted
            List<Long> localDeletedContactIdList = new ArrayList<>();// local id list which be merged update or be deleted
            List<Contact> updatedContactList = new ArrayList<>();   // list of the contacts added or updated locally

            //split incrementReturn data as one of above for contact's operation
            for (CloudPersonalContactInfo info : infoList) {
                // Any availability other than Alive, compared without case, counts as a deletion,
                // and a null availability throws into the catch below, which calls fail. Example:
                // records {id 7, not Alive}, {id 5, Alive, in map} and {id 9, Alive, not in map}
                // give deleted [7], updated [5] and added [9].
                if (!info.availability.equalsIgnoreCase("Alive")) {
                    //all tagged dele and deleted should  be deleted
                    localDeletedIdList.add(info.id);
                    Logger3.info(logTag, "deleted item id=" + info.id);
                } else {
                    // indexOfKey returns a negative index when the key is absent, so only remote
                    // ids already stored locally take the update path.
                    if (idToLocalId.indexOfKey(info.id) > -1) {
                        //indicate remote id exists on local
                        localUpdatedContacts.add(info);
                    } else {
                        localAddedContacts.add(info);
                    }
                }
            }
            infoList.clear();

            //deleted first

            if (!localDeletedIdList.isEmpty()) {
                // Deleted ids are copied into localDeletedContactIdList before this list is
                // cleared, because the manager call at the end still needs them.
                ContactStore.deleteByIds(localDeletedIdList);
                PersonalFavorites.remove(localDeletedIdList, ContactType.CLOUD_PERSONAL);
                localDeletedContactIdList.addAll(localDeletedIdList);
                localDeletedIdList.clear();
            }

            //handle updated contact
            if (!localUpdatedContacts.isEmpty()) {
                List<Contact> localConvertedUpdatedContacts = new ArrayList<>();
                List<Long> localUpdatedContactIdList = new ArrayList<>();

                ContactMapper mapper = new ContactMapper();
                //convert first
                for (CloudPersonalContactInfo info : localUpdatedContacts) {
                    localConvertedUpdatedContacts.add(ContactConverter.convert(PersonalContact.ContactSource.SERVER, info, mapper));
                    localUpdatedContactIdList.add(info.id);
                }
                localUpdatedContacts.clear();
                //merge delete id and updated id

                //remove the old rows, then store the converted contacts
                if (ContactStore.deleteByIds(localUpdatedContactIdList)) {
                    ContactStore.upsert(localConvertedUpdatedContacts, DatabaseTables.SyncState.Synced);
                }
                // Updated ids join the removal list and their new objects join the update list, so
                // the manager is given both the old ids and the new objects. With the example
                // above it receives removals [7, 5] and updates [contact 5, contact 9].
                localDeletedContactIdList.addAll(localUpdatedContactIdList);
                updatedContactList.addAll(localConvertedUpdatedContacts);

            }

            if (!localAddedContacts.isEmpty()) {
                //handle normal add
                List<Contact> localConvertedAddedContacts = new ArrayList<>();
                ContactMapper mapper = new ContactMapper();
                //convert first
                for (CloudPersonalContactInfo info : localAddedContacts) {
                    localConvertedAddedContacts.add(ContactConverter.convert(PersonalContact.ContactSource.SERVER, info, mapper));
                }
                localAddedContacts.clear();

                ContactStore.upsert(localConvertedAddedContacts, DatabaseTables.SyncState.Synced);
                updatedContactList.addAll(localConvertedAddedContacts);
            }

            if (!localDeletedContactIdList.isEmpty() || !updatedContactList.isEmpty()) {
                Logger3.info(logTag, "Contact ISync processing: delete=" + localDeletedContactIdList.size() + " add or update=" + updatedContactList.size());
                ContactManager.getInstance().applyIncrementalSync(ContactType.CLOUD_PERSONAL, localDeletedContactIdList, updatedContactList, false);
            }
            Logger3.info(logTag, "Contact ISync end: spent=" + (System.currentTimeMillis() - startTime));
        } catch (Throwable exp) {
            Logger3.error(logTag, "");
            fail("");
        }
    }

    @Override
    protected void onRequestError(RcRestRequest<CloudPersonalContactsSyncResponse> request, int errorCode) {
        // Error codes -1, -2 and 999 are ignored outright, and a null request is ignored as well.
        if( errorCode != -1 && errorCode != -2 && errorCode != 999) {
            if (request != null) {
                if (request.getHttpCode() == 400) {
                    RestErrorResponse errorResponse = request.getErrorResponse();
                    // The internal code comes from the first entry of errors when that list is
                    // non-empty, otherwise from the top-level errorCode.
                    String internalCode = errorResponse.errors != null && errorResponse.errors.size() != 0 ? errorResponse.errors.get(0).errorCode : errorResponse.errorCode;
                    if ("CMN-101".equals(internalCode) || internalCode == null) {
                        fail("");
                    }
                }
            }
        }
    }
}
