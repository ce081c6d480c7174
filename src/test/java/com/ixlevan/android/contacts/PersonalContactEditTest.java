/*
 * End-to-end test of a personal contact against a local REST server. It signs in through
 * RestSession, sets up ContactManager for the signed-in mailbox, and saves a locally created
 * contact, which then gets a server id. Next it drops the cached copy and runs a full sync to read
 * the contact back, and finally marks it deleted and runs syncs until it is gone here too. The
 * until helper lets posted work run between checks.
 */
package com.ixlevan.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.contacts.device.ContactStore;
import com.ixlevan.android.contacts.device.PersonalContact;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.DatabaseTables;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import localserver.LocalAccount;
import localserver.LocalRestServer;
import localserver.LocalServerSetting;

@RunWith(RobolectricTestRunner.class)
public class PersonalContactEditTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Checks for at most 200 rounds, each one idling the main looper and sleeping 50 ms. It
     * returns the last result instead of asserting, so callers wrap it in assertTrue.
     */
    private static boolean until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return done.call();
    }

    /**
     * Returns the first cached personal contact with that number, or null when none matches.
     */
    private static Contact byNumber(String number) {
        java.util.List<Contact> found = ContactManager.getInstance().findContacts(Contact.ContactType.CLOUD_PERSONAL, number, null, true);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void aNewContactIsCreatedOnTheServerAndADeleteReachesIt() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        LocalAccount me = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
        LocalServerSetting.pointAppAt(app, server.getUrl());
        final RestSession session = RestSession.createSession(Long.MIN_VALUE);
        assertTrue(session.authorize(me.phone, me.extension, me.password, false));
        // Waits until the session has left the AUTHORIZATION state before the contacts are set up.
        assertTrue(until(() -> session.getState() != RestSessionState.AUTHORIZATION));
        ContactManager.init(app);
        long mailbox = UserSettings.getInstance().getCurrentMailboxId();
        ContactManager.getInstance().setMailboxId(mailbox);

        // The contact starts with id 0. Once saved, the test expects the cached copy to carry a
        // positive id.
        PersonalContact gus = new PersonalContact(0);
        gus.setNames("Gus", null, "Hill", null, null, null);
        gus.setDisplayName("Gus Hill");
        gus.getPhones().add(new Contact.ContactField(PersonalContact.PhoneType.MOBILE.ordinal(), "+16505550177"));
        gus.setSource(PersonalContact.ContactSource.LOCAL);
        ContactManager.getInstance().saveContact(gus);
        assertTrue(until(() -> byNumber("+16505550177") != null));
        final long id = byNumber("+16505550177").getId();
        assertTrue(id > 0);

        // a full sync reads it back from the server
        UserSettings.getInstance().setCloudPersonalContactsSyncToken("");
        // With the cached copy removed, the number can be found again only if run 102 brings it
        // back from the server.
        ContactManager.getInstance().removeContact(id, Contact.ContactType.CLOUD_PERSONAL);
        CloudContactSyncService.run(app, 102);
        assertTrue(until(() -> byNumber("+16505550177") != null));
        assertEquals("Gus Hill", byNumber("+16505550177").getDisplayName());

        // marked deleted here: the server deletes it and the incremental sync drops it
        ContactStore.markSyncState(id, DatabaseTables.SyncState.Deleted);
        CloudContactSyncService.run(app, 101);
        // loadDeleted reaching zero shows that the pending delete was handled before the next run.
        assertTrue(until(() -> ContactStore.loadDeleted(app, mailbox).size() == 0));
        CloudContactSyncService.run(app, 102);
        assertTrue(until(() -> byNumber("+16505550177") == null));
        // The contact must be gone both by number and by id.
        assertNull(ContactManager.getInstance().findContact(Contact.ContactType.CLOUD_PERSONAL, id, true));
        server.stop();
    }
}
