/*
 * Checks the fax storage code directly, without screens: FaxOutUtils and FaxOutDAO store and read
 * documents, drafts and the outbox through the two content providers that setUp registers before
 * each test. importDocument writes a small PDF into the app's files folder, stores it and reads
 * back the first listed entry. save wraps that document, one recipient and a cover note into a
 * FaxDraft, with its two flags set by the caller. The tests follow a document through rename and
 * delete, a temporary draft into a plain draft, and an outbox fax through failure to a single
 * notification.
 */
package com.ixlevan.android.faxout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RCMMessageProvider;
import com.ixlevan.android.provider.RCMProvider;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** The fax documents, drafts and outbox as the Fax and Documents tabs keep them. */
@RunWith(RobolectricTestRunner.class)
public class FaxOutStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both providers are registered fresh before each test, so that content-resolver calls to
        // their authorities reach them and each test starts with empty tables.
        Robolectric.setupContentProvider(RCMProvider.class, "com.ixlevan.android.provider.rcmprovider");
        Robolectric.setupContentProvider(RCMMessageProvider.class, "com.ixlevan.android.provider.rcmmessageprovider");
    }

    private FaxOutDocumentInfo importDocument(String name) throws IOException {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("%PDF-1.4 page".getBytes());
        }
        // saveDocumentToDb returns false when the document isn't stored; taking entry 0 of the
        // list works because each test stores only one document before reading it back.
        assertTrue(FaxOutUtils.saveDocumentToDb(context, file, 0));
        return FaxOutUtils.getDocumentList(context).get(0);
    }

    @Test
    public void anImportedDocumentIsListedRenamedAndDeleted() throws IOException {
        FaxOutDocumentInfo doc = importDocument("scan.pdf");
        assertEquals("scan.pdf", doc.fileName);

        // A name containing a colon is refused with the RENAME_FAILED_INVALID code, and the entry
        // keeps its old name; 0 is the code of a successful rename.
        assertEquals(FaxOutDAO.ResultCode.RENAME_FAILED_INVALID.getCode(), FaxOutUtils.renameDocument(context, "a:b", doc));
        assertEquals(0, FaxOutUtils.renameDocument(context, "contract", doc));
        FaxOutDocumentInfo renamed = FaxOutUtils.getDocumentList(context).get(0);
        // The extension is kept: the new name contract becomes contract.pdf.
        assertEquals("contract.pdf", renamed.fileName);
        // mimeType is used here as the path of the stored file, which must still exist after the
        // rename.
        assertTrue(new File(renamed.mimeType).exists());

        FaxOutDAO.deleteRcDocument(context, renamed.filePath, renamed.mimeType);
        // Once the last document is deleted, the list comes back as null rather than empty, and
        // the stored file is gone too.
        assertNull(FaxOutUtils.getDocumentList(context));
        assertFalse(new File(renamed.mimeType).exists());
    }

    /**
     * isDraft sets isValid and isTemp sets isSendInProgress; the result is the id that saveDraft
     * gives the saved fax.
     */
    private String save(FaxOutDocumentInfo doc, boolean isDraft, boolean isTemp) {
        FaxDraft fax = new FaxDraft();
        fax.contacts = new ArrayList<ExpandableEditTextContact>();
        fax.contacts.add(new ExpandableEditTextContact(context, "Ann", "+16505550111", true));
        fax.documents = new ArrayList<FaxOutDocumentInfo>();
        fax.documents.add(doc);
        fax.coverPageText = "Please sign";
        fax.resolution = 1;
        fax.isValid = isDraft;
        fax.isSendInProgress = isTemp;
        return FaxOutDAO.saveDraft(context, fax);
    }

    @Test
    public void aFaxLeftOnTheTabIsKeptAsADraftWithItsRecipientAndDocument() throws IOException {
        FaxOutDocumentInfo doc = importDocument("offer.pdf");
        // Saved with both flags true, the fax has an id but the outbox list stays null until
        // resetTempDraftToDraft runs.
        String id = save(doc, true, true);
        assertNotNull(id);
        assertNull(FaxOutUtils.getOutBoxList(context));

        FaxOutDAO.resetTempDraftToDraft(context);
        ArrayList<OutBoxItem> drafts = FaxOutUtils.getOutBoxList(context);
        assertEquals(id, drafts.get(0).outboxId);
        // The draft keeps its own document list, read back by the draft's id.
        assertEquals("offer.pdf", FaxOutUtils.getDocumentListFromDraft(context, id).get(0).fileName);
        Cursor cover = FaxOutDAO.getCoverPageCursor(context, id);
        // The cover note is stored in the SUBJECT column of the cover page row for the draft.
        assertEquals("Please sign", cover.getString(cover.getColumnIndex("SUBJECT")));
        cover.close();
    }

    @Test
    public void aFailedFaxIsNotifiedOnce() throws IOException {
        // Saved with both flags false, the fax counts as one outbox item.
        save(importDocument("invoice.pdf"), false, false);
        assertEquals(1, FaxOutUtils.getOutBoxItemCount(context));

        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        // Marking failures for the current mailbox, with 5 as the second argument, updates one
        // row: the single fax saved above.
        assertEquals(1, FaxOutDAO.markSendingFailed(context, mailboxId, 5));
        // Called twice, yet the notification manager holds one notification afterwards.
        FaxOutUtils.sendFaxFailedNotification();
        FaxOutUtils.sendFaxFailedNotification();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, Shadows.shadowOf(manager).size());
    }
}
