/*
 * Keeps one process-wide manager with three caches keyed by contact id: device contacts, cloud
 * personal contacts and company contacts, all for one mailbox. loadAll fills each cache through
 * its own reload method. Each reload builds a fresh array and then replace copies it into the
 * cache while holding that cache's lock. Lookups, search and the id list read a snapshot taken
 * under the same lock. Saves, removals and sync results change the caches directly, and most of
 * these then send a broadcast. The static context is set only by init; while it is null, every
 * reload, storage read and broadcast is skipped.
 */
package com.ixlevan.android.contacts.device;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.google.gson.Gson;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.contacts.CloudPersonalContactInfo;
import com.ixlevan.android.contacts.data.device.mapping.ContactMapper;
import com.ixlevan.android.provider.DatabaseTables;
import com.ixlevan.android.service.DefaultRestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.contacts.CloudContactSyncService;
import com.ixlevan.android.contacts.device.Contact.ContactField;
import com.ixlevan.android.contacts.device.Contact.ContactType;
import com.ixlevan.android.model.extensioninfo.ProfileImage;
import com.ixlevan.android.phonenumbers.PhoneNumberDataStore;
import com.ixlevan.android.provider.UriHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Cache of the current mailbox's contacts: device contacts (contacts provider), cloud personal
 * contacts (table personal_contacts, through ContactStore) and company contacts (table
 * extensions with their rows in phone_numbers).
 */
public class ContactManager
{
    private static final String TAG = "[RC]ContactManager";
    /**
     * reloadCompany reads these columns by index, 0 to 9, so the order here must match its
     * getString calls: index 0 is the extension id, 8 is the image URI and 9 is its etag.
     */
    private static final String[] EXTENSION_COLUMNS = {"ext_mailboxId", "display_name", "firstName", "lastName", "pin",
            "email", "rest_type", "FederatedAccountId", "profileImage", "Etag"};

    private static ContactManager instance;
    /**
     * Holds the application context passed to init, so it does not keep an activity alive.
     */
    private static Context context;

    /**
     * Each array is also the lock for its own contents. Every read and write of an array is done
     * inside synchronized on that array.
     */
    private final LongSparseArray<Contact> device = new LongSparseArray<Contact>();
    private final LongSparseArray<Contact> personal = new LongSparseArray<Contact>();
    private final LongSparseArray<Contact> company = new LongSparseArray<Contact>();
    private long mailboxId;
    /**
     * Set true only at the end of loadAll. It is cleared by setMailboxId when the mailbox changes
     * or no load has finished yet.
     */
    private boolean loaded;
    /**
     * Volatile, so a stopSearch call from another thread is seen by the loop in search.
     */
    private volatile boolean searchStopped;

    /** At the app's start: a fresh cache, with no mailbox loaded yet. */
    public static synchronized void init(Context ctx)
    {
        context = ctx.getApplicationContext();
        // A new instance is created on every call, so any earlier caches are dropped.
        instance = new ContactManager();
    }

    public static synchronized ContactManager getInstance()
    {
        // A manager created here before init has a null context, so its reloads do nothing until
        // init replaces it.
        if (instance == null)
        {
            instance = new ContactManager();
        }
        return instance;
    }

    public static ContactManager getManager()
    {
        return getInstance();
    }

    /** The company directory's numbers changed: reload the company contacts. */
    public static void onPhoneNumbersChanged()
    {
        getInstance().reloadCompany();
    }

    /** Whether a display name is only an address (a phone number or an email), not a name. */
    public static boolean isContactAddress(String name)
    {
        // For example "+1 (555) 123-45" and "*72#" match the pattern, "a@b" holds an @, and "Ann"
        // is neither. Null or empty returns false.
        return !TextUtils.isEmpty(name) && (name.contains("@") || name.trim().matches("[+*#0-9 ().-]+"));
    }

    private LongSparseArray<Contact> cache(ContactType type)
    {
        switch (type)
        {
            case DEVICE:
                return device;
            case CLOUD_PERSONAL:
                return personal;
            case CLOUD_COMPANY:
                return company;
            // For any other ContactType this returns null. snapshot, both findContact methods,
            // removeContact and saveContact treat null as having no cache.
            default:
                return null;
        }
    }

    // ---- mailbox and loading

    public void setMailboxId(long id)
    {
        synchronized (this)
        {
            // If the same mailbox is already loaded, the flag stays set. Otherwise loaded is
            // cleared, but the caches still hold the old contacts until the next loadAll replaces
            // them.
            if (mailboxId == id && loaded)
            {
                return;
            }
            mailboxId = id;
            loaded = false;
        }
    }

