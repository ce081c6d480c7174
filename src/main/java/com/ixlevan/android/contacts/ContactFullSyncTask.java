/*
 * Runs a full download of cloud personal contacts: createRequest asks for a full sync, and
 * processResult converts every returned record, writes them to ContactStore as synced, hands the
 * stored set to ContactManager as the full set for the CLOUD_PERSONAL type and refreshes favorites
 * from it. Any exception in that chain, and any request error, ends the task through fail.
 */
package com.ixlevan.android.contacts;

import android.content.Context;
import android.util.LongSparseArray;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.Contact.ContactType;
import com.ixlevan.android.contacts.device.ContactConverter;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.contacts.device.ContactStore;
import com.ixlevan.android.contacts.device.PersonalContact;
import com.ixlevan.android.contacts.data.device.mapping.ContactMapper;
import com.ixlevan.android.provider.DatabaseTables;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;

import java.util.ArrayList;
import java.util.List;

public class ContactFullSyncTask extends SyncTaskBase {
    public ContactFullSyncTask(RestRequestFactory requestFactory) {
        super(requestFactory);
    }


    @Override
    protected ContactSyncRequest createRequest() {
        return ContactSyncRequests.fullRequest(1000);
    }

    @Override
    protected void processResult(Context context, List<CloudPersonalContactInfo> infoList) {

        // A null or empty response returns without touching the store or calling fail, so nothing
        // already stored is changed.
        if (infoList == null || infoList.isEmpty()) {
            return;
        }
        Logger3.info(logTag, "Contact FSync save begin " + infoList.size());

        try {
        long startTime = System.currentTimeMillis();
        ContactStore.clearCache();
        List<Contact> contacts = new ArrayList<>();
        ContactMapper mapper = new ContactMapper();

        for (CloudPersonalContactInfo info : infoList) {
            contacts.add(ContactConverter.convert(PersonalContact.ContactSource.SERVER, info, mapper));
        }

        // Empties the caller's list once every record is converted, so the caller must not read
        // infoList after this call.
        infoList.clear();

        //for index by id
        LongSparseArray<Contact> addOrUpdateContacts = ContactStore.upsert(contacts, DatabaseTables.SyncState.Synced);
        ContactManager.getInstance().applyFullSync(ContactType.CLOUD_PERSONAL, addOrUpdateContacts, true);

        // Favorites are updated from the same id-keyed map the manager received, so both see
        // exactly the rows that upsert returned.
        PersonalFavorites.update(addOrUpdateContacts);

        Logger3.info(logTag, "Contact FSync translation: spent=" + (System.currentTimeMillis() - startTime));

        } catch (Exception exp) {
            fail("");
        }
    }

    @Override
    protected void onRequestError( RcRestRequest<CloudPersonalContactsSyncResponse> request, int errorCode) {
        fail("");
    }
}
