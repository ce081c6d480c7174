/*
 * Runs the Fax and Documents tabs of the main screen end to end under Robolectric, as a user taps
 * through them. Each test signs one account in against a local REST server that also holds a
 * second account; the faxes that reach the server are kept in that signed-in account's faxesSent
 * list. The answer helper starts the screen that a tap asked for a result, lets the test drive it
 * and hands its result back, so whole chains like composer, source, chooser run nested. settle and
 * the idle calls advance the main looper while background threads work. The cloud tests also start
 * a local cloud server and sign the app's static Dropbox client out afterwards.
 */
package com.ixlevan.android.faxout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ixlevan.android.faxout.FaxOutSelectSourceActivityTest.tap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.dropbox.core.android.AuthActivity;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.cloud.storage.ui.CloudStorageExplorerActivity;
import com.ixlevan.android.cloud.storage.ui.CloudStorageFileLoadingActivity;
import com.ixlevan.android.cloud.storage.ui.box.BoxCloudStorageLinkActivity;
import com.ixlevan.android.cloud.storage.ui.dropbox.DropboxCloudStorageLinkActivity;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.pdfviewer.PDFPreviewActivity;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.settings.SettingsCloudStorageUnlinkAccountActivity;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;
import com.lorsatec.android.cloud.storage.CloudAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalAccount;
import localserver.LocalCloudServer;
import localserver.LocalRestServer;