    public void initForMailbox(long id)
    {
        setMailboxId(id);
        // Reloads every time, even when this mailbox is already loaded, unlike loadForMailbox.
        loadAll();
    }

    public void loadForMailbox(long id)
    {
        setMailboxId(id);
        // Reloads only when setMailboxId has cleared loaded, that is, for a new mailbox or one
        // that has not finished loading yet.
        if (!loaded)
        {
            loadAll();
        }
    }

    public void refreshContacts()
    {
        // Each call starts its own thread, so two calls can run loadAll at the same time.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                loadAll();
            }
        }, "RefreshContacts").start();
    }

    /** Loads all three sources and starts the personal contact sync. */
    public void onLoginCompleted()
    {
        refreshContacts();
        // Without init there is no context, so no sync starts; the contact reload still runs but
        // does nothing.
        if (context != null)
        {
            CloudContactSyncService.startSync(context, 102);
            CloudContactSyncService.startSync(context, 103);
        }
    }

    /**
     * Set by onActivityResumeStarted and cleared by onActivityResumeFinished.
     * onForegroundActivityResumed acts only between these two calls.
     */
    private boolean resuming;

    public void onActivityResumeStarted()
    {
        resuming = true;
    }

    /** Device contacts may have changed while the app was away. */
    public void onForegroundActivityResumed()
    {
        // Acts only after a full load has finished, and reloads only the device cache; the
        // personal and company caches are left as they are.
        if (resuming && loaded)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    reloadDevice();
                }
            }, "ReloadDeviceContacts").start();
        }
    }

    public void onActivityResumeFinished()
    {
        resuming = false;
    }

    /**
     * Sources load in the order device, personal, company. loaded becomes true even when a reload
     * returned early for lack of a context, or logged an error and stored only part of its rows.
     */
    void loadAll()
    {
        reloadDevice();
        reloadPersonal();
        reloadCompany();
        loaded = true;
    }

    /**
     * target is cleared and refilled under its own lock, so a reader never sees it half-filled.
     * The Contact objects are shared with source and are not copied.
     */
    private void replace(LongSparseArray<Contact> target, LongSparseArray<Contact> source)
    {
        synchronized (target)
        {
            target.clear();
            for (int i = 0; i < source.size(); i++)
            {
                target.put(source.keyAt(i), source.valueAt(i));
            }
        }
    }

    void reloadPersonal()
    {
        if (context == null)
        {
            return;
        }
        // Uses this manager's mailboxId, not the current mailbox that ContactStore's writing
        // methods use.
        replace(personal, ContactStore.loadAll(context, mailboxId));
    }

    void reloadCompany()
    {
        if (context == null)
        {
            return;
        }
        LongSparseArray<Contact> result = new LongSparseArray<Contact>();
        Cursor c = null;
        try
        {
            c = context.getContentResolver().query(UriHelper.buildProviderUriForMailbox("extensions", mailboxId),
                    EXTENSION_COLUMNS, null, null, null);
            // The account's main number is read once and passed to every company contact.
            String mainNumber = PhoneNumberDataStore.accountNumber;
            while (c != null && c.moveToNext())
            {
                long id = c.getLong(0);
                CompanyContact contact = new CompanyContact(id);
                ProfileImage image = null;
                // A profile image is made only when the URI column is non-empty. Its etag may
                // still be null.
                if (!TextUtils.isEmpty(c.getString(8)))
                {
                    image = new ProfileImage();
                    image.setUri(c.getString(8));
                    image.setEtag(c.getString(9));
                }
                contact.setDetails(c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5),
                        c.getString(6), c.getString(7), image, mainNumber);
                // Runs one more lookup for each extension row to attach that extension's numbers.
                for (PhoneNumberDataStore.PhoneNumberRecord r : PhoneNumberDataStore.loadPhoneNumbers(context, id))
                {
                    contact.addPhoneEntry(new CompanyContact.PhoneEntry(r.phoneNumber, r.usageType, r.type));
                }
                result.put(id, contact);
            }
        }
        catch (Exception e)
        {
            Logger3.error(TAG, "reloadCompany: " + e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        replace(company, result);
    }

    void reloadDevice()
    {
        if (context == null)
        {
            return;
        }
        LongSparseArray<Contact> result = new LongSparseArray<Contact>();
        // Without READ_CONTACTS the result stays empty, so the device cache is cleared.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
        {
            Cursor c = null;
            try
            {
                // ContactsContract.Data holds one row per data item, so one contact spans many
                // rows. Indexes: 0 CONTACT_ID, 1 MIMETYPE, 2 DATA1, 3 DATA2, 4 DATA3, 5 DATA5, 6
                // DISPLAY_NAME, 7 PHOTO_ID, 8 DATA4.
                c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
                                ContactsContract.Data.DATA2, ContactsContract.Data.DATA3, ContactsContract.Data.DATA5,
                                ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.PHOTO_ID, ContactsContract.Data.DATA4},
                        null, null, null);
                while (c != null && c.moveToNext())
                {
                    long id = c.getLong(0);
                    DeviceContact contact = (DeviceContact) result.get(id);
                    // The first row of a contact creates it, with the aggregate DISPLAY_NAME as a
                    // provisional name and PHOTO_ID, or 0 when null. Later rows only add to it.
                    if (contact == null)
                    {
                        contact = new DeviceContact(id, id);
                        contact.setNames(c.getString(6), null, null, null);
                        contact.setExtraHash(c.isNull(7) ? 0 : c.getLong(7));
                        result.put(id, contact);
                    }
                    String mime = c.getString(1);
                    if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime))
                    {
                        // For phone, email and website rows, DATA1 is the value and DATA2 is the
                        // provider's type code.
                        contact.addPhoneNumber(new ContactField(c.getInt(3), c.getString(2)));
                    }
                    else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime))
                    {
                        contact.addEmail(new ContactField(c.getInt(3), c.getString(2)));
                    }
                    else if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mime))
                    {
                        contact.addUrl(new ContactField(c.getInt(3), c.getString(2)));
                    }
                    else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime))
                    {
                        // The structured-name row replaces the provisional name with DATA1, DATA2,
                        // DATA3 and DATA5, whichever row order the cursor gives.
                        contact.setNames(c.getString(2), c.getString(3), c.getString(4), c.getString(5));
                    }
                    else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mime))
                    {
                        // For organization rows DATA1 is the company and DATA4 is the title. If a
                        // contact has several organization rows, the last one read wins.
                        contact.companyName = c.getString(2);
                        contact.title = c.getString(8);
                    }
                }
                // Display names are computed only after every row is read, because the name, phone
                // and organization rows can arrive in any order.
                for (int i = 0; i < result.size(); i++)
                {
                    ((DeviceContact) result.valueAt(i)).updateDisplayName();
                }
            }
            catch (Exception e)
            {
                Logger3.error(TAG, "reloadDevice: " + e);
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }
        replace(device, result);
    }

    // ---- lookups

    private List<Contact> snapshot(ContactType type)
    {
        // The values are copied out under the lock so callers can loop over them without holding
        // it. A type with no cache gives an empty list.
        List<Contact> list = new ArrayList<Contact>();
        LongSparseArray<Contact> cache = cache(type);
        if (cache != null)
        {
            synchronized (cache)
            {
                for (int i = 0; i < cache.size(); i++)
                {
                    list.add(cache.valueAt(i));
                }
            }
        }
        return list;
    }

    /**
     * The contacts of this type holding the number. The first match's number and type code are
     * copied into field when it is given.
     */
    public List<Contact> findContacts(ContactType type, String number, ContactField field, boolean strict)
    {
        List<Contact> result = new ArrayList<Contact>();
        // A null or empty number matches nothing.
        if (TextUtils.isEmpty(number))
        {
            return result;
        }
        for (Contact contact : snapshot(type))
        {
            // field is passed only while result is still empty, so only the first matching contact
            // fills it. For example, with two matches the first fills field and the second gets
            // null.
            if (contact.findMatchingNumber(number, strict, result.isEmpty() ? field : null))
            {
                result.add(contact);
            }
        }
        return result;
    }

    /** With load set, a personal or device contact missing from the cache is read from storage. */
    public Contact findContact(ContactType type, long id, boolean load)
    {
        LongSparseArray<Contact> cache = cache(type);
        if (cache == null)
        {
            return null;
        }
        Contact contact;
        synchronized (cache)
        {
            contact = cache.get(id);
        }
        // Only when a cache miss was asked to load. Personal contacts are read from their stored
        // row, unless it is marked deleted. Device contacts cause a full device reload, and only
        // before the first load has finished. Company contacts are never loaded one at a time.
        if (contact == null && load && context != null)
        {
            if (type == ContactType.CLOUD_PERSONAL)
            {
                contact = ContactStore.load(context, mailboxId, id);
            }
            else if (type == ContactType.DEVICE && !loaded)
            {
                reloadDevice();
                synchronized (cache)
                {
                    contact = cache.get(id);
                }
            }
            // A device contact found after the reload is already in the cache, so putting it again
            // changes nothing.
            if (contact != null)
            {
                synchronized (cache)
                {
                    cache.put(id, contact);
                }
            }
        }
        return contact;
    }

    /** The first contact of this type holding the number (an extension for company contacts). */
    public Contact findContact(ContactType type, String number, boolean strict)
    {
        List<Contact> list = findContacts(type, number, null, strict);
        // LongSparseArray keeps its keys in ascending order, so the first match is the matching
        // contact with the lowest id.
        return list.isEmpty() ? null : list.get(0);
    }

    public Contact getContact(ContactType type, long id, boolean load)
    {
        return findContact(type, id, load);
    }

    public Contact getContact(ContactType type, String number, boolean strict)
    {
        return findContact(type, number, strict);
    }

    public Contact loadContact(ContactType type, long id, boolean load)
    {
        return findContact(type, id, load);
    }

    public Contact findContactById(ContactType type, long id, boolean load)
    {
        return findContact(type, id, load);
    }

    public Contact loadContactWrapperById(ContactType type, long id, boolean load)
    {
        return findContact(type, id, load);
    }

    public String getLabelForType(int type)
    {
        PersonalContact.PhoneType[] types = PersonalContact.PhoneType.values();
        // type is used as a PhoneType ordinal. Any value outside 0 to length-1, such as -1, gives
        // OTHER.
        return type >= 0 && type < types.length ? types[type].toString() : PersonalContact.PhoneType.OTHER.toString();
    }

    public String getPhoneTypeLabel(int type)
    {
        return getLabelForType(type);
    }

    /** Comma-separated ids of all cached contacts, for an SQL IN list. */
    public String getFavoriteContactIds()
    {
        StringBuilder sb = new StringBuilder();
        // Ids are listed device first, then personal, then company. An id shared by contacts of
        // two types appears twice. With every cache empty the result is "".
        for (ContactType type : new ContactType[]{ContactType.DEVICE, ContactType.CLOUD_PERSONAL, ContactType.CLOUD_COMPANY})
        {
            for (Contact c : snapshot(type))
            {
                if (sb.length() > 0)
                {
                    sb.append(',');
                }
                sb.append(c.getId());
            }
        }
        return sb.toString();
    }

    /** The server id of a personal contact given by its server id or its local row id. */
    public long getPersonalIdOf(long id)
    {
        boolean cached;
        synchronized (personal)
        {
            cached = personal.get(id) != null;
        }
        // An id that is already a key in the personal cache is taken as a server id and returned
        // unchanged.
        if (cached || context == null)
        {
            return id;
        }
        long serverId = ContactStore.serverIdOfRow(context, id);
        // serverIdOfRow returns 0 when there is no row or an error occurs, and then the id is
        // returned as given. That lookup uses the mailbox from UserSettings, not this manager's
        // mailboxId.
        return serverId > 0 ? serverId : id;
    }

    public long resolveRecordId(long id)
    {
        return getPersonalIdOf(id);
    }

    // ---- changes

    public void removeContact(long id, ContactType type)
    {
        LongSparseArray<Contact> cache = cache(type);
        if (cache != null)
        {
            synchronized (cache)
            {
                // Only the cache changes: stored rows are left as they are and no broadcast is
                // sent.
                cache.remove(id);
            }
        }
    }

    public interface OnContactCreated
    {
        void onContactCreated(PersonalContact created);
    }

    /**
     * Stores a personal contact and puts it into the cache. One not yet on the server (imported
     * from the device) is created there first.
     */
    public void saveContact(Contact contact)
    {
        if (contact instanceof PersonalContact && !contact.isCloud())
        {
            // Nothing is cached yet. Once the server answers, the onSuccess callback calls
            // saveContact again with the record the server returned.
            createContact((PersonalContact) contact, null);
            return;
        }
        if (contact instanceof PersonalContact)
        {
            // The row is written as Synced, under ContactStore's current mailbox. Device and
            // company contacts are only cached, never stored.
            ContactStore.upsert(Collections.singletonList(contact), DatabaseTables.SyncState.Synced);
        }
        LongSparseArray<Contact> cache = cache(contact.getContactType());
        if (cache != null)
        {
            synchronized (cache)
            {
                cache.put(contact.getId(), contact);
            }
        }
        notifyChanged();
    }

    /** POSTs the contact; the server's record is stored and handed to the listener. */
    public void createContact(PersonalContact contact, final OnContactCreated listener)
    {
        // The body is the contact converted to a CloudPersonalContactInfo and written as JSON.
        String body = new Gson().toJson(ContactConverter.toInfo(contact, new ContactMapper()));
        RcRestRequest<CloudPersonalContactInfo> request = new DefaultRestRequestFactory().createCreateContactRequest(body);
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<CloudPersonalContactInfo>()
        {
            @Override
            public void onSuccess(RcRestRequest<CloudPersonalContactInfo> request, CloudPersonalContactInfo info)
            {
                // A null answer is ignored. On failure only an error code is logged and the
                // listener is never called.
                if (info != null)
                {
                    PersonalContact created = ContactConverter.convert(PersonalContact.ContactSource.SERVER, info, new ContactMapper());
                    saveContact(created);
                    if (listener != null)
                    {
                        listener.onContactCreated(created);
                    }
                }
            }

            @Override
            public void onFail(RcRestRequest request, int errorCode)
            {
                Logger3.error(TAG, "create contact failed " + errorCode);
            }

            @Override
            public void onComplete(RcRestRequest request)
            {
            }
        });
        request.executeRequest(context);
    }

    /** Tells open contact screens to reload. */
    private void notifyChanged()
    {
        if (context != null)
        {
            // setPackage limits the broadcast to receivers in this app.
            context.sendBroadcast(new Intent("com.ixlevan.android.intent.action.ui_contact_changed").setPackage(context.getPackageName()));
        }
    }

    public void applyFullSync(ContactType type, LongSparseArray<Contact> contacts, boolean notify)
    {
        // The whole cache is replaced by the given contacts.
        replace(cache(type), contacts);
        if (notify)
        {
            notifyChanged();
        }
    }

    public void applyIncrementalSync(ContactType type, List<Long> removed, List<Contact> updated, boolean notify)
    {
        LongSparseArray<Contact> cache = cache(type);
        synchronized (cache)
        {
            // Removals run before updates, so an id in both lists ends up in the cache with its
            // updated contact.
            for (Long id : removed)
            {
                cache.remove(id);
            }
            for (Contact c : updated)
            {
                cache.put(c.getId(), c);
            }
        }
        notifyChanged();
    }

    // ---- search and paging groups

    /**
     * pagingOnly: the company's paging groups; else all contacts. An empty filter gives all of
     * them, else those whose name, company, email or number holds it.
     */
    public List<Contact> search(boolean pagingOnly, String filter)
    {
        // The flag is cleared at the start, so a stopSearch made before this call has no effect. A
        // stop during the filter loop returns the matches found so far.
        searchStopped = false;
        List<Contact> all = new ArrayList<Contact>();
        if (pagingOnly)
        {
            for (Contact c : snapshot(ContactType.CLOUD_COMPANY))
            {
                // The company's extension type is compared ignoring case.
                if ("PagingOnly".equalsIgnoreCase(((CompanyContact) c).getExtensionType()))
                {
                    all.add(c);
                }
            }
        }
        else
        {
            // The results keep this order: company, then personal, then device contacts.
            all.addAll(snapshot(ContactType.CLOUD_COMPANY));
            all.addAll(snapshot(ContactType.CLOUD_PERSONAL));
            all.addAll(snapshot(ContactType.DEVICE));
        }
        if (TextUtils.isEmpty(filter))
        {
            return all;
        }
        List<Contact> result = new ArrayList<Contact>();
        // The filter is wrapped in a ContactField with type code 1 so that matchContact can
        // compare it against each contact.
        ContactField query = new ContactField(1, filter);
        for (Contact c : all)
        {
            if (searchStopped)
            {
                break;
            }
            if (c.matchContact(query, false, false, null, null, null))
            {
                result.add(c);
            }
        }
        return result;
    }

    public void stopSearch()
    {
        searchStopped = true;
    }

    public boolean isPagingEnabled()
    {
        // This runs a full paging search, so it also clears searchStopped.
        return !search(true, null).isEmpty();
    }

    public boolean isSyncEnabled()
    {
        return isPagingEnabled();
    }
}
