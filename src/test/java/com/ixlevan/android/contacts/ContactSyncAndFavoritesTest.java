/*
 * Robolectric tests of the contact cache and personal favorites, run against ContactManager as a
 * shared singleton. Sync results are passed straight to the full and incremental sync tasks, then
 * read back by number and by id. Favorites are synced against a local REST server, with many
 * overlapping runs, and then counted both here and in the account's server-side list. setUp runs
 * before each test: it initialises the manager and sets its mailbox, so the later lookups and
 * stores work on one mailbox.
 */
package com.ixlevan.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.LongSparseArray;

import com.ixlevan.android.contacts.adapter.FavoriteRow;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.contacts.device.PersonalContact;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.rcfragments.favorites.BaseContactsLoader;
import com.ixlevan.android.service.DefaultRestRequestFactory;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import localserver.LocalAccount;
import localserver.LocalRestServer;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncAndFavoritesTest {
    /**
     * Robolectric's application, passed as the context to the manager, the sync tasks and the
     * favorites calls.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // init has to come before any getInstance call in the tests.
        ContactManager.init(app);
        // as login does: the cache reads the mailbox that the stores write
        ContactManager.getInstance().setMailboxId(UserSettings.getInstance().getCurrentMailboxId());
    }

    private static CloudPersonalContactInfo info(long id, String first, String mobile) {
        CloudPersonalContactInfo info = new CloudPersonalContactInfo();
        info.id = id;
        info.availability = "Alive";
        info.firstName = first;
        info.mobilePhone = mobile;
        info.email = first.toLowerCase() + "@example.com";
        return info;
    }

    @Test
    public void syncsStorePersonalContactsAndApplyDeletes() {
        // Two contacts are handed to processResult directly, so no server is involved in this
        // test.
        List<CloudPersonalContactInfo> full = new ArrayList<CloudPersonalContactInfo>();
        full.add(info(42, "Carl", "+16505550111"));
        full.add(info(43, "Dora", "+16505550122"));
        new ContactFullSyncTask(new DefaultRestRequestFactory()).processResult(app, full);

        // get(0) takes the first match for Carl's mobile number; the test has stored only one
        // contact with that number.
        List<Contact> byNumber = ContactManager.getInstance().findContacts(Contact.ContactType.CLOUD_PERSONAL, "+16505550111", null, true);
        assertEquals("Carl", byNumber.get(0).getDisplayName());

        // the cache is emptied: the contact is read back from table personal_contacts
        ContactManager.getInstance().applyFullSync(Contact.ContactType.CLOUD_PERSONAL, new LongSparseArray<Contact>(), false);
        // The e-mail and the MOBILE phone type read back here show that fields set in info()
        // survive the store and reload.
        PersonalContact carl = (PersonalContact) ContactManager.getInstance().findContact(Contact.ContactType.CLOUD_PERSONAL, 42, true);
        assertEquals("carl@example.com", carl.getEmails().get(0).getValue());
        assertEquals(PersonalContact.PhoneType.MOBILE.ordinal(), carl.getPhones().get(0).getType().intValue());

        List<CloudPersonalContactInfo> changes = new ArrayList<CloudPersonalContactInfo>();
        // Dora is marked "Deleted" in the same batch that renames Carl to Carla, so one
        // incremental result both removes and updates.
        CloudPersonalContactInfo gone = info(43, "Dora", null);
        gone.availability = "Deleted";
        changes.add(gone);
        changes.add(info(42, "Carla", "+16505550111"));
        new ContactIncrementalSyncTask(new DefaultRestRequestFactory()).processResult(app, changes);

        // Id 43 must now be missing, and id 42 must show the new name.
        assertNull(ContactManager.getInstance().findContact(Contact.ContactType.CLOUD_PERSONAL, 43, true));
        assertEquals("Carla", ContactManager.getInstance().findContact(Contact.ContactType.CLOUD_PERSONAL, 42, true).getDisplayName());
    }

    /**
     * Polls the condition for at most 100 rounds, with LoginScreenTest.idle(100) between checks.
     * It then checks once more, so a condition that is still false fails with "timed out".
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            LoginScreenTest.idle(100);
        }
        assertTrue("timed out", done.call());
    }

    /**
     * Favorites syncs started together, each read from the server and stored on the REST pool,
     * leave each favorite once here, and the list sent next holds each once on the server.
     */
    @Test
    public void favoritesSyncsStartedTogetherLeaveEachFavoriteOnce() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        LocalAccount me = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
        LocalAccount ann = server.addAccount(new LocalAccount("+16505550111", "102", "secret"));
        LocalAccount bob = server.addAccount(new LocalAccount("+16505550122", "103", "secret"));
        LoginScreenTest.signedIn(server, me);
        // Reflection reads my account's private favorites list on the local server, so the test
        // can count what the server holds.
        Field held = LocalAccount.class.getDeclaredField("favorites");
        held.setAccessible(true);
        final List<JsonObject> onServer = (List<JsonObject>) held.get(me);
        // Waits until Bob's company contact is in the cache before any favorite is added.
        waitFor(() -> ContactManager.getInstance().findContact(Contact.ContactType.CLOUD_COMPANY, bob.extensionId, true) != null);
        PersonalFavorites.addFavorite(ann.extensionId, null, Contact.ContactType.CLOUD_COMPANY, app);
        PersonalFavorites.addFavorite(bob.extensionId, null, Contact.ContactType.CLOUD_COMPANY, app);
        // A first favorites sync is run, and the test waits until the server holds exactly the two
        // favorites.
        CloudContactSyncService.run(app, 103);
        waitFor(() -> onServer.size() == 2);

        // Six runs are started back to back without waiting, so they can overlap. idle(2000) then
        // gives them time to finish.
        for (int i = 0; i < 6; i++) {
            CloudContactSyncService.run(app, 103);
        }
        LoginScreenTest.idle(2000);
        List<Long> ids = new ArrayList<Long>();
        for (PersonalFavorites.Favorite f : PersonalFavorites.getFavorites(true, Contact.ContactType.CLOUD_COMPANY)) {
            ids.add(f.contactId);
        }
        // Only ann and bob must remain, in the order they were added, with no duplicates left by
        // the overlapping runs.
        assertEquals(Arrays.asList(ann.extensionId, bob.extensionId), ids);
        // After committing, one more run sends the list, and the server must still hold exactly
        // two entries.
        PersonalFavorites.commitChanges();
        CloudContactSyncService.run(app, 103);
        LoginScreenTest.idle(1000);
        assertEquals(2, onServer.size());
        server.stop();
    }

    @Test
    public void favoritesAreAddedListedInOrderAndRemoved() {
        // Eve (id 9, company) and Fay (id 50, personal) are loaded into the cache, so the
        // favorites can be resolved to contacts.
        LongSparseArray<Contact> company = new LongSparseArray<Contact>();
        CompanyContact eve = new CompanyContact(9);
        eve.setDetails("Eve Park", "Eve", "Park", "109", null, "User", "acc1", null, null);
        company.put(9, eve);
        ContactManager.getInstance().applyFullSync(Contact.ContactType.CLOUD_COMPANY, company, false);
        LongSparseArray<Contact> personal = new LongSparseArray<Contact>();
        PersonalContact fay = new PersonalContact(50);
        fay.setDisplayName("Fay");
        personal.put(50, fay);
        ContactManager.getInstance().applyFullSync(Contact.ContactType.CLOUD_PERSONAL, personal, false);

        // The first add returns true. Adding the same id and type again returns false and adds
        // nothing.
        assertTrue(PersonalFavorites.addFavorite(9, "acc1", Contact.ContactType.CLOUD_COMPANY, app));
        assertFalse(PersonalFavorites.addFavorite(9, "acc1", Contact.ContactType.CLOUD_COMPANY, app));
        assertTrue(PersonalFavorites.addFavorite(50, null, Contact.ContactType.CLOUD_PERSONAL, app));
        assertTrue(PersonalFavorites.isFavorite(9, Contact.ContactType.CLOUD_COMPANY, app));

        // The anonymous subclass only exposes loadFavorites through a load() method, with null for
        // the other two constructor arguments.
        List<FavoriteRow> rows = new BaseContactsLoader(app, null, null) {
            List<FavoriteRow> load() {
                return loadFavorites();
            }
        }.load();
        // Two rows come back: Eve's company contact first, then Fay's personal one, matching the
        // order in which they were added.
        assertEquals(2, rows.size());
        assertEquals("Eve Park", rows.get(0).contact.getDisplayName());
        assertEquals(Contact.ContactType.CLOUD_PERSONAL, rows.get(1).type);

        // Removing the company favorite leaves the personal favorite with a different id in place.
        assertTrue(PersonalFavorites.removeFavorite(9, Contact.ContactType.CLOUD_COMPANY));
        assertFalse(PersonalFavorites.isFavorite(9, Contact.ContactType.CLOUD_COMPANY, app));
        assertTrue(PersonalFavorites.isFavorite(50, Contact.ContactType.CLOUD_PERSONAL, app));
    }
}
