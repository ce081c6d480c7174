/*
 * Tests how ContactManager reads and looks up contacts. Device contacts come from a stub contacts
 * provider, and only once READ_CONTACTS is granted. Company contacts are matched by extension, and
 * a paging-only entry turns on paging and is listed as a group. LocalContactLoader is checked so
 * that it drops a previous contact's phones. setUp initialises the manager and applies an empty
 * full sync to the device, personal and company types, so each test starts from empty caches.
 */
package com.ixlevan.android.contacts.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.LongSparseArray;

import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.MatchResult;
import com.ixlevan.android.contacts.LocalContactLoader;
import com.ixlevan.android.contacts.device.model.ContactListFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

    /** The device address book: data rows of one contact (name, number, e-mail, company and title), as the contacts provider returns them. */
    public static class DeviceContactsProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the caller's projection, and every row has nine values.
            // MatrixCursor.addRow rejects a row whose length differs from the projection, so the
            // query must ask for nine columns in this order. The stub ignores the URI, selection
            // and sort.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{5L, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Ann Lee", "Ann", "Lee", null, "Ann Lee", 0L, null});
            // The "2" in the phone row is the type the test later reads back from the matched
            // field.
            c.addRow(new Object[]{5L, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+16505550100", "2", null, null, "Ann Lee", 0L, null});
            c.addRow(new Object[]{5L, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ann@example.com", "1", null, null, "Ann Lee", 0L, null});
            c.addRow(new Object[]{5L, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Lee & Co", null, null, null, "Ann Lee", 0L, "Buyer"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * The write methods do nothing; the manager only queries this provider.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ContactManager.init(app);
        for (Contact.ContactType type : new Contact.ContactType[]{Contact.ContactType.DEVICE, Contact.ContactType.CLOUD_PERSONAL,
                Contact.ContactType.CLOUD_COMPANY}) {
            ContactManager.getInstance().applyFullSync(type, new LongSparseArray<Contact>(), false);
        }
    }

    @Test
    public void deviceContactsAreReadWithPermissionAndFoundByNumber() {
        ContactManager manager = ContactManager.getInstance();
        // This reload runs before the stub is registered and before the permission is granted, so
        // a search for Ann finds nothing.
        manager.reloadDevice();
        assertTrue(manager.search(false, "Ann").isEmpty()); // no READ_CONTACTS: nothing read

        // The stub is registered under ContactsContract.AUTHORITY, so device queries reach it.
        // Then the permission is granted and the contacts are reloaded.
        Robolectric.buildContentProvider(DeviceContactsProvider.class).create(ContactsContract.AUTHORITY);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        manager.reloadDevice();

        // findContacts fills this field with the entry that matched, so its type is the phone
        // row's type.
        Contact.ContactField field = new Contact.ContactField();
        List<Contact> found = manager.findContacts(Contact.ContactType.DEVICE, "+16505550100", field, true);
        assertEquals(1, found.size());
        DeviceContact ann = (DeviceContact) found.get(0);
        assertEquals("Ann Lee", ann.getDisplayName());
        // The personal id 5 comes from the first column of every stub row.
        assertEquals(5L, ann.getPersonalId());
        assertEquals(2, field.getType().intValue());
        assertEquals("ann@example.com", ann.getEmails().get(0).getValue());
        assertEquals("Lee & Co", ann.getCompany());
        assertEquals("Buyer", ann.getTitle());
    }

    @Test
    public void companyExtensionMatchesAndPagingGroupsAreListed() {
        LongSparseArray<Contact> company = new LongSparseArray<Contact>();
        CompanyContact bob = new CompanyContact(7);
        // Bob is a "User" with extension 101. Floor 2 is "PagingOnly" with extension 200, and that
        // entry later turns paging on.
        bob.setDetails("Bob Stone", "Bob", "Stone", "101", "bob@example.com", "User", "acc1", null, null);
        CompanyContact group = new CompanyContact(8);
        group.setDetails("Floor 2", null, null, "200", null, "PagingOnly", "acc1", null, null);
        company.put(7, bob);
        company.put(8, group);
        ContactManager.getInstance().applyFullSync(Contact.ContactType.CLOUD_COMPANY, company, true);

        Contact.ContactField field = new Contact.ContactField();
        List<Contact> byExtension = ContactManager.getInstance().findContacts(Contact.ContactType.CLOUD_COMPANY, "101", field, true);
        assertEquals(1, byExtension.size());
        // A match on an extension leaves the field type at -1 rather than a phone type.
        assertEquals(-1, field.getType().intValue());

        // The matcher binds "101" to Bob alone, returning record id 7.
        MatchResult match = ContactMatcher.matchContact(app, "101");
        assertEquals(MatchResult.MatchState.BIND, match.state);
        assertEquals("Bob Stone", match.contacts.get(0).fullName);
        assertEquals(7L, match.contacts.get(0).recordId);

        assertTrue(ContactManager.getInstance().isPagingEnabled());
        // search(true, null) returns only the paging-only entry.
        List<Contact> groups = ContactManager.getInstance().search(true, null);
        assertEquals(1, groups.size());
        assertEquals("Floor 2", groups.get(0).getDisplayName());

        // "o" matches both names. The result counts section headers as well as contacts, which
        // gives four items.
        ContactListFactory.ContactListResult list = ContactListFactory.fromAll(ContactManager.getInstance().search(false, "o"));
        assertEquals("B", list.sections[0]); // "Bob Stone" and "Floor 2" under B and F headers
        assertEquals(4, list.items.size());
    }

    @Test
    public void aPersonalContactNotFoundShowsNoneOfThePreviousOnesNumbers() {
        PersonalContact gus = new PersonalContact(31);
        gus.setDisplayName("Gus Hill");
        gus.getPhones().add(new Contact.ContactField(PersonalContact.PhoneType.MOBILE.ordinal(), "+16505550177"));
        LongSparseArray<Contact> personal = new LongSparseArray<Contact>();
        personal.put(31, gus);
        ContactManager.getInstance().applyFullSync(Contact.ContactType.CLOUD_PERSONAL, personal, false);

        // The first load for id 31 finds Gus's one phone. Loading id 32, which is not cached, must
        // leave the phone list empty rather than keep Gus's numbers.
        LocalContactLoader loader = new LocalContactLoader(app, Contact.ContactType.CLOUD_PERSONAL, 31, null, "Gus Hill");
        assertEquals(1, loader.details.phones.size());
        loader.load(Contact.ContactType.CLOUD_PERSONAL, 32, null, "Kim Park");
        assertTrue(loader.details.phones.isEmpty());
    }
}