/** The Fax and Documents tabs of the main screen, driven as a user does, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class FaxTabJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started on a free port before each test and stopped after it, so no test sees another's
     * accounts or faxes.
     */
    private LocalRestServer server;
    /**
     * The signed-in account; its faxesSent list holds each fax the server received, as a JSON
     * object.
     */
    private LocalAccount me;
    /**
     * The signed-in main screen; two tests replace it with a new instance built from the same
     * intent.
     */
    private IxleVanMain main;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted before sign-in, for code that checks the storage
        // state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose any free port.
        server = LocalRestServer.start(0);
        // The second account, whose name the contact suggestions and the outbox show for its
        // number.
        LocalAccount ann = new LocalAccount("+16505550111", "102", "secret");
        ann.firstName = "Ann";
        ann.lastName = "Lee";
        server.addAccount(ann);
        // signedIn returns the main screen of the account it signs in; the same expression keeps
        // that account in me.
        main = LoginScreenTest.signedIn(server, me = server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private File document(String name) throws Exception {
        return document(name, "page");
    }

    private File document(String name, String page) throws Exception {
        // Files are written under the app's files folder; a second call with the same name
        // overwrites the file.
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The tests later compare the server's files list against these exact strings, such as
            // "%PDF-1.4 memo".
            out.write(("%PDF-1.4 " + page).getBytes());
        }
        return file;
    }

    /** Stores offer.pdf, then memo.pdf, in the app's documents: their list shows memo.pdf first. */
    private void offerThenMemoStored() throws Exception {
        // Stores the files through the same code that the app's documents list reads from.
        FaxOutUtils.saveDocumentToDb(app, document("offer.pdf"), 0);
        Thread.sleep(5); // memo.pdf is stored later
        FaxOutUtils.saveDocumentToDb(app, document("memo.pdf", "memo"), 0);
    }

    private View tab(IxleVanMain.MenuTab tab) throws Exception {
        // onTabClick takes the tab's position in the enum; after 500 ms of idling, the tab's
        // fragment is found by the tag that equals the tab's name.
        main.onTabClick(tab.ordinal());
        LoginScreenTest.idle(500);
        return main.getSupportFragmentManager().findFragmentByTag(tab.toString()).getView();
    }

    /** Starts the screen that the last tap asked a result of, lets the test drive it, and hands its result back. */
    private <T extends Activity> T answer(Activity caller, Class<T> screen, java.util.function.Consumer<T> use) {
        // The caller's next started-for-result intent must name the expected screen; the screen is
        // built from that same intent, so it sees the caller's extras.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // setup() takes the screen through create to resume, so its views exist when use drives
        // them.
        T opened = Robolectric.buildActivity(screen, started.intent).setup().get();
        use.accept(opened);
        // Passes the opened screen's result code and intent to the caller's onActivityResult; in
        // nested calls the innermost screen answers first.
        shadowOf(caller).receiveResult(started.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        return opened;
    }

    /** Adds a document to the fax: + , the app's documents, the first one. */
    private void addTheAppsFirstDocument(View fax) {
        // Results go to the main screen, which hosts the fax tab.
        addTheAppsFirstDocument(main, fax);
    }

    private void addTheAppsFirstDocument(Activity screen, View fax) {
        addTheAppsDocument(screen, fax, 1);
    }

    /** Adds a document to the fax: + , the app's documents, the one of this row (1: the first). */
    private void addTheAppsDocument(Activity screen, View fax, int row) {
        // The chain is: the fax's add button, the source screen, its app's documents row, then the
        // chooser's row click; each result travels back through answer.
        fax.findViewById(R.id.fax_out_add_files_button).performClick();
        answer(screen, FaxOutSelectSourceActivity.class, source -> {
            tap(source.findViewById(R.id.fax_out_select_source_ixlevan_docurment));
            // The row is a list position: 1 is the first document, so position 0 is never a
            // document.
            answer(source, FaxOutChooseFilesActivity.class,
                    chooser -> ((ListView) chooser.findViewById(R.id.fax_out_files_listview)).performItemClick(null, row, 0));
        });
    }

    /** The fax, with no document yet, says so beside its add button. */
    private void noDocumentsShown(View fax) {
        // shown asserts that the label is visible before its text is read.
        TextView none = (TextView) LoginScreenTest.shown(fax.findViewById(R.id.fax_out_add_document_text_view));
        assertEquals(app.getString(R.string.no_documents), none.getText().toString());
    }

    /** Adds memo.pdf, then offer.pdf, to the fax: the label that stands for no document goes with the first. */
    private void memoThenOfferAttached(Activity screen, View fax) {
        View none = fax.findViewById(R.id.fax_out_add_document_text_view);
        // The label is visible before the first add and gone after it; memo.pdf, the newer file,
        // is row 1 and offer.pdf row 2.
        assertEquals(View.VISIBLE, none.getVisibility());
        addTheAppsDocument(screen, fax, 1);
        assertEquals(View.GONE, none.getVisibility());
        addTheAppsDocument(screen, fax, 2);
    }

    /** Adds the cover page note, presses Send and waits until the fax has left the sending states. */
    private String coverNoteAndSend(View fax, String note, Runnable afterTap) throws Exception {
        // afterTap runs right after Send is tapped and before the wait; the network test drops the
        // connection there.
        coverPage(fax, note);
        afterTap.run();
        // awaitSent with null finds the fax's id as the outbox's only row.
        return awaitSent(null);
    }

    /** Picks the cover page Classic (English, US) in the picker, types the note, taps Done, then Send. */
    private void coverPage(View fax, String note) {
        fax.findViewById(R.id.cover_page_layout).performClick();
        answer(main, CoverPageActivity.class, cover -> {
            // Tapping the panel opens a list dialog of cover pages; row 2 is checked to be the one
            // whose name is then shown.
            LoginScreenTest.tap(cover.findViewById(R.id.cover_page_panel));
            ListView pages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            tapRow(pages, 2);
            assertEquals("Classic (English, US)", ((TextView) cover.findViewById(R.id.txt_cover_page_name)).getText().toString());
            ((EditText) cover.findViewById(R.id.edittext_note)).setText(note);
            // Done ends the cover page screen; answer hands its result back to the main screen.
            LoginScreenTest.tap(cover.findViewById(R.id.header).findViewById(R.id.btnTopRight)); // Done
        });
        // Send is the right-hand button of the fax tab's top bar; its label is checked before the
        // tap.
        TextView send = (TextView) fax.findViewById(R.id.fax_out_top).findViewById(R.id.btnTopRight);
        assertEquals(app.getString(R.string.dialog_btn_send), send.getText().toString());
        tap(send);
    }

    /** Taps a row of the list; the list clicks it once the row has shown its pressed state. */
    private static void tapRow(ListView list, int row) {
        // Only rows on screen are children of a ListView, so the child index is the row minus the
        // first visible position; the row must be visible.
        LoginScreenTest.tap(list.getChildAt(row - list.getFirstVisiblePosition()));
        // 300 ms of main-looper time covers the delay before the list runs the click.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    /** The fax that reached the server: its cover page id, its note and its documents. */
    private String sent(int fax) {
        // Joins the cover id, the note and the JSON files array with spaces, as in "2 Please sign
        // [...]"; a typed note such as "please sign" arrives with a capital first letter.
        com.google.gson.JsonObject sent = me.faxesSent.get(fax);
        return sent.get("coverIndex").getAsString() + " " + sent.get("coverPageText").getAsString() + " " + sent.get("files");
    }

    /** Waits while the fax (the only one when id is null) is sending; returns its id. */
    private String awaitSent(String id) throws Exception {
        // At most 40 polls of 250 ms (10 s); the loop ends early once the status is 4 or above,
        // and a null id stays null if no single outbox row appears.
        for (int i = 0; i < 40 && (id == null || FaxOutDAO.getSendStatus(app, id) < 4); i++) {
            LoginScreenTest.idle(250);
            // While the id is unknown, each poll looks the outbox up again, since the row appears
            // only after Send.
            id = id == null ? onlyOutboxRow() : id;
        }
        return id;
    }

    /** The id of the one fax the outbox table holds (null when none). */
    private String onlyOutboxRow() {
        // Queries the outbox of the current mailbox; the cursor is closed by the try block.
        try (Cursor rows = app.getContentResolver().query(UriHelper.buildProviderUriForMailbox("outbox",
                UserSettings.getInstance().getCurrentMailboxId()), new String[]{"OUTBOX_ID"}, null, null, null)) {
            // Returns null for an empty outbox and also when it holds two or more rows.
            return rows.getCount() == 1 && rows.moveToFirst() ? rows.getString(0) : null;
        }
    }

    /**
     * Extra key under which the link screens return a cloud account id and the unlink screen reads
     * it.
     */
    private static final String ACCOUNT = "com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG";

    /** Runs the main looper until done holds (at most 10 s), while background threads work. */
    private static void settle(java.util.function.BooleanSupplier done) {
        // Up to 300 rounds: each advances the main looper 100 ms and then sleeps 100 ms of real
        // time, so HTTP calls on other threads can finish between rounds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait by failing the test.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void aFaxComposedOnTheFaxTabIsSentAndItsOutboxRowMovesToSent() throws Exception {
        // The documents list then shows memo.pdf first and offer.pdf second.
        offerThenMemoStored();
        View fax = tab(IxleVanMain.MenuTab.Fax);
        assertEquals(app.getString(R.string.main_tab_fax), ((TextView) fax.findViewById(R.id.title)).getText().toString());
        noDocumentsShown(fax);
        ExpandableEditText to = (ExpandableEditText) fax.findViewById(R.id.edit_contact_area);
        // A partial number fills the suggestions; the wait is for exactly one row, the second
        // account's.
        to.getInputView().setText("555-0111");
        ListView suggestions = (ListView) fax.findViewById(R.id.fax_out_contact_listview);
        settle(() -> suggestions.isShown() && suggestions.getChildCount() == 1);
        assertEquals("Ann Lee", ((TextView) suggestions.getChildAt(0).findViewById(R.id.contac_namet)).getText().toString());
        assertEquals(app.getString(R.string.direct_number), ((TextView) suggestions.getChildAt(0).findViewById(R.id.phone_type)).getText().toString());
        // The full number replaces the partial one as the fax's recipient.
        to.getInputView().setText("6505550111");

        memoThenOfferAttached(main, fax);
        // The same document may be added twice: the fax then lists three documents.
        addTheAppsFirstDocument(fax); // memo.pdf again
        assertEquals(3, ((ListView) fax.findViewById(R.id.fax_out_documents_listview)).getAdapter().getCount());
        // The typed number is matched to the second account, so the recipient carries its name.
        assertEquals("Ann Lee", to.getContacts().get(0).name);
        // Nothing is changed after the Send tap: the fax should go out.
        String id = coverNoteAndSend(fax, "please sign", () -> { });
        // a sent fax leaves the outbox list (it comes back as a sent message of the Messages tab)
        assertEquals(7, FaxOutDAO.getSendStatus(app, id));
        assertNull(FaxOutDAO.getOutboxCursor(app));
        // After sending, the main screen switches to the Messages tab.
        assertEquals(IxleVanMain.MenuTab.Messages, main.getCurrentTab());
        // The sent fax's draft record keeps its documents in the order added, memo.pdf first.
        assertEquals("memo.pdf", FaxOutUtils.getDocumentListFromDraft(app, id).get(0).fileName);
        // the documents go out in the order the fax lists them, memo.pdf twice
        assertEquals("2 Please sign [\"%PDF-1.4 memo\",\"%PDF-1.4 page\",\"%PDF-1.4 memo\"]", sent(0));
    }

    @Test
    public void aReceivedFaxForwardedTwiceReachesTheFaxTabAndGoesOutEachTime() throws Exception {
        // Both storage permissions are granted so the received fax's PDF can be loaded and
        // forwarded.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The server delivers a fax into the account's Messages, with a PDF as its document, and
        // returns its id.
        long received = server.receiveMessage(me, "Fax", "+16505550133", null, "application/pdf", "%PDF-1.4 forwarded".getBytes()).get("id").getAsLong();
        // forwarding needs the fax's document: the fax is opened from the Messages tab and loaded
        ListView list = messagesList();
        // Waits for the message's row while its document isn't loaded yet (status 0); the row
        // opens the details screen with a plain start.
        tapRow(list, row(list, received, 0));
        com.ixlevan.android.messages.MessageDetailActivity details = Robolectric.buildActivity(
                com.ixlevan.android.messages.MessageDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Load fetches the fax's document; the View button shows once it is there.
        LoginScreenTest.tap(details.findViewById(R.id.btnLoad));
        settle(() -> details.findViewById(R.id.btnView).isShown());
        // Stores a document in the app's documents so the cancelled round can add one.
        FaxOutUtils.saveDocumentToDb(app, document("memo.pdf", "memo"), 0);
        for (int i = -1; i < 3; i++) { // the first is cancelled, the last left by the device's Back
            list = messagesList();
            // A long click on the message's row, now at status 2 with its document loaded, opens a
            // menu dialog.
            list.getChildAt(row(list, received, 2) - list.getFirstVisiblePosition()).performLongClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Finds the forward-as-fax item by its label rather than by position.
            for (int item = 0; item < menu.getCount(); item++) {
                if (app.getString(R.string.messageview_menu_forward_as_fax).equals(menu.getItemAtPosition(item).toString())) {
                    tapRow(menu, item);
                }
            }
            // Each forward switches the main screen to the Fax tab holding only the received
            // document, including the round after the cancelled one, which had three.
            assertEquals(IxleVanMain.MenuTab.Fax, main.getCurrentTab());
            View fax = main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.Fax.toString()).getView();
            assertEquals(1, ((ListView) fax.findViewById(R.id.fax_out_documents_listview)).getAdapter().getCount());
            ExpandableEditText to = (ExpandableEditText) fax.findViewById(R.id.edit_contact_area);
            if (i < 0) { // a recipient, a document and a photo added, then Cancel: the next forward starts afresh
                to.getInputView().setText("6505550122");
                // The Done key turns the typed number into a recipient; settle waits for it.
                to.getInputView().onEditorAction(EditorInfo.IME_ACTION_DONE);
                settle(() -> to.getContacts().size() == 1);
                addTheAppsFirstDocument(fax);
                LoginScreenTest.tap(fax.findViewById(R.id.fax_out_add_files_button));
                // The source screen is built from the intent the add button started for a result.
                FaxOutSelectSourceActivity source = Robolectric.buildActivity(FaxOutSelectSourceActivity.class,
                        shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
                tap(source.findViewById(R.id.fax_out_select_source_photos));
                shadowOf(source).receiveResult(shadowOf(source).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(document("photo.jpg"))));
                main.onNewIntent(shadowOf(source).getNextStartedActivity());
                // The received fax, the app's document and the photo: three documents.
                assertEquals(3, ((ListView) fax.findViewById(R.id.fax_out_documents_listview)).getAdapter().getCount());
                // The left button of the top bar cancels the fax being written.
                LoginScreenTest.tap(fax.findViewById(R.id.fax_out_top).findViewById(R.id.btnTopLeft));
                continue;
            }
            if (i == 2) {
                EditText field = ((ExpandableEditText) fax.findViewById(R.id.edit_contact_area)).getInputView();
                LoginScreenTest.tap(field);
                shadowOf(main).setCurrentFocus(field); // the shadow doesn't follow the views' focus
                field.setText("555-0111");
                View suggestions = fax.findViewById(R.id.fax_out_contact_listview);
                settle(suggestions::isShown);
                // The first Back closes the open suggestions.
                LoginScreenTest.back(main); // the suggestions are closed first
                assertFalse(suggestions.isShown());
                // The second Back only hides the keyboard: the Fax tab stays.
                LoginScreenTest.back(main);
                assertEquals(IxleVanMain.MenuTab.Fax, main.getCurrentTab()); // then the keyboard is hidden
                // The edit button puts the fax's documents into edit mode, with delete controls
                // shown.
                LoginScreenTest.tap(fax.findViewById(R.id.fax_out_edit_files_button));
                View editing = LoginScreenTest.shown(fax.findViewById(R.id.delete_controls_layout));
                LoginScreenTest.back(main); // the documents' edit mode is left
                assertFalse(editing.isShown());
                assertEquals(IxleVanMain.MenuTab.Fax, main.getCurrentTab());
                assertFalse(main.isFinishing());
                // With nothing left to close, Back leaves the Fax tab for Messages, and the main
                // screen keeps running.
                LoginScreenTest.back(main);
                assertEquals(IxleVanMain.MenuTab.Messages, main.getCurrentTab());
                assertFalse(main.isFinishing());
                break;
            }
            ((ExpandableEditText) fax.findViewById(R.id.edit_contact_area)).getInputView().setText("6505550111");
            // The note "forwarded 0" reaches the server as "Forwarded 0".
            coverPage(fax, "forwarded " + i);
            // A final copy of the round's count for the lambda: after round i, i + 1 faxes have
            // reached the server.
            int sent = i + 1;
            settle(() -> me.faxesSent.size() == sent && main.getCurrentTab() == IxleVanMain.MenuTab.Messages);
            // Each forwarded fax carries only the received PDF, and the typed ten digits reach the
            // server with +1 in front.
            assertEquals("2 Forwarded " + i + " [\"%PDF-1.4 forwarded\"] [{\"phoneNumber\":\"+16505550111\"}]", sent(i) + " " + me.faxesSent.get(i).get("to"));
        }
    }

    /** The Messages tab's add button, Fax: Send without a recipient says so; to a contact and a typed number the fax goes out. */
    @Test
    public void aNewFaxFromTheMessagesTabGoesToAContactAndATypedNumber() throws Exception {
        offerThenMemoStored();
        // The Messages tab's add button opens a popup list whose row 1 starts a new fax.
        LoginScreenTest.tap(tab(IxleVanMain.MenuTab.Messages).findViewById(R.id.btnTopRightSecondImage));
        tapRow((ListView) shadowOf(app).getLatestPopupWindow().getContentView(), 1); // Fax
        // faxScreen builds the fax screen from the started intent and checks its title and Send.
        FaxOutMainActivity fax = faxScreen();
        // The screen's content view stands in for the tab's view, so the same view helpers work on
        // it.
        noDocumentsShown(fax.findViewById(android.R.id.content));
        // Send with no recipient only shows an alert, titled so; nothing is sent.
        LoginScreenTest.tap(fax.findViewById(R.id.btnTopRight));
        assertEquals(app.getString(R.string.faxout_no_recipient), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ExpandableEditText to = (ExpandableEditText) fax.findViewById(R.id.edit_contact_area);
        to.getInputView().setText("555-0111");
        ListView suggestions = (ListView) fax.findViewById(R.id.fax_out_contact_listview);
        settle(() -> suggestions.isShown() && suggestions.getChildCount() == 1);
        // Picking the suggestion adds the second account as a recipient; the typed number and Done
        // add a second recipient, so two are awaited.
        tapRow(suggestions, 0); // Ann Lee
        to.getInputView().setText("6505550122");
        to.getInputView().onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(() -> to.getContacts().size() == 2);
        // Results of the chooser chain go to the fax screen here, not to the main screen.
        memoThenOfferAttached(fax, fax.findViewById(android.R.id.content));
        LoginScreenTest.tap(fax.findViewById(R.id.btnTopRight));
        // Waits until the server has the fax and the outbox is empty.
        settle(() -> me.faxesSent.size() == 1 && outboxClear());
        // Recipients go out in the order added; the documents are memo.pdf, then offer.pdf.
        assertEquals("[{\"phoneNumber\":\"+16505550111\"},{\"phoneNumber\":\"+16505550122\"}] [\"%PDF-1.4 memo\",\"%PDF-1.4 page\"]",
                me.faxesSent.get(0).get("to") + " " + me.faxesSent.get(0).get("files"));
    }

    /** New fax, a recipient, then a photo and a Dropbox file: each joins the fax being written, which goes out with all three. */
    @Test
    public void aPhotoAndADropboxFileJoinTheNewFaxBeingWritten() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File photo = document("photo.jpg");
        // The new fax is opened from the Messages tab's add button, as in the previous test.
        LoginScreenTest.tap(tab(IxleVanMain.MenuTab.Messages).findViewById(R.id.btnTopRightSecondImage));
        tapRow((ListView) shadowOf(app).getLatestPopupWindow().getContentView(), 1); // Fax
        FaxOutMainActivity fax = faxScreen();
        ExpandableEditText to = (ExpandableEditText) fax.findViewById(R.id.edit_contact_area);
        to.getInputView().setText("6505550111");
        to.getInputView().onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(() -> to.getContacts().size() == 1);

        // cloudSource taps any source row; here it is the gallery.
        FaxOutSelectSourceActivity source = cloudSource(fax, fax.findViewById(android.R.id.content), R.id.fax_out_select_source_photos);
        ShadowActivity.IntentForResult gallery = shadowOf(source).getNextStartedActivityForResult();
        shadowOf(source).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The source screen starts the fax screen; backToTheFax delivers that intent to the open
        // one.
        backToTheFax(fax, shadowOf(source).getNextStartedActivity());
        // The local cloud server shares lease.pdf and accepts the given token; pointDropboxAt
        // makes it the server that the Dropbox steps below talk to.
        LocalCloudServer cloud = LocalCloudServer.start(sharedFolder(), "cloud-token");
        cloud.pointDropboxAt();
        try {
            FaxOutSelectSourceActivity dropbox = cloudSource(fax, fax.findViewById(android.R.id.content), R.id.fax_out_select_source_dropbox);
            // Links a Dropbox account from the source screen, with the token the cloud server
            // accepts.
            linkDropbox(dropbox, "cloud-token");
            answer(dropbox, CloudStorageExplorerActivity.class, explorer -> {
                // Tapping lease.pdf starts a loading screen, which is run until it finishes and
                // its result passed back.
                leaseListed(explorer).performClick();
                answer(explorer, CloudStorageFileLoadingActivity.class, loading -> settle(loading::isFinishing));
            });
            backToTheFax(fax, shadowOf(dropbox).getNextStartedActivity());
        } finally {
            cloud.stop();
            // The app's Dropbox client is static, so it is signed out even when the test fails.
            com.ixlevan.android.cloud.storage.ui.dropbox.DropboxClientFactory.signOut(false);
        }
        // The photo and lease.pdf make two documents.
        assertEquals(2, ((ListView) fax.findViewById(R.id.fax_out_documents_listview)).getAdapter().getCount());
        LoginScreenTest.tap(fax.findViewById(R.id.btnTopRight));
        settle(() -> me.faxesSent.size() == 1 && outboxClear());
        // The photo's file holds the same PDF bytes that document writes for any name.
        assertEquals("[{\"phoneNumber\":\"+16505550111\"}] [\"%PDF-1.4 page\",\"%PDF-1.4 lease\"]",
                me.faxesSent.get(0).get("to") + " " + me.faxesSent.get(0).get("files"));
    }

    /** The screen that a source screen started on its way back: the composer, launched singleTask, so the open one gets it. */
    private static void backToTheFax(FaxOutMainActivity fax, Intent started) throws Exception {
        // The started intent must name the fax screen.
        assertEquals(FaxOutMainActivity.class.getName(), started.getComponent().getClassName());
        // The manifest's launch mode is read through the package manager: singleTask means the
        // platform hands the intent to the open instance.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, fax.getPackageManager().getActivityInfo(started.getComponent(), 0).launchMode);
        // Robolectric doesn't route the intent itself, so onNewIntent is called on the open
        // screen.
        fax.onNewIntent(started);
    }

    /** A fax's details, menu, Forward as fax: the fax screen holds that fax only, also on a second forward, and sends it. */
    @Test
    public void faxesForwardedFromTheirDetailsEachHoldOnlyTheirOwnDocument() throws Exception {
        // FileProvider and FileUtils keep the folders of the process's first test; each test's app has new ones.
        org.robolectric.util.ReflectionHelpers.<Map<?, ?>>getStaticField(android.support.v4.content.FileProvider.class, "sCache").clear();
        // Clearing this cached folder makes FileUtils work it out again from this test's
        // application.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.ixlevan.android.utils.FileUtils.class, "cachedFilesDir", null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two faxes whose numbers and contents differ only in their last digit, 0 or 1.
        long[] received = new long[2];
        for (int i = 0; i < 2; i++) {
            received[i] = server.receiveMessage(me, "Fax", "+1650555013" + i, null, "application/pdf", ("%PDF-1.4 fax " + i).getBytes()).get("id").getAsLong();
        }
        for (int i = 0; i < 2; i++) {
            ListView list = messagesList();
            tapRow(list, row(list, received[i], 0));
            com.ixlevan.android.messages.MessageDetailActivity details = Robolectric.buildActivity(
                    com.ixlevan.android.messages.MessageDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            LoginScreenTest.tap(details.findViewById(R.id.btnLoad));
            settle(() -> details.findViewById(R.id.btnView).isShown());
            // The details screen's more button opens a popup menu; its items are compared with the
            // label directly.
            LoginScreenTest.tap(details.findViewById(R.id.top_menu_more_item));
            ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
            for (int item = 0; item < menu.getCount(); item++) {
                if (app.getString(R.string.messageview_menu_forward_as_fax).equals(menu.getItemAtPosition(item))) {
                    tapRow(menu, item);
                }
            }
            // Forwarding from the details screen opens a fax screen of its own rather than the
            // main screen's Fax tab.
            FaxOutMainActivity fax = faxScreen();
            // The fax holds only this message's document, also on the second forward.
            assertEquals(1, ((ListView) fax.findViewById(R.id.fax_out_documents_listview)).getAdapter().getCount());
            ExpandableEditText to = (ExpandableEditText) fax.findViewById(R.id.edit_contact_area);
            to.getInputView().setText("6505550111");
            to.getInputView().onEditorAction(EditorInfo.IME_ACTION_DONE);
            settle(() -> to.getContacts().size() == 1);
            LoginScreenTest.tap(fax.findViewById(R.id.btnTopRight));
            int sent = i + 1;
            // After round i, i + 1 faxes must have reached the server, and the outbox must be
            // empty.
            settle(() -> me.faxesSent.size() == sent && outboxClear());
            assertEquals("[\"%PDF-1.4 fax " + i + "\"]", me.faxesSent.get(i).get("files").toString());
        }
    }

    /** Whether no fax waits in the outbox: the app has had the server's answer to each it sent. */
    private boolean outboxClear() {
        // A null cursor means the outbox holds no fax; a non-null one is closed before returning
        // false.
        Cursor outbox = FaxOutDAO.getOutboxCursor(app);
        if (outbox != null) {
            outbox.close();
        }
        return outbox == null;
    }

    /** The fax screen that the last tap opened: it shows its title and its Send. */
    private FaxOutMainActivity faxScreen() {
        // The last plain start, not a start for result, must be the fax screen.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(FaxOutMainActivity.class.getName(), open.getComponent().getClassName());
        FaxOutMainActivity fax = Robolectric.buildActivity(FaxOutMainActivity.class, open).setup().get();
        // shown asserts the title and Send are visible before their texts are read.
        assertEquals(app.getString(R.string.main_tab_fax), ((TextView) LoginScreenTest.shown(fax.findViewById(R.id.title))).getText().toString());
        assertEquals(app.getString(R.string.dialog_btn_send), ((TextView) LoginScreenTest.shown(fax.findViewById(R.id.btnTopRight))).getText().toString());
        return fax;
    }

    /** The Messages tab's list, shown again (which syncs it). */
    private ListView messagesList() throws Exception {
        // Switching to the call log and back shows the Messages tab again.
        main.onTabClick(IxleVanMain.MenuTab.Calllog.ordinal());
        // Waits 100 ms before the second tab tap.
        LoginScreenTest.idle(100); // a user's second tap comes after the first is done
        android.view.ViewGroup messages = (android.view.ViewGroup) tab(IxleVanMain.MenuTab.Messages);
        // The Messages view's last child is the pull-to-refresh wrapper that holds the list.
        return ((com.ixlevan.android.utils.ui.widget.PullToRefresh) messages.getChildAt(messages.getChildCount() - 1)).getListView();
    }

    /** Waits until the list shows the message with this id and sync status (2: its document is loaded); returns its row. */
    private int row(ListView list, long id, int syncStatus) throws Exception {
        java.util.function.IntSupplier find = () -> {
            // Searches positions from the second-to-last down to 1, so the first and last
            // positions are never matched; 0 means not found.
            for (int at = list.getCount() - 2; at > 0; at--) {
                com.ixlevan.android.messages.MessageRecord m = com.ixlevan.android.messages.MessagesQuery.parseMessage(app, (Cursor) list.getItemAtPosition(at));
                if (m.msgId == id && m.syncStatus == syncStatus) {
                    return at;
                }
            }
            return 0;
        };
        // Waits until the message shows with that status.
        settle(() -> find.getAsInt() > 0);
        LoginScreenTest.idle(300); // the list lays out its rows
        // Searches again after layout, since the position is read once more there.
        return find.getAsInt();
    }

    @Test
    public void aFileHandedToTheAppIsImportedToDocumentsPreviewedRenamedAndDeleted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File handed = document("scan.pdf");
        // Hands the file to the main screen as the import action does.
        main.onNewIntent(new Intent(IxleVanMain.ACTION_IMPORTING_FILE_TO_APP, Uri.fromFile(handed)));
        ArrayList<FaxOutDocumentInfo> docs = null;
        // Polls at most 20 times, 250 ms each, until the imported document is listed.
        for (int i = 0; i < 20 && docs == null; i++) {
            LoginScreenTest.idle(250);
            docs = FaxOutUtils.getDocumentList(app);
        }
        assertEquals(IxleVanMain.MenuTab.RCDocuments, main.getCurrentTab());
        assertEquals("scan.pdf", docs.get(0).fileName);

        // Position 1 of the documents list is the first document; tapping it starts the preview
        // for a result.
        View documents = tab(IxleVanMain.MenuTab.RCDocuments);
        ((ListView) documents.findViewById(R.id.fax_out_files_listview)).performItemClick(null, 1, 0);
        Intent preview = shadowOf(main).getNextStartedActivityForResult().intent;
        // The preview gets the stored file's path, which the document entry keeps in mimeType.
        assertEquals(docs.get(0).mimeType, preview.getStringExtra("filePath"));
        Robolectric.buildActivity(PDFPreviewActivity.class, preview).setup();
        // the renderer's licence is not activated here: the preview offers its "cannot open" alert
        assertEquals(app.getString(R.string.fax_preview_error_alert_message),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // The header's first image button shows the documents' edit list.
        documents.findViewById(R.id.header).findViewById(R.id.btnTopRightFirstImage).performClick();
        ListView edit = (ListView) documents.findViewById(R.id.fax_out_files_edit_listview);
        // Builds row 0 through the adapter; its edit icon opens the rename dialog.
        View row = edit.getAdapter().getView(0, null, edit);
        row.findViewById(R.id.rc_document_edit_icon).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.rc_document_edit)).setText("contract");
        // contract is saved as contract.pdf, keeping the extension.
        rename.findViewById(R.id.okBtn).performClick();
        assertEquals("contract.pdf", FaxOutUtils.getDocumentList(app).get(0).fileName);

        // Selects row 0; delete then asks for confirmation, which the positive button gives.
        edit.performItemClick(row, 0, 0);
        documents.findViewById(R.id.messages_delete_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits at most 20 × 250 ms (5 s) until no document is left.
        for (int i = 0; i < 20 && FaxOutUtils.getDocumentList(app) != null; i++) {
            LoginScreenTest.idle(250);
        }
        assertNull(FaxOutUtils.getDocumentList(app));

        // memo.pdf, the first of two, swiped left and then touched is the one deleted; offer.pdf stays
        offerThenMemoStored();
        ListView files = (ListView) tab(IxleVanMain.MenuTab.RCDocuments).findViewById(R.id.fax_out_files_listview);
        // Waits for two documents beyond the header rows.
        settle(() -> files.getCount() == files.getHeaderViewsCount() + 2);
        // The first row after the headers, as a child of the list, is memo.pdf, the newest.
        View memo = files.getChildAt(files.getHeaderViewsCount() - files.getFirstVisiblePosition());
        LoginScreenTest.swipeLeft(memo);
        LoginScreenTest.tap(memo);
        // After the swipe and tap the list holds one document fewer.
        settle(() -> files.getCount() == files.getHeaderViewsCount() + 1);
        assertEquals(1, FaxOutUtils.getDocumentList(app).size());
        assertEquals("offer.pdf", FaxOutUtils.getDocumentList(app).get(0).fileName);
    }

    @Test
    public void aTextDocumentIsOfferedToTheInstalledViewerAndOpensInIt() throws Exception {
        // FileProvider caches its roots per authority for the process; each test's app has new folders.
        org.robolectric.util.ReflectionHelpers.<Map<?, ?>>getStaticField(android.support.v4.content.FileProvider.class, "sCache").clear();
        // A text file, which the app opens in another app rather than in its own preview.
        FaxOutUtils.saveDocumentToDb(app, document("notes.txt"), 0);
        android.content.ComponentName viewer = new android.content.ComponentName("org.viewer", "org.viewer.TextViewer");
        // Registers a viewer activity with a VIEW filter for text/plain, so the shadow package
        // manager resolves that intent to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        android.content.IntentFilter views = new android.content.IntentFilter(Intent.ACTION_VIEW);
        views.addCategory(Intent.CATEGORY_DEFAULT);
        views.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, views);

        View documents = tab(IxleVanMain.MenuTab.RCDocuments);
        ((ListView) documents.findViewById(R.id.fax_out_files_listview)).performItemClick(null, 1, 0);
        // The app lists the installed viewers in a dialog; its first row is picked.
        ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(viewer, opened.getComponent());
        // The viewer is started with a uri to the stored notes.txt.
        assertTrue(opened.getData().getPath().endsWith("/notes.txt"));
    }

    @Test
    public void theDocumentsBrowserOpensFromTheSourceListWithTheDocuments() throws Exception {
        FaxOutUtils.saveDocumentToDb(app, document("memo.pdf"), 0);
        // Opened without the fax-out extra, the documents row starts the documents browser with a
        // plain start rather than the chooser for a result.
        FaxOutSelectSourceActivity source = Robolectric.buildActivity(FaxOutSelectSourceActivity.class,
                new Intent(app, FaxOutSelectSourceActivity.class)).setup().get();
        tap(source.findViewById(R.id.fax_out_select_source_ixlevan_docurment));
        FaxOutRCDocumentsFromMenuActivity browser = Robolectric.buildActivity(FaxOutRCDocumentsFromMenuActivity.class,
                shadowOf(source).getNextStartedActivity()).setup().get();
        ListView documents = (ListView) browser.findViewById(R.id.fax_out_files_listview);
        assertEquals(View.VISIBLE, documents.getVisibility());
        // The list's first item after its headers is the stored memo.pdf.
        assertEquals("memo.pdf", FaxOutUtils.toDocumentItem((Cursor) documents.getItemAtPosition(documents.getHeaderViewsCount())).fileName);
        // the filter bar's buttons are labelled; Drafts shows the drafts list
        int[] filters = {R.id.btn_left, R.id.btn_middle, R.id.btn_right};
        int[] labels = {R.string.fax_out_documents, R.string.fax_out_drafts, R.string.outbox};
        for (int i = 0; i < 3; i++) {
            TextView label = (TextView) browser.findViewById(filters[i]).findViewById(R.id.text_tab_name);
            // Each label must be visible and have a width, not only be present.
            assertTrue(label.isShown() && label.getWidth() > 0);
            assertEquals(app.getString(labels[i]), label.getText().toString());
        }
        // The middle filter's button switches the browser to its drafts list.
        tap(browser.findViewById(R.id.btn_middle).findViewById(R.id.mbc_button));
        assertEquals(View.VISIBLE, browser.findViewById(R.id.fax_out_drafts_listview).getVisibility());
    }

    @Test
    public void aFaxWhoseNetworkDropsFailsWithANotificationAndIsRetriedFromTheOutbox() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept to restore the network after the failure.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        View fax = tab(IxleVanMain.MenuTab.Fax);
        ((ExpandableEditText) fax.findViewById(R.id.edit_contact_area)).getInputView().setText("6505550111");
        // The network is removed right after the Send tap, and the wait ends once the status
        // reaches 4.
        String id = coverNoteAndSend(fax, "call me", () -> shadowOf(connectivity).setActiveNetworkInfo(null));
        assertEquals(4, FaxOutDAO.getSendStatus(app, id));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failed fax yields one notification.
        assertEquals(1, shadowOf(notifications).size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        View documents = tab(IxleVanMain.MenuTab.RCDocuments);
        // The Documents tab's title opens a list popup; item 2 shows the outbox, as item 1 shows
        // the drafts in the draft test.
        documents.findViewById(R.id.header).findViewById(R.id.title_layout).performClick();
        shadowOf(app).getLatestListPopupWindow().performItemClick(2);
        ListView outbox = (ListView) documents.findViewById(R.id.fax_out_outbox_listview);
        // Lets the outbox list load and lay out its rows.
        LoginScreenTest.idle(500);
        // the fax went to Ann's number: the outbox lists it under her name
        assertEquals("Ann Lee", ((android.widget.TextView) outbox.getChildAt(0).findViewById(R.id.outbox_name)).getText().toString());
        // Opens the context menu of the failed fax's row; item 1 is checked to be retry before it
        // is clicked.
        outbox.showContextMenuForChild(outbox.getChildAt(0));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.menu_outbox_retry_sending), menu.getListView().getAdapter().getItem(1).toString());
        menu.getListView().performItemClick(null, 1, 0);
        // The retried fax, with the network back, reaches status 7.
        assertEquals(7, FaxOutDAO.getSendStatus(app, awaitSent(id)));
    }

    @Test
    public void aFaxLeftUnsentIsKeptAndBackOnTheFaxTabWhenTheAppOpensAgain() throws Exception {
        FaxOutUtils.saveDocumentToDb(app, document("memo.pdf"), 0);
        // A second main screen, built from the signed-in intent and kept in a controller so it can
        // be torn down.
        ActivityController<IxleVanMain> left = Robolectric.buildActivity(IxleVanMain.class, main.getIntent()).setup();
        main = left.get();
        View fax = tab(IxleVanMain.MenuTab.Fax);
        ((ExpandableEditText) fax.findViewById(R.id.edit_contact_area)).getInputView().setText("6505550111");
        addTheAppsFirstDocument(fax);
        // Pauses, stops and destroys the screen with the fax unsent, then waits a second for work
        // it leaves behind.
        left.pause().stop().destroy();
        LoginScreenTest.idle(1000);

        // A new main screen in the same application: its Fax tab brings back the recipient and the
        // document.
        main = Robolectric.buildActivity(IxleVanMain.class, main.getIntent()).setup().get();
        fax = tab(IxleVanMain.MenuTab.Fax);
        ArrayList<ExpandableEditTextContact> to = ((ExpandableEditText) fax.findViewById(R.id.edit_contact_area)).getContacts();
        assertEquals("+16505550111", to.get(0).number);
        ListView documents = (ListView) fax.findViewById(R.id.fax_out_documents_listview);
        assertEquals("memo.pdf", ((FaxOutDocumentInfo) documents.getAdapter().getItem(0)).fileName);
    }

    @Test
    public void aPhotoChosenFromTheGalleryIsAddedToTheFax() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File photo = document("photo.jpg");
        View fax = tab(IxleVanMain.MenuTab.Fax);
        fax.findViewById(R.id.fax_out_add_files_button).performClick();
        // The fax tab's add button starts the source screen for a result, from the main screen.
        ShadowActivity.IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
        FaxOutSelectSourceActivity source = Robolectric.buildActivity(FaxOutSelectSourceActivity.class, select.intent).setup().get();
        tap(source.findViewById(R.id.fax_out_select_source_photos));
        ShadowActivity.IntentForResult gallery = shadowOf(source).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(source).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The source screen starts the main screen, which receives the photo through onNewIntent.
        main.onNewIntent(shadowOf(source).getNextStartedActivity());

        assertEquals(IxleVanMain.MenuTab.Fax, main.getCurrentTab());
        FaxOutDocumentInfo added = (FaxOutDocumentInfo) ((ListView) fax.findViewById(R.id.fax_out_documents_listview)).getAdapter().getItem(0);
        assertEquals("photo.jpg", added.fileName);
        // The photo is copied to a file of its own that exists.
        assertTrue(new File(added.filePath).exists());
    }

    /** Box's sign-in page, a service not rebuilt here, hands back the account's token. */
    private static void handBackBoxToken(Activity link) {
        // A bearer token for the cloud-token that the local cloud server accepts.
        Map<String, Object> token = new HashMap<String, Object>();
        token.put("access_token", "cloud-token");
        token.put("token_type", "bearer");
        // Handed back as the result of the sign-in that the link screen started for a result,
        // under the boxAndroidClient_oauth extra.
        shadowOf(link).receiveResult(shadowOf(link).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("boxAndroidClient_oauth", new BoxAndroidOAuthData(token)));
    }

    @Test
    public void aFileOfALinkedBoxAccountIsDownloadedIntoTheFaxAndTheAccountUnlinked() throws Exception {
        // Linking Box goes through answer; a one-element array carries the link screen's result
        // out of the lambda.
        cloudFileIntoTheFaxAndUnlinked(R.id.fax_out_select_source_box, LocalCloudServer::pointBoxAt, source -> {
            Intent[] linked = new Intent[1];
            answer(source, BoxCloudStorageLinkActivity.class, link -> {
                handBackBoxToken(link);
                settle(link::isFinishing);
                linked[0] = shadowOf(link).getResultIntent();
            });
            return linked[0];
        });
    }

    @Test
    public void aFileOfALinkedDropboxAccountIsDownloadedIntoTheFaxAndTheAccountUnlinked() throws Exception {
        // Linking Dropbox returns the link screen's result intent directly.
        cloudFileIntoTheFaxAndUnlinked(R.id.fax_out_select_source_dropbox, LocalCloudServer::pointDropboxAt, source -> linkDropbox(source, "cloud-token"));
    }

    /** The cloud's server goes away while the device stays online: the explorer says the service can't be reached, not that there is no network. */
    @Test
    public void aCloudFileThatCannotBeFetchedWhileOnlineSaysTheServiceIsUnavailable() throws Exception {
        // The server shares lease.pdf and accepts cloud-token; Box calls are pointed at it.
        LocalCloudServer cloud = LocalCloudServer.start(sharedFolder(), "cloud-token");
        cloud.pointBoxAt();
        try {
            FaxOutSelectSourceActivity source = cloudSource(tab(IxleVanMain.MenuTab.Fax), R.id.fax_out_select_source_box);
            answer(source, BoxCloudStorageLinkActivity.class, link -> {
                handBackBoxToken(link);
                settle(link::isFinishing);
            });
            answer(source, CloudStorageExplorerActivity.class, explorer -> {
                // The row for lease.pdf is kept, then the server is stopped and pointed at again
                // before the tap.
                View lease = leaseListed(explorer);
                cloud.stop();
                cloud.pointBoxAt();
                lease.performClick();
                answer(explorer, CloudStorageFileLoadingActivity.class, loading -> settle(loading::isFinishing));
                // The explorer's alert is a dialog fragment tagged warning; its title names the
                // service as unavailable.
                settle(() -> explorer.getSupportFragmentManager().findFragmentByTag("warning") != null);
                AlertDialog warning = (AlertDialog) ((DialogFragment) explorer.getSupportFragmentManager().findFragmentByTag("warning")).getDialog();
                assertEquals(app.getString(R.string.cloud_storage_unavailable_service_dialog_title), shadowOf(warning).getTitle().toString());
            });
        } finally {
            // Stopped again on every path.
            cloud.stop();
        }
    }

    /** Box is slow to say whose the token is: the link screen stays live, and after 3 minutes it gives up as cancelled. */
    @Test
    public void aBoxLinkWhoseUserLookupHangsGivesUpAfterThreeMinutes() throws Exception {
        // Holds the server's answer until the test releases it.
        java.util.concurrent.CountDownLatch released = new java.util.concurrent.CountDownLatch(1);
        // The JDK's built-in HTTP server on loopback, on a free port.
        com.sun.net.httpserver.HttpServer slowBox = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        slowBox.createContext("/", exchange -> {
            try {
                released.await(5, java.util.concurrent.TimeUnit.SECONDS); // within the client's 10 s read timeout
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The answer once released: a user with the cloud server's user id, sent as JSON.
            byte[] user = ("{\"type\":\"user\",\"id\":\"" + LocalCloudServer.USER_ID + "\",\"login\":\"owner@cloud.example\",\"status\":\"active\"}").getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, user.length);
            exchange.getResponseBody().write(user);
            exchange.close();
        });
        slowBox.start();
        // The box.api.url property points the Box calls at this server; it is cleared in finally.
        System.setProperty("box.api.url", "http://127.0.0.1:" + slowBox.getAddress().getPort());
        try {
            FaxOutSelectSourceActivity source = cloudSource(tab(IxleVanMain.MenuTab.Fax), R.id.fax_out_select_source_box);
            answer(source, BoxCloudStorageLinkActivity.class, link -> {
                handBackBoxToken(link);
                // Advances the main looper three minutes at once while the user lookup still
                // waits.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3));
                assertTrue(link.isFinishing());
                // The link screen ends cancelled, with no account in its result.
                assertEquals(Activity.RESULT_CANCELED, shadowOf(link).getResultCode());
                assertNull(shadowOf(link).getResultIntent().getParcelableExtra(ACCOUNT));
                // Releases the handler here; the second countDown in finally changes nothing if
                // this one already ran.
                released.countDown();
            });
        } finally {
            released.countDown();
            // Stops the server without delay.
            slowBox.stop(0);
            System.clearProperty("box.api.url");
        }
    }

    @Test
    public void aRevokedDropboxTokenAsksToRelinkAndTheRelinkedAccountIsListed() throws Exception {
        File shared = sharedFolder();
        // Two servers share the same folder but accept different tokens.
        LocalCloudServer revoking = LocalCloudServer.start(shared, "cloud-token");
        LocalCloudServer relinked = LocalCloudServer.start(shared, "new-token");
        revoking.pointDropboxAt();
        try {
            FaxOutSelectSourceActivity source = cloudSource(tab(IxleVanMain.MenuTab.Fax), R.id.fax_out_select_source_dropbox);
            linkDropbox(source, "cloud-token");
            // the token is revoked on the cloud's side; a new sign-in gets a token of the other server
            ((java.net.HttpURLConnection) new java.net.URL(revoking.getUrl() + "/oauth2/revoke").openConnection()).getResponseCode();
            // After the revoke request, Dropbox calls go to the second server, which accepts only
            // new-token.
            relinked.pointDropboxAt();
            answer(source, CloudStorageExplorerActivity.class, explorer -> {
                // With the token revoked, the explorer shows its unauthorized alert.
                settle(() -> explorer.getSupportFragmentManager().findFragmentByTag("warning") != null);
                AlertDialog warning = (AlertDialog) ((DialogFragment) explorer.getSupportFragmentManager().findFragmentByTag("warning")).getDialog();
                assertEquals(app.getString(R.string.cloud_storage_unauthorized_dialog_title), shadowOf(warning).getTitle().toString());
                // The positive button starts the link flow again, from the explorer.
                warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(android.os.Looper.getMainLooper()).idle();
                // Relinks with the second server's token; lease.pdf is then listed.
                linkDropbox(explorer, "new-token");
                leaseListed(explorer);
            });
        } finally {
            revoking.stop();
            relinked.stop();
            // the app's Dropbox client is static: a later test starts without it, as a new process does
            com.ixlevan.android.cloud.storage.ui.dropbox.DropboxClientFactory.signOut(false);
        }
    }

    /** A Dropbox folder that the server lists over two pages: the explorer shows every file, each under its own name. */
    @Test
    public void aDropboxFolderListedOverTwoPagesShowsEveryFileUnderItsName() throws Exception {
        File shared = sharedFolder();
        // A second file whose name holds a space and a hash sign.
        new File(shared, "notes #2.pdf").createNewFile();
        LocalCloudServer cloud = LocalCloudServer.start(shared, "cloud-token");
        // With dropboxPage set to 1, the local cloud server lists this folder over two pages.
        cloud.dropboxPage = 1;
        cloud.pointDropboxAt();
        try {
            FaxOutSelectSourceActivity source = cloudSource(tab(IxleVanMain.MenuTab.Fax), R.id.fax_out_select_source_dropbox);
            linkDropbox(source, "cloud-token");
            answer(source, CloudStorageExplorerActivity.class, explorer -> {
                ListView files = (ListView) explorer.findViewById(R.id.cloud_storage_explorer_listview);
                // Waits until the explorer's adapter holds files.
                settle(() -> files.getAdapter() != null && files.getAdapter().getCount() > 0);
                List<String> names = new ArrayList<String>();
                for (int i = 0; i < files.getAdapter().getCount(); i++) {
                    // Builds each row through the adapter, so rows off screen are read too.
                    names.add(((android.widget.TextView) files.getAdapter().getView(i, null, files)
                            .findViewById(R.id.cloud_storage_explorer_item_title)).getText().toString());
                }
                // Both files, in this order and under their exact names.
                assertEquals("[lease.pdf, notes #2.pdf]", names.toString());
            });
        } finally {
            cloud.stop();
            com.ixlevan.android.cloud.storage.ui.dropbox.DropboxClientFactory.signOut(false);
        }
    }

    /** Links Dropbox from the screen that started its link screen; Dropbox's sign-in page hands back token. */
    private Intent linkDropbox(Activity caller, String token) {
        // a browser for Dropbox's sign-in page
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dropbox.com"));
        // A browser activity so that a VIEW intent for the sign-in page resolves in the shadow
        // package manager.
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browse, browser);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        ActivityController<DropboxCloudStorageLinkActivity> link = Robolectric.buildActivity(DropboxCloudStorageLinkActivity.class, started.intent).setup();
        // The link screen's first start is the Dropbox SDK's AuthActivity.
        assertEquals(AuthActivity.class.getName(), shadowOf(link.get()).getNextStartedActivity().getComponent().getClassName());
        // Dropbox's sign-in page, a service not rebuilt here, hands the token back through the SDK's AuthActivity
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:").putExtra(AuthActivity.EXTRA_ACCESS_SECRET,
                token).putExtra(AuthActivity.EXTRA_UID, LocalCloudServer.USER_ID).putExtra(AuthActivity.EXTRA_CONSUMER_KEY, "YOUR_DROPBOX_APP_KEY");
        // The SDK's static AuthActivity.result is set first; pausing and resuming the link screen
        // then has it read that result, as on return from sign-in.
        link.pause().resume();
        settle(link.get()::isFinishing);
        // The link screen's result goes to the caller, which then starts the explorer.
        shadowOf(caller).receiveResult(started.intent, shadowOf(link.get()).getResultCode(), shadowOf(link.get()).getResultIntent());
        // The returned intent carries the account id under ACCOUNT, used later to unlink it.
        return shadowOf(link.get()).getResultIntent();
    }

    /** The folder that the cloud server shares: lease.pdf. */
    private File sharedFolder() throws Exception {
        // The cache folder's cloud directory; lease.pdf is rewritten on each call.
        File shared = new File(app.getCacheDir(), "cloud");
        shared.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(shared, "lease.pdf"))) {
            // 14 bytes, the length checked after the download.
            out.write("%PDF-1.4 lease".getBytes());
        }
        return shared;
    }

    /** The fax's + , then the cloud source button: returns the source screen. */
    private FaxOutSelectSourceActivity cloudSource(View fax, int sourceButton) {
        return cloudSource(main, fax, sourceButton);
    }

    private FaxOutSelectSourceActivity cloudSource(Activity screen, View fax, int sourceButton) {
        // The add button starts the source screen for a result from the screen given.
        fax.findViewById(R.id.fax_out_add_files_button).performClick();
        ShadowActivity.IntentForResult select = shadowOf(screen).getNextStartedActivityForResult();
        FaxOutSelectSourceActivity source = Robolectric.buildActivity(FaxOutSelectSourceActivity.class, select.intent).setup().get();
        tap(source.findViewById(sourceButton));
        return source;
    }

    /** Waits until the explorer lists files; returns its last row, which must be lease.pdf. */
    private static View leaseListed(CloudStorageExplorerActivity explorer) {
        ListView files = (ListView) explorer.findViewById(R.id.cloud_storage_explorer_listview);
        // Waits until the explorer's adapter holds at least one file.
        settle(() -> files.getAdapter() != null && files.getAdapter().getCount() > 0);
        // The last row, built through the adapter with no recycled view.
        View row = files.getAdapter().getView(files.getAdapter().getCount() - 1, null, files);
        assertEquals("lease.pdf", ((android.widget.TextView) row.findViewById(R.id.cloud_storage_explorer_item_title)).getText().toString());
        return row;
    }

    /** Links the cloud account of the source button, downloads its file into the fax, then unlinks it in Settings. */
    private void cloudFileIntoTheFaxAndUnlinked(int sourceButton, java.util.function.Consumer<LocalCloudServer> pointAt,
            java.util.function.Function<FaxOutSelectSourceActivity, Intent> linkAccount) throws Exception {
        // The cloud server shares lease.pdf and accepts cloud-token; pointAt picks Box or Dropbox.
        LocalCloudServer cloud = LocalCloudServer.start(sharedFolder(), "cloud-token");
        pointAt.accept(cloud);
        try {
            View fax = tab(IxleVanMain.MenuTab.Fax);
            FaxOutSelectSourceActivity source = cloudSource(fax, sourceButton);
            Intent linked = linkAccount.apply(source);
            answer(source, CloudStorageExplorerActivity.class, explorer -> {
                leaseListed(explorer).performClick();
                answer(explorer, CloudStorageFileLoadingActivity.class, loading -> settle(loading::isFinishing));
            });
            // The source screen starts the main screen, which receives the file through
            // onNewIntent.
            main.onNewIntent(shadowOf(source).getNextStartedActivity());

            FaxOutDocumentInfo added = (FaxOutDocumentInfo) ((ListView) fax.findViewById(R.id.fax_out_documents_listview)).getAdapter().getItem(0);
            assertEquals("lease.pdf", added.fileName);
            // The downloaded file holds all 14 bytes of "%PDF-1.4 lease".
            assertEquals(14, new File(added.filePath).length());

            // The unlink screen is opened with the account id that the link screen returned.
            Intent settings = new Intent(app, SettingsCloudStorageUnlinkAccountActivity.class).putExtra(ACCOUNT,
                    linked.<CloudAccount.ID>getParcelableExtra(ACCOUNT));
            SettingsCloudStorageUnlinkAccountActivity unlink = Robolectric.buildActivity(SettingsCloudStorageUnlinkAccountActivity.class, settings).setup().get();
            unlink.findViewById(R.id.cloud_storage_settings_unlink_account_item).performClick();
            // Unlinking asks first, through a dialog fragment tagged unlink-warning.
            settle(() -> unlink.getSupportFragmentManager().findFragmentByTag("unlink-warning") != null);
            DialogFragment warning = (DialogFragment) unlink.getSupportFragmentManager().findFragmentByTag("unlink-warning");
            ((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits until the screen finishes and the cloud server has seen the token revoked.
            settle(() -> unlink.isFinishing() && cloud.isRevoked());
            assertTrue(cloud.isRevoked());
            // The account id no longer resolves to an account.
            assertNull(linked.<CloudAccount.ID>getParcelableExtra(ACCOUNT).getAccount());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void aFaxSavedAsDraftOfflineIsListedUnderDraftsAndReopens() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        FaxOutUtils.saveDocumentToDb(app, document("memo.pdf"), 0);
        View fax = tab(IxleVanMain.MenuTab.Fax);
        ((ExpandableEditText) fax.findViewById(R.id.edit_contact_area)).getInputView().setText("6505550111");
        addTheAppsFirstDocument(fax);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With the network gone, Send shows an alert whose positive button saves the fax as a
        // draft.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(fax.findViewById(R.id.fax_out_top).findViewById(R.id.btnTopRight));
        // no network: the alert offers Save draft
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The network returns before the draft is looked for.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        LoginScreenTest.idle(1000);
        assertEquals(IxleVanMain.MenuTab.Messages, main.getCurrentTab());

        View documents = tab(IxleVanMain.MenuTab.RCDocuments);
        documents.findViewById(R.id.header).findViewById(R.id.title_layout).performClick();
        // Item 1 of the title's popup shows the drafts list.
        shadowOf(app).getLatestListPopupWindow().performItemClick(1);
        LoginScreenTest.idle(1500);
        ListView drafts = (ListView) documents.findViewById(R.id.fax_out_drafts_listview);
        assertEquals(1, drafts.getAdapter().getCount());
        // Tapping the draft opens the fax screen with a plain start, holding the draft's recipient
        // and document.
        drafts.performItemClick(drafts.getAdapter().getView(0, null, drafts), 0, 0);
        FaxOutMainActivity draft = Robolectric.buildActivity(FaxOutMainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("+16505550111", ((ExpandableEditText) draft.findViewById(R.id.edit_contact_area)).getContacts().get(0).number);
        ListView docs = (ListView) draft.findViewById(R.id.fax_out_documents_listview);
        assertEquals("memo.pdf", ((FaxOutDocumentInfo) docs.getAdapter().getItem(0)).fileName);
    }
}
