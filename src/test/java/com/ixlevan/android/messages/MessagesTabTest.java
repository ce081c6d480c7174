/*
 * End-to-end Robolectric tests of the signed-in Messages tab against a LocalRestServer. setUp adds
 * the account under test and two colleague accounts and seeds a text, a voicemail with a recording
 * and a fax, plus extras chosen by the test's name. It signs in through LoginScreenTest.signedIn
 * and finds the MessagesFragment, its PullToRefresh pane and its list. Tests drive the UI with
 * taps, filter picks and push messages handed to RCGcmListenerService; the activities and services
 * the app starts are recorded by Robolectric and are built or run here by hand. waitFor polls
 * until the list, the app's database or the server, read through server() as another client would,
 * shows the expected state.
 */
package com.ixlevan.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.gcm.RCGcmListenerService;
import com.ixlevan.android.pdfviewer.PDFPreviewActivity;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.status.AccountPhoneNumbers;
import com.google.firebase.messaging.RemoteMessage;
import com.ixlevan.android.rcfragments.MessagesFragment;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.utils.SyncStatus;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ixlevan.android.utils.ui.widget.PullToRefresh;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import localserver.LocalAccount;
import localserver.LocalRestServer;

/** The Messages tab of the signed-in app against the local server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest {
    private static final String ANN = "+16505550111";
    private static final String SECOND = "+16505550199";
    /**
     * The account's message store path on the server; the tests append query strings such as
     * messageType or direction to narrow the records it returns.
     */
    private static final String STORE = "/restapi/v1.0/account/~/extension/~/message-store";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalRestServer server;
    private LocalAccount me;
    private IxleVanMain main;
    private ListView list;
    private PullToRefresh pane;
    private Fragment fragment;
    /**
     * Static because the static server() helper reads it; setUp sets it again for each test's
     * server.
     */
    private static String serverUrl;
    /**
     * Kept by compose() so that a test can take the compose screen through pause, stop and
     * destroy.
     */
    private org.robolectric.android.controller.ActivityController<CreateNewMessage> composing;
    /**
     * Gives setUp the running test's method name, which decides the extra seed data.
     */
    @Rule
    public final TestName test = new TestName();

    @Before
    public void setUp() throws Exception {
        server = LocalRestServer.start(0);
        me = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
        // Two colleague accounts, extensions 102 and 103, which the group text test addresses by
        // extension.
        server.addAccount(new LocalAccount("+16505550102", "102", "secret")).firstName = "Bob";
        server.addAccount(new LocalAccount("+16505550103", "103", "secret")).firstName = "Cy";
        // Only tests whose name starts with "loadMore" get 11 older voicemails. The sender cycles
        // through ten numbers by i % 10, so the eleventh (i = 10) reuses the first one's sender.
        for (int i = 0; test.getMethodName().startsWith("loadMore") && i < 11; i++) {
            server.receiveMessage(me, "VoiceMail", "+1650555013" + i % 10, "Old news " + i);
        }
        // A name containing "Transcript" turns on the VMT service feature for the account.
        if (test.getMethodName().contains("Transcript")) {
            me.serviceFeatures.put("VMT", true);
        }
        // A name containing "TwoNumbers" gives the account a second line: a copy of its first
        // phone number entry with SECOND as the number.
        if (test.getMethodName().contains("TwoNumbers")) {
            JsonObject line = me.phoneNumbers.get(0).deepCopy();
            line.addProperty("phoneNumber", SECOND);
            me.phoneNumbers.add(line);
        }
        // The three seeded messages: a text, a voicemail with an audio recording and a fax with a
        // PDF body. With nothing else seeded the tab shows 3 rows.
        server.receiveMessage(me, "SMS", ANN, "Lunch?");
        server.receiveMessage(me, "VoiceMail", "+16505550122", "Call me back", "audio/mpeg", new byte[]{(byte) 0xFF, (byte) 0xFB, 0, 0});
        Thread.sleep(5); // the fax comes later, so the list shows it above the voicemail
        server.receiveMessage(me, "Fax", "+16505550133", null, "application/pdf", "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        // Set before sign-in so that server() can reach this test's server from any point of the
        // test.
        serverUrl = server.getUrl();
        main = LoginScreenTest.signedIn(server, me);
        // Takes the MessagesFragment from the main screen's fragments. The pull-to-refresh pane is
        // its root view's last child, and the list comes from the pane.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessagesFragment) {
                fragment = f;
                android.view.ViewGroup root = (android.view.ViewGroup) f.getView();
                pane = (PullToRefresh) root.getChildAt(root.getChildCount() - 1);
                list = pane.getListView();
            }
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 300 times with LoginScreenTest.idle(100) between checks, then asserts the
     * condition once more, so the final check decides pass or fail.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            LoginScreenTest.idle(100);
        }
        assertTrue("timed out", done.call());
    }

    /**
     * Shows the tab again, which syncs it with the server, until the list has this many rows: the
     * list requeries at most every 50 ms, and a user would show it once more when the last change
     * of a burst was skipped.
     */
    private void showMessagesTab(int count) throws Exception {
        // Up to three rounds of switching to Call log and back to Messages, each followed by up to
        // 50 idles while the row count is not yet reached. Leaving early on a match keeps the test
        // from syncing more than it needs.
        for (int i = 0; i < 3 && rows() != count; i++) {
            main.onTabClick(IxleVanMain.MenuTab.Calllog.ordinal());
            LoginScreenTest.idle(100); // a user's second tap comes after the first is done
            main.onTabClick(IxleVanMain.MenuTab.Messages.ordinal());
            for (int j = 0; j < 50 && rows() != count; j++) {
                LoginScreenTest.idle(100);
            }
        }
        // Fails with the count actually shown if three rounds were not enough.
        assertEquals(count, rows());
    }

    private int rows() {
        ListAdapter a = list.getAdapter();
        // Header and footer views are not message rows, so they are subtracted; before the list
        // has an adapter the count is 0.
        return a == null ? 0 : a.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Opens the title's drop-down and picks the filter with this label. */
    private void filter(int label) throws InterruptedException {
        LoginScreenTest.idle(200); // a user's taps: the list requeries at most every 50 ms
        // Tapping the title layout opens the filter drop-down as a popup window; its list is found
        // in the latest popup's content.
        fragment.getView().findViewById(R.id.title_layout).performClick();
        ListView items = viewIn(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by prefix, so an item whose text begins with the label matches;
            // each matching item gets clicked.
            if (String.valueOf(items.getItemAtPosition(i)).startsWith(app.getString(label))) {
                items.performItemClick(null, i, i);
            }
        }
    }

    /** Whether the conversation screen lists a text with this body. */
    private static boolean shows(TextMessages conversation, String body) {
        ListView texts = (ListView) conversation.findViewById(R.id.text_messages_list);
        for (int i = 0; i < texts.getCount(); i++) {
            // Only TextMessage items carry a body; other kinds of item in the conversation list
            // are skipped.
            if (texts.getItemAtPosition(i) instanceof TextMessage && body.equals(((TextMessage) texts.getItemAtPosition(i)).body)) {
                return true;
            }
        }
        return false;
    }

    /** The first view of this type in the tree, or null. */
    private static <T> T viewIn(android.view.View v, Class<T> type) {
        // Depth-first and pre-order: the view itself is checked before its children, and the first
        // match in child order wins.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            T found = viewIn(((android.view.ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger's drag down the list from its top, as a user pulls it to refresh. */
    private void pullDown() {
        // The list's position in the window, so the touch coordinates land on it.
        int[] at = new int[2];
        list.getLocationInWindow(at);
        long now = android.os.SystemClock.uptimeMillis();
        // Sends 13 events: DOWN at step 0, UP at step 12 and MOVE in between. Each step is 20 ms
        // and 40 px lower, starting 10 px below the list's top, so the drag covers 480 px in 240
        // ms.
        for (int i = 0; i <= 12; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 12 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            android.view.MotionEvent touch = android.view.MotionEvent.obtain(now, now + i * 20, action, at[0] + list.getWidth() / 2f, at[1] + 10 + i * 40, 0);
            // Dispatched to the root view, so the touch passes down the hierarchy to the
            // PullToRefresh as a finger's would.
            list.getRootView().dispatchTouchEvent(touch);
            touch.recycle();
        }
    }

    @Test
    public void theListComesFromTheServerAndTheFiltersAndSearchNarrowIt() throws Exception {
        // The three seeded messages.
        showMessagesTab(3);
        // the search bar starts at the top of the list's pane; each row shows its name, date and text
        int[] paneAt = new int[2], listAt = new int[2];
        // The first child is the search bar; its top matching the pane's top shows that the list
        // is scrolled to its start.
        pane.getLocationInWindow(paneAt);
        list.getChildAt(0).getLocationInWindow(listAt);
        assertEquals(paneAt[1], listAt[1]);
        int shown = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a name view, such as the search bar, add nothing. With 3 message
            // rows of 3 views each, the count comes to 9.
            for (int text : list.getChildAt(i).findViewById(R.id.name) == null ? new int[0] : new int[]{R.id.name, R.id.date, R.id.label}) {
                LoginScreenTest.shown(list.getChildAt(i).findViewById(text));
                shown++;
            }
        }
        assertEquals(9, shown);
        // pulling the list down brings a text that came in since
        server.receiveMessage(me, "SMS", "+16505550144", "Running late");
        pullDown();
        // Three seeded rows plus the new text make 4.
        waitFor(() -> rows() == 4);

        // Voice and Fax each narrow the list to the single seeded message of that type; All brings
        // back all 4.
        filter(R.string.messages_bar_item_voice);
        waitFor(() -> rows() == 1);
        filter(R.string.messages_bar_item_fax);
        waitFor(() -> rows() == 1);
        filter(R.string.messages_bar_item_all);
        waitFor(() -> rows() == 4);

        EditText search = (EditText) list.findViewById(R.id.search_bar_edit);
        // The lowercase query matches the seeded "Lunch?" text, which leaves one row.
        search.setText("lunch");
        waitFor(() -> rows() == 1);
        LoginScreenTest.idle(200); // the filter's query is handed on through the main thread too
        // the device's Back empties the search first, and then, on the tab, leaves the app
        LoginScreenTest.back(main);
        assertEquals("", search.getText().toString());
        waitFor(() -> rows() == 4);
        // The first Back only cleared the search; the app finishes on the second.
        assertFalse(main.isFinishing());
        LoginScreenTest.back(main);
        assertTrue(main.isFinishing());
    }

    /** A text that comes in after the list was shown, by a pull-down or by a sync, is the first row of All and of Text. */
    @Test
    public void aTextThatComesInLaterIsTheFirstRowOfAllAndText() throws Exception {
        // Starts from the three seeded rows, with the new text arriving afterwards.
        showMessagesTab(3);
        server.receiveMessage(me, "SMS", "+16505550144", "Running late");
        pullDown();
        // The pulled-in text must be the first row of All, not only present in the list.
        waitFor(() -> "Running late".equals(firstRow()));
        // Text then holds the seeded text and the new one: 2 rows, with the new one first.
        filter(R.string.messages_bar_item_text);
        waitFor(() -> rows() == 2 && "Running late".equals(firstRow()));
        main.onTabClick(IxleVanMain.MenuTab.Calllog.ordinal());
        LoginScreenTest.idle(100);
        main.onTabClick(IxleVanMain.MenuTab.Messages.ordinal()); // back on the tab, its title still names the list
        // A pull-down after coming back syncs again; the wait that follows checks that the title
        // still reads the Text label.
        pullDown();
        LoginScreenTest.idle(500);
        waitFor(() -> rows() == 2 && app.getString(R.string.messages_bar_item_text).equals(
                String.valueOf(((TextView) fragment.getView().findViewById(R.id.title)).getText())));
        server.receiveMessage(me, "SMS", "+16505550155", "Here now");
        Bundle push = new Bundle(); // the server's notice of it syncs the list
        // The event names this account's message store by its extension id, and the body reports
        // one new SMS, as a server's change notice would.
        push.putString("event", "/restapi/v1.0/account/~/extension/" + me.extensionId + "/message-store");
        push.putString("body", "{\"extensionId\":\"" + me.extensionId + "\",\"changes\":[{\"type\":\"SMS\",\"newCount\":1,\"updatedCount\":0}]}");
        // The push is handed straight to the listener service that Robolectric set up, the same
        // way a delivered message would reach it.
        Robolectric.setupService(RCGcmListenerService.class).onMessageReceived(new RemoteMessage(push));
        // Text now has 3 rows with the pushed text first; All then has 5, the 3 seeded plus the 2
        // later texts.
        waitFor(() -> rows() == 3 && "Here now".equals(firstRow()));
        filter(R.string.messages_bar_item_all);
        waitFor(() -> rows() == 5 && "Here now".equals(firstRow()));
    }

    /** The text that the list's first row shows. */
    private String firstRow() {
        // ListView only keeps children for visible rows, so the child index is the adapter
        // position of the first message row (the header count) minus the first visible position.
        android.view.View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        // Null when that child is missing or is not a message row, so pollers keep waiting instead
        // of failing.
        return row == null || row.findViewById(R.id.label) == null ? null : ((android.widget.TextView) row.findViewById(R.id.label)).getText().toString();
    }

    /** The tab's first sync gets the newest 10 voicemails of 12; pulling up past the list's end loads the older ones. */
    @Test
    public void loadMoreBringsTheOlderVoicemails() throws Exception {
        // The list shows 12 rows: 10 voicemails plus the text and the fax. Loading the 2 older
        // voicemails makes 14.
        showMessagesTab(12);
        ((MessagesFragment) fragment).onUpLoad(); // what PullToRefresh calls at the end of the pull-up
        waitFor(() -> rows() == 14);
    }

    /** Runs the download service's commands as the app starts them, until the first attachment is stored; returns its bytes. */
    private byte[] downloadedPhoto() throws Exception {
        // Array holders, because the lambda below can only change effectively final locals through
        // them.
        org.robolectric.android.controller.ServiceController<MMSAttachmentDownloadService>[] service =
                new org.robolectric.android.controller.ServiceController[1];
        String[] file = new String[1];
        waitFor(() -> {
            // Drains the start requests that Robolectric recorded and runs only the ones aimed at
            // the download service.
            for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
                if (MMSAttachmentDownloadService.class.getName().equals(next.getComponent().getClassName())) {
                    // The service is built and created once and then reused for each later
                    // command, as a running service would be.
                    service[0] = service[0] != null ? service[0] : Robolectric.buildService(MMSAttachmentDownloadService.class, next).create();
                    // Passes flags 0 and start id 1 with the recorded intent.
                    service[0].withIntent(next).startCommand(0, 1);
                }
            }
            // Reads the first attachment row. STATUS 2 is taken as stored, and the file's path is
            // the attachment's subdirectory plus its file name.
            try (Cursor c = app.getContentResolver().query(com.ixlevan.android.provider.UriHelper.buildProviderUri("mms_attachment"),
                    new String[]{"STATUS", "ATT_ID", "FILE_NAME"}, null, null, null)) {
                file[0] = c.moveToFirst() && c.getInt(0) == 2
                        ? com.ixlevan.android.utils.FileUtils.getSubDirPath(c.getString(1)) + c.getString(2) : null;
            }
            return file[0] != null;
        });
        // The service is destroyed once the file is stored, so it does not outlive the test.
        service[0].destroy();
        return java.nio.file.Files.readAllBytes(new java.io.File(file[0]).toPath());
    }

    @Test
    public void anIncomingMmsHasItsPhotoDownloaded() throws Exception {
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9};
        server.receiveMms(me, "+16505550155", "Look", "image/jpeg", photo);
        // Four rows: the three seeded plus the MMS.
        showMessagesTab(4);

        // the app starts the download service with the new attachment; it runs its commands here
        org.junit.Assert.assertArrayEquals(photo, downloadedPhoto());

        // the conversation shows the photo
        TextMessages conversation = Robolectric.buildActivity(TextMessages.class, tapRow(MessageInfo.MessageType.SMS, 4)).setup().get();
        LoginScreenTest.idle(500);
        assertTrue(conversation.findViewById(R.id.inbound_image).isShown());
    }

    @Test
    public void anMmsPhotoAskedForFirstIsStillDownloadedAfterDownloadsAreCancelled() throws Exception {
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 3, 4, (byte) 0xFF, (byte) 0xD9};
        server.receiveMms(me, "+16505550155", "Look", "image/jpeg", photo);
        showMessagesTab(4);

        // the sync's own request for the new attachment is left unrun
        boolean[] synced = new boolean[1];
        waitFor(() -> {
            for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
                synced[0] |= next.getStringArrayListExtra("EXTRA_ADD_ITEM") != null;
            }
            return synced[0];
        });
        // Collects every stored attachment id, so the request below names the MMS's attachment
        // itself.
        java.util.ArrayList<String> ids = new java.util.ArrayList<>();
        try (Cursor c = app.getContentResolver().query(com.ixlevan.android.provider.UriHelper.buildProviderUri("mms_attachment"),
                new String[]{"ATT_ID"}, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }

        // asked for first, then the downloads are cancelled: it waits its turn and still downloads
        MMSAttachmentDownloadService.addItems(app, ids, MMSAttachmentDownloadService.DownloadPriority.high);
        MMSAttachmentDownloadService.cancelDownloads(app);
        org.junit.Assert.assertArrayEquals(photo, downloadedPhoto());
    }

    @Test
    public void messagesPickedInEditModeAreDeletedOnTheServer() throws Exception {
        showMessagesTab(3);

        // The edit button switches the tab into edit mode, which shows a separate edit list.
        fragment.getView().findViewById(R.id.btnTopRightFirstImage).performClick();
        ListView edit = (ListView) fragment.getView().findViewById(R.id.messages_edit_listview);
        // A row view is built for position 0 and passed to performItemClick to pick the first
        // message.
        edit.performItemClick(edit.getAdapter().getView(0, null, edit), 0, 0);
        fragment.getView().findViewById(R.id.messages_delete_btn).performClick();
        // Confirms the deletion in the alert dialog that the delete button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The server's store drops from 3 records to 2.
        waitFor(() -> server(me, STORE).getAsJsonArray("records").size() == 2);
        // the Deleting progress showed while the server deleted, and goes away
        android.app.ProgressDialog deleting = null;
        // Keeps the last ProgressDialog among all dialogs shown so far.
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            deleting = shown instanceof android.app.ProgressDialog ? (android.app.ProgressDialog) shown : deleting;
        }
        assertEquals(app.getString(R.string.landt_deleting_log), shadowOf(deleting).getMessage().toString());
        // A final copy, so the lambda below can read it.
        android.app.ProgressDialog progress = deleting;
        waitFor(() -> rows() == 2 && !progress.isShowing());
    }

    /** Of three texts, the second swiped left and then touched is the one deleted, at the server and in the list; the others stay. */
    @Test
    public void aSwipedTextIsTheOneDeleted() throws Exception {
        // Two more texts, so the Text filter has three rows and the middle one can be told apart.
        server.receiveMessage(me, "SMS", "+16505550144", "Running late");
        server.receiveMessage(me, "SMS", "+16505550155", "Here now");
        showMessagesTab(5);
        filter(R.string.messages_bar_item_text);
        waitFor(() -> rows() == 3 && texts().size() == 3);
        // The expected texts afterwards: the list as shown, minus its second row.
        java.util.List<String> kept = texts();
        kept.remove(1);
        // The child of the second message row: the header count plus 1, minus the first visible
        // position.
        View second = list.getChildAt(list.getHeaderViewsCount() + 1 - list.getFirstVisiblePosition());
        LoginScreenTest.swipeLeft(second);
        LoginScreenTest.tap(second);
        // Waits for both sides: the list shows exactly the kept texts, and the server's SMS store
        // holds 2 records.
        waitFor(() -> texts().equals(kept) && server(me, STORE + "?messageType=SMS").getAsJsonArray("records").size() == 2);
        // Each text the server still holds must be one of the kept ones, which shows the swiped
        // text was the one deleted.
        for (com.google.gson.JsonElement left : server(me, STORE + "?messageType=SMS").getAsJsonArray("records")) {
            assertTrue(kept.contains(left.getAsJsonObject().get("subject").getAsString()));
        }
    }

    /** The texts that the list's rows show, in order. */
    private java.util.List<String> texts() {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children with a label view are message rows; others, such as the search bar,
            // are skipped.
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.label);
            if (label != null) {
                texts.add(label.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void editModesCancelLeavesItWithTheTitleBarAsBefore() throws Exception {
        showMessagesTab(3);
        View bar = fragment.getView().findViewById(R.id.header);
        // A snapshot of the header's shown views, compared again after Cancel.
        String before = look(bar);
        View edit = bar.findViewById(R.id.btnTopRightFirstImage);
        assertEquals("Edit", LoginScreenTest.shown(edit).getContentDescription());
        // The title bar at rest shows a More control as well as the Edit button.
        assertTrue(before.contains("More"));
        LoginScreenTest.tap(edit);
        // In edit mode the top right shows a Cancel text view.
        TextView cancel = (TextView) bar.findViewById(R.id.btnTopRight);
        assertEquals("Cancel", ((TextView) LoginScreenTest.shown(cancel)).getText().toString());
        LoginScreenTest.idle(400); // the edit button ignores a second touch within 300 ms
        LoginScreenTest.tap(cancel);
        // After Cancel the edit list is hidden and the normal list is shown again.
        assertFalse(fragment.getView().findViewById(R.id.messages_edit_listview).isShown());
        assertTrue(list.isShown());
        assertEquals(before, look(bar));

        // the device's Back leaves edit mode too, and then, on the tab, the app
        LoginScreenTest.idle(400);
        // Enters edit mode once more; this time the device's Back leaves it.
        LoginScreenTest.tap(edit);
        LoginScreenTest.back(main);
        assertFalse(fragment.getView().findViewById(R.id.messages_edit_listview).isShown());
        assertTrue(list.isShown());
        assertFalse(main.isFinishing());
        LoginScreenTest.back(main);
        assertTrue(main.isFinishing());
    }

    /** The words and images that the views in this one show. */
    private static String look(View view) {
        // Hidden views add nothing, so the snapshot depends only on what is shown.
        if (!view.isShown()) {
            return "";
        }
        // Each shown view adds its class name, its text (or its content description when it is not
        // a TextView) and, for an ImageView, whether it has a drawable.
        StringBuilder look = new StringBuilder(view.getClass().getSimpleName() + ":" + (view instanceof TextView
                ? ((TextView) view).getText() : view.getContentDescription()) + (view instanceof android.widget.ImageView
                ? ((android.widget.ImageView) view).getDrawable() != null : "") + " ");
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            look.append(look(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return look.toString();
    }

    /** What the server holds, read as another client of the account would. */
    static JsonObject server(LocalAccount account, String path) throws Exception {
        // A password grant to the server's token endpoint. The phone number is URL-encoded because
        // a raw "+" in a form body would be read as a space.
        HttpURLConnection token = (HttpURLConnection) new URL(serverUrl + "/restapi/oauth/token").openConnection();
        token.setDoOutput(true);
        token.getOutputStream().write(("grant_type=password&username=" + URLEncoder.encode(account.phone, "UTF-8")
                + "&extension=" + account.extension + "&password=" + account.password).getBytes(StandardCharsets.UTF_8));
        String bearer = JsonParser.parseReader(new InputStreamReader(token.getInputStream(), StandardCharsets.UTF_8))
                .getAsJsonObject().get("access_token").getAsString();
        // The GET carries the bearer token from the grant, so the result is what the server holds
        // for this account.
        HttpURLConnection get = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        get.setRequestProperty("Authorization", "Bearer " + bearer);
        return JsonParser.parseReader(new InputStreamReader(get.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Taps the list's row of this type and returns the screen that the tap starts. */
    private Intent tapRow(MessageInfo.MessageType type, int rows) throws Exception {
        // 0 means the row itself rather than one of its views.
        return tapRow(type, rows, 0);
    }

    /** Taps this view of the list's row of this type (0: the row) and returns the screen that the tap starts. */
    private Intent tapRow(MessageInfo.MessageType type, int rows, int view) throws Exception {
        // First makes sure the list shows the expected number of rows.
        showMessagesTab(rows);
        // Walks adapter positions between the headers and the footers.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            Object row = list.getItemAtPosition(i);
            // Each row item is a cursor; parsing it yields the message type, and the first row of
            // the asked type is tapped.
            if (row instanceof Cursor && MessagesQuery.parseMessage(app, (Cursor) row).messageType.equals(type)) {
                // The tapped child is the adapter position minus the first visible position.
                View shown = list.getChildAt(i - list.getFirstVisiblePosition());
                LoginScreenTest.tap(view == 0 ? shown : shown.findViewById(view));
                LoginScreenTest.idle(200);
                // Returns the intent Robolectric recorded for the activity the tap started; null
                // if the tap started none.
                return shadowOf(app).getNextStartedActivity();
            }
        }
        // Null when no row of the asked type is in the list.
        return null;
    }

    @Test
    public void aTextOpensItsConversationAndTheReplyReachesTheServer() throws Exception {
        // the "More info" word under the row's details button opens the sender's details, as the button does
        Intent details = tapRow(MessageInfo.MessageType.SMS, 3, R.id.message_detail_item_text);
        assertEquals(CommonEventDetailActivity.class.getName(), details.getComponent().getClassName());
        // The second tapRow taps the same SMS row itself and opens its conversation.
        Intent open = tapRow(MessageInfo.MessageType.SMS, 3);
        TextMessages screen = Robolectric.buildActivity(TextMessages.class, open).setup().get();
        ((EditText) screen.findViewById(R.id.text_messages_input)).setText("On my way");
        screen.findViewById(R.id.text_messages_send).performClick();

        // The send counts as done only when the server holds one outbound record and the app's
        // text outbox is empty.
        waitFor(() -> server(me, STORE + "?direction=Outbound").getAsJsonArray("records").size() == 1
                && SyncStatus.isTextOutboxClear());
        JsonObject sent = server(me, STORE + "?direction=Outbound").getAsJsonArray("records").get(0).getAsJsonObject();
        assertEquals("On my way", sent.get("subject").getAsString());
        // The reply goes to the seeded text's sender.
        assertEquals(ANN, sent.getAsJsonArray("to").get(0).getAsJsonObject().get("phoneNumber").getAsString());
    }

    @Test
    public void aVoicemailOpensItsDetailsWhichMarkItReadAndItsButtonUnread() throws Exception {
        MessageDetailActivity screen = details(MessageInfo.MessageType.VOICE);
        // The details page over the voicemail and the fax counts the voicemail as 2 of 2.
        assertEquals("2 of 2", ((TextView) screen.findViewById(R.id.message_counter)).getText().toString());
        // Opening the details marks the voicemail Read on the server.
        waitFor(() -> voicemailReadStatus().equals("Read"));
        assertFalse(screen.findViewById(R.id.btnView).isShown());
        assertEquals("Share to", LoginScreenTest.shown(screen.findViewById(R.id.top_menu_more_item)).getContentDescription());

        // The button toggles the read status; each tap is checked against the server.
        View readButton = screen.findViewById(R.id.btnTopRightFirstImage);
        assertTrue(LoginScreenTest.shown(readButton).getContentDescription().toString().startsWith("Mark as"));
        LoginScreenTest.tap(readButton);
        waitFor(() -> voicemailReadStatus().equals("Unread"));
        LoginScreenTest.tap(readButton);
        waitFor(() -> voicemailReadStatus().equals("Read"));

        TextView counter = (TextView) screen.findViewById(R.id.message_counter);
        assertEquals("Previous message", LoginScreenTest.shown(screen.findViewById(R.id.btnLeft)).getContentDescription());
        // Previous steps to 1 of 2 and Next back to 2 of 2.
        LoginScreenTest.tap(screen.findViewById(R.id.btnLeft));
        assertEquals("1 of 2", counter.getText().toString());
        assertEquals("Next message", LoginScreenTest.shown(screen.findViewById(R.id.btnRight)).getContentDescription());
        LoginScreenTest.tap(screen.findViewById(R.id.btnRight));
        assertEquals("2 of 2", counter.getText().toString());
    }

    @Test
    public void aVoicemailsRecordingIsDownloadedAndPlays() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0)); // the phone's player: 5 s of sound
        MessageDetailActivity screen = details(MessageInfo.MessageType.VOICE);
        assertEquals("Download", ((android.widget.TextView) screen.findViewById(R.id.playback_btnDownload)).getText().toString());
        LoginScreenTest.tap(screen.findViewById(R.id.playback_btnDownload)); // without VMT nothing downloads by itself
        // The play button appears once the recording is downloaded.
        waitFor(() -> screen.findViewById(R.id.playback_btnPlay).isShown());

        assertEquals("Play", playWord(screen));
        LoginScreenTest.tap(screen.findViewById(R.id.playback_btnPlay));
        // Progress above 0 on the seek bar shows that playback started.
        waitFor(() -> ((android.widget.SeekBar) screen.findViewById(R.id.playback_seekbar)).getProgress() > 0);
        assertEquals("Pause", playWord(screen));
    }

    private static String playWord(MessageDetailActivity screen) {
        return ((android.widget.TextView) LoginScreenTest.shown(screen.findViewById(R.id.playback_btnPlay).findViewById(R.id.text))).getText().toString();
    }

    @Test
    public void aVoicemailShowsItsTranscriptWhichADoubleTapOpens() throws Exception {
        // The name contains "Transcript", so setUp turned VMT on and the transcript is available.
        MessageDetailActivity screen = details(MessageInfo.MessageType.VOICE);
        android.widget.TextView transcript = (android.widget.TextView) screen.findViewById(R.id.transcript_content);
        waitFor(() -> "Call me back".contentEquals(transcript.getText()));

        long t = android.os.SystemClock.uptimeMillis();
        // Two DOWN and UP pairs 100 ms apart, each held for 50 ms at the same point: a double tap.
        for (int i = 0; i < 2; i++) {
            transcript.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 100, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
            transcript.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 100 + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        }
        TranscriptionDetailActivity full = Robolectric.buildActivity(TranscriptionDetailActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Call me back", ((android.widget.TextView) full.findViewById(R.id.transcriptionText)).getText().toString());
    }

    @Test
    public void aFaxOpensItsDetailsAndViewOpensItsDocument() throws Exception {
        MessageDetailActivity screen = details(MessageInfo.MessageType.FAX);
        assertTrue(screen.findViewById(R.id.messages_details_fax).isShown());
        // Reads the read status of the first fax record that the server returns.
        Callable<String> read = () -> server(me, STORE + "?messageType=Fax").getAsJsonArray("records").get(0)
                .getAsJsonObject().get("readStatus").getAsString();
        waitFor(() -> read.call().equals("Read"));
        LoginScreenTest.tap(screen.findViewById(R.id.btnTopRightFirstImage));
        waitFor(() -> read.call().equals("Unread"));
        LoginScreenTest.tap(screen.findViewById(R.id.btnTopRightFirstImage));
        waitFor(() -> read.call().equals("Read"));
        // The load button fetches the document; View appears once it is stored.
        LoginScreenTest.tap(screen.findViewById(R.id.btnLoad));
        waitFor(() -> screen.findViewById(R.id.btnView).isShown());

        assertTrue(LoginScreenTest.shown(screen.findViewById(R.id.btnView)).findViewById(R.id.text).isShown());
        LoginScreenTest.tap(screen.findViewById(R.id.btnView));
        // View starts the PDF preview, which is then built from the recorded intent.
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(PDFPreviewActivity.class.getName(), preview.getComponent().getClassName());
        Robolectric.buildActivity(PDFPreviewActivity.class, preview).setup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the renderer's licence: "cannot open"
    }

    @Test
    public void detailsCloseWhenTheirMessageIsDeletedElsewhereAndNoneFollows() throws Exception {
        MessageDetailActivity voicemail = details(MessageInfo.MessageType.VOICE); // "2 of 2": the last of the list
        MessageDetailActivity fax = details(MessageInfo.MessageType.FAX); // "1 of 2"

        // The voicemail goes first: its details close, and the fax's details renumber to 1 of 1.
        deleteElsewhere("VoiceMail");
        waitFor(() -> rows() == 2);
        waitFor(voicemail::isFinishing);
        waitFor(() -> "1 of 1".contentEquals(((TextView) fax.findViewById(R.id.message_counter)).getText()));
        assertFalse(fax.isFinishing());

        // Then the fax goes, which leaves only the text; the fax's details close too.
        deleteElsewhere("Fax"); // and then the list's last message
        waitFor(() -> rows() == 1);
        waitFor(fax::isFinishing);
    }

    /** Another client of the account deletes the newest message of this type, and the server's notice of it syncs the app. */
    private void deleteElsewhere(String type) throws Exception {
        // The same password grant as server(), made on behalf of the account itself.
        HttpURLConnection token = (HttpURLConnection) new URL(serverUrl + "/restapi/oauth/token").openConnection();
        token.setDoOutput(true);
        token.getOutputStream().write(("grant_type=password&username=" + URLEncoder.encode(me.phone, "UTF-8")
                + "&extension=" + me.extension + "&password=" + me.password).getBytes(StandardCharsets.UTF_8));
        String bearer = JsonParser.parseReader(new InputStreamReader(token.getInputStream(), StandardCharsets.UTF_8))
                .getAsJsonObject().get("access_token").getAsString();
        // Deletes the first record the server lists for the type and expects 204, No Content.
        HttpURLConnection delete = (HttpURLConnection) new URL(serverUrl + STORE + "/" + server(me, STORE + "?messageType=" + type)
                .getAsJsonArray("records").get(0).getAsJsonObject().get("id").getAsString()).openConnection();
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty("Authorization", "Bearer " + bearer);
        assertEquals(204, delete.getResponseCode());
        Bundle push = new Bundle();
        push.putString("event", "/restapi/v1.0/account/~/extension/" + me.extensionId + "/message-store");
        // The body reports one updated message of this type and none new.
        push.putString("body", "{\"extensionId\":\"" + me.extensionId + "\",\"changes\":[{\"type\":\"" + type + "\",\"newCount\":0,\"updatedCount\":1}]}");
        Robolectric.setupService(RCGcmListenerService.class).onMessageReceived(new RemoteMessage(push));
    }

    /** Opens the details of the list's row of this type, with the storage that its files need mounted and allowed. */
    private MessageDetailActivity details(MessageInfo.MessageType type) throws Exception {
        // External storage is set to mounted and the permissions are granted before the screen is
        // built, so its file work can run.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Opens the details of the first row of the type among the 3 seeded rows.
        return Robolectric.buildActivity(MessageDetailActivity.class, tapRow(type, 3)).setup().get();
    }

    private String voicemailReadStatus() throws Exception {
        // The first voicemail record the server returns.
        return server(me, STORE + "?messageType=VoiceMail").getAsJsonArray("records").get(0)
                .getAsJsonObject().get("readStatus").getAsString();
    }

    @Test
    public void aNewTextToTwoRecipientsIsSentToEach() throws Exception {
        CreateNewMessage screen = compose();
        addRecipient(screen, ANN);
        addRecipient(screen, "+16505550122");
        ((EditText) screen.findViewById(R.id.message_edittext)).setText("Meeting at 3");
        screen.findViewById(R.id.send_sms_btn).performClick();

        // One outbound record per recipient: 2 records.
        waitFor(() -> server(me, STORE + "?direction=Outbound").getAsJsonArray("records").size() == 2
                && SyncStatus.isTextOutboxClear());
        // A TreeSet sorts the numbers, so the check does not depend on the order the server
        // returns them in.
        java.util.Set<String> recipients = new java.util.TreeSet<>();
        for (com.google.gson.JsonElement sent : server(me, STORE + "?direction=Outbound").getAsJsonArray("records")) {
            assertEquals("Meeting at 3", sent.getAsJsonObject().get("subject").getAsString());
            recipients.add(sent.getAsJsonObject().getAsJsonArray("to").get(0).getAsJsonObject().get("phoneNumber").getAsString());
        }
        assertEquals("[" + ANN + ", +16505550122]", recipients.toString());
    }

    /** Two new texts and their push: the list and, while the main screen is shown, the tab bar's Messages counter follow; a text's notification opens its conversation. */
    @Test
    public void aPushOfANewTextRefreshesTheListAndItsNotificationOpensTheConversation() throws Exception {
        showMessagesTab(3);
        // The Messages counter is found by the tab's tag, its ordinal in the bottom menu.
        TextView counter = (TextView) main.findViewById(R.id.main_bottom_menu)
                .findViewWithTag(IxleVanMain.MenuTab.Messages.ordinal()).findViewById(R.id.tab_indicator_counter);
        // The expected counter text is computed before the push: the current count plus 2.
        String twoMore = String.valueOf(IxleVanMain.getMessageCount(app) + 2);

        server.receiveMessage(me, "SMS", "+16505550144", "Running late");
        server.receiveMessage(me, "SMS", "+16505550155", "Here now");
        Bundle push = new Bundle();
        push.putString("event", "/restapi/v1.0/account/~/extension/" + me.extensionId + "/message-store");
        push.putString("body", "{\"extensionId\":\"" + me.extensionId
                + "\",\"changes\":[{\"type\":\"SMS\",\"newCount\":2,\"updatedCount\":0}]}");
        Robolectric.setupService(RCGcmListenerService.class).onMessageReceived(new RemoteMessage(push));
        // Waits for all three at once: 5 rows, the counter shown and the counter equal to the old
        // count plus 2.
        waitFor(() -> rows() == 5 && counter.isShown() && twoMore.equals(counter.getText().toString()));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] text = new Notification[1];
        waitFor(() -> {
            for (android.service.notification.StatusBarNotification sbn : notifications.getActiveNotifications()) {
                // The text's notification is found by its body among the active notifications.
                if ("Running late".equals(String.valueOf(sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    text[0] = sbn.getNotification();
                }
            }
            return text[0] != null;
        });
        // The notification's tap intent goes to MessagesNotification, which starts the
        // conversation; both are built by hand.
        Robolectric.buildActivity(MessagesNotification.class, shadowOf(text[0].contentIntent).getSavedIntent()).setup();
        TextMessages conversation = Robolectric.buildActivity(TextMessages.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> shows(conversation, "Running late"));
    }

    @Test
    public void aPhotoPickedFromTheLibraryGoesOutAsAnMms() throws Exception {
        CreateNewMessage screen = compose();
        addRecipient(screen, ANN);

        // the phone's gallery: one photo in the media store
        java.io.File photo = new java.io.File(app.getFilesDir(), "DCIM/beach.jpg");
        photo.getParentFile().mkdirs();
        java.nio.file.Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // Registers a provider under the "media" authority whose every query returns one fixed
        // row. The row's six values must line up with the columns the picker asks for. Inserts,
        // updates and deletes do nothing.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", new android.content.ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(android.net.Uri uri, String[] columns, String selection, String[] args, String order) {
                android.database.MatrixCursor images = new android.database.MatrixCursor(columns);
                images.addRow(new Object[]{photo.getPath(), "beach.jpg", 1L, "image/jpeg", 4L, 1L});
                return images;
            }

            @Override
            public String getType(android.net.Uri uri) {
                return "image/jpeg";
            }

            @Override
            public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
                return null;
            }

            @Override
            public int delete(android.net.Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
                return 0;
            }
        });

        // The compose screen's main floating button starts the image picker.
        viewIn(screen.getWindow().getDecorView(), com.ixlevan.android.mms.fabspeeddial.FabSpeedDial.class).getMainFab().performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        com.ixlevan.android.mms.imagepicker.ImagePickerActivity picker = Robolectric.buildActivity(
                com.ixlevan.android.mms.imagepicker.ImagePickerActivity.class, open).setup().get();
        LoginScreenTest.idle(500);
        android.support.v7.widget.RecyclerView albums = viewIn(picker.getWindow().getDecorView(), android.support.v7.widget.RecyclerView.class);
        // Opens the first album, then checks the first photo in the grid.
        albums.findViewHolderForAdapterPosition(0).itemView.performClick();
        LoginScreenTest.idle(500);
        android.view.View grid = picker.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        viewIn(grid, android.widget.CheckBox.class).performClick();
        // The badge button ends the pick and sets the picker's result.
        viewIn(picker.getWindow().getDecorView(), com.ixlevan.android.mms.fab.BadgeFAB.class).performClick();
        // Hands the picker's result back to the compose screen, which then starts the conversation
        // that sends the MMS.
        shadowOf(screen).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Robolectric.buildActivity(TextMessages.class, shadowOf(app).getNextStartedActivity()).setup();

        waitFor(() -> server(me, STORE + "?direction=Outbound").getAsJsonArray("records").size() == 1
                && SyncStatus.isTextOutboxClear());
        JsonObject mms = server(me, STORE + "?direction=Outbound").getAsJsonArray("records").get(0).getAsJsonObject();
        assertEquals(ANN, mms.getAsJsonArray("to").get(0).getAsJsonObject().get("phoneNumber").getAsString());
        // The sent record carries one image/jpeg attachment.
        assertEquals("image/jpeg", mms.getAsJsonArray("attachments").get(0).getAsJsonObject().get("contentType").getAsString());
    }

    /** A picked photo that is gone by the time the text goes out fails the text instead of sending it without the photo. */
    @Test
    public void aTextWhosePickedPhotoIsGoneFailsInsteadOfGoingOutWithoutIt() throws Exception {
        CreateNewMessage screen = compose();
        addRecipient(screen, ANN);
        ((EditText) screen.findViewById(R.id.message_edittext)).setText("Look at this");
        viewIn(screen.getWindow().getDecorView(), com.ixlevan.android.mms.fabspeeddial.FabSpeedDial.class).getMainFab().performClick();
        java.util.ArrayList<String> picked = new java.util.ArrayList<>();
        // The path of a file that was never created.
        picked.add(new java.io.File(app.getFilesDir(), "DCIM/gone.jpg").getPath());
        // Feeds the compose screen a picker result under the selector's result key without running
        // the picker, so the picked path is gone from the start.
        shadowOf(screen).receiveResult(shadowOf(app).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("K_SA_SELECTOR_RESULTS", picked));
        TextMessages conversation = Robolectric.buildActivity(TextMessages.class, shadowOf(app).getNextStartedActivity()).setup().get();

        // Waits for a text in the conversation with a nonzero error status, and then for the
        // outbox to clear.
        waitFor(() -> {
            ListView texts = (ListView) conversation.findViewById(R.id.text_messages_list);
            for (int i = 0; i < texts.getCount(); i++) {
                if (texts.getItemAtPosition(i) instanceof TextMessage && ((TextMessage) texts.getItemAtPosition(i)).errorStatus != 0) {
                    return SyncStatus.isTextOutboxClear();
                }
            }
            return false;
        });
        // Nothing reached the server.
        assertEquals(0, server(me, STORE + "?direction=Outbound").getAsJsonArray("records").size());
    }

    @Test
    public void aGroupTextToTwoColleaguesGoesOutAsOnePagerMessageAndItsConversationShows() throws Exception {
        CreateNewMessage screen = compose();
        // Extensions 102 and 103 are the colleague accounts that setUp added.
        addRecipient(screen, "102");
        addRecipient(screen, "103");
        ((EditText) screen.findViewById(R.id.message_edittext)).setText("Standup moved");
        screen.findViewById(R.id.send_sms_btn).performClick();
        TextMessages conversation = Robolectric.buildActivity(TextMessages.class, shadowOf(app).getNextStartedActivity()).setup().get();

        waitFor(() -> server(me, STORE + "?direction=Outbound").getAsJsonArray("records").size() == 1
                && SyncStatus.isTextOutboxClear());
        JsonObject sent = server(me, STORE + "?direction=Outbound").getAsJsonArray("records").get(0).getAsJsonObject();
        // The server holds one Pager record addressed to both.
        assertEquals("Pager", sent.get("type").getAsString());
        assertEquals(2, sent.getAsJsonArray("to").size());
        waitFor(() -> shows(conversation, "Standup moved"));
        // The group conversation adds a fourth row to the three seeded.
        showMessagesTab(4);
    }

    @Test
    public void aTextGoesOutFromTheSecondOfTwoNumbersWhenPicked() throws Exception {
        CreateNewMessage screen = compose();
        // The name contains "TwoNumbers", so the account has two lines; tapping the From area
        // opens a dialog listing them.
        screen.findViewById(R.id.from_info_layout).performClick();
        ListView numbers = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview);
        java.util.Set<String> shown = new java.util.TreeSet<>();
        for (int i = 0; i < numbers.getCount(); i++) {
            shown.add(((android.widget.TextView) numbers.getAdapter().getView(i, null, numbers).findViewById(android.R.id.text1)).getText().toString());
        }
        // Both numbers are shown in local canonical form.
        assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList(PhoneParserProvider.formatLocalCanonical(me.phone),
                PhoneParserProvider.formatLocalCanonical(SECOND))), shown);
        for (int i = 0; i < numbers.getCount(); i++) {
            // Picks the entry whose number is SECOND.
            if (((AccountPhoneNumbers.SenderEntry) numbers.getItemAtPosition(i)).phoneNumber.equals(SECOND)) {
                numbers.performItemClick(null, i, i);
            }
        }
        addRecipient(screen, ANN);
        ((EditText) screen.findViewById(R.id.message_edittext)).setText("From my other line");
        screen.findViewById(R.id.send_sms_btn).performClick();
        Robolectric.buildActivity(TextMessages.class, shadowOf(app).getNextStartedActivity()).setup();

        waitFor(() -> server(me, STORE + "?direction=Outbound").getAsJsonArray("records").size() == 1
                && SyncStatus.isTextOutboxClear());
        JsonObject sent = server(me, STORE + "?direction=Outbound").getAsJsonArray("records").get(0).getAsJsonObject();
        // The server's record was sent from SECOND.
        assertEquals(SECOND, sent.getAsJsonObject("from").get("phoneNumber").getAsString());
    }

    @Test
    public void aTextLeftInTheComposeScreenIsThereWhenItOpensAgain() throws Exception {
        CreateNewMessage screen = compose();
        addRecipient(screen, ANN);
        ((EditText) screen.findViewById(R.id.message_edittext)).setText("Half a thought");
        composing.pause().stop().destroy(); // the user leaves the screen

        // Reopening the compose screen restores the unsent text.
        screen = compose();
        assertEquals("Half a thought", ((EditText) screen.findViewById(R.id.message_edittext)).getText().toString());
    }

    /** The add button's menu offers New fax beside New text: it opens the fax screen. */
    @Test
    public void theAddButtonsNewFaxOpensTheFaxScreen() throws Exception {
        // The add button opens a menu; its second item, index 1, is New fax.
        LoginScreenTest.tap(fragment.getView().findViewById(R.id.btnTopRightSecondImage));
        LoginScreenTest.tap(viewIn(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class).getChildAt(1));
        LoginScreenTest.idle(200); // a list clicks its row once the press has shown
        assertEquals(com.ixlevan.android.faxout.FaxOutMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A text, then one to two numbers, from the Text section in More: each reaches the server and keeps its conversation. */
    @Test
    public void theTextSectionInMoreSendsAText() throws Exception {
        android.view.View text = textSection();
        sendFromTextSection(text, "From the Text section", "+16505550144");
        // Sending starts the conversation screen, which is built by hand as in the other send
        // tests.
        Robolectric.buildActivity(TextMessages.class, shadowOf(app).getNextStartedActivity()).setup();
        waitFor(() -> server(me, STORE + "?direction=Outbound").getAsJsonArray("records").size() == 1
                && SyncStatus.isTextOutboxClear());
        JsonObject sent = server(me, STORE + "?direction=Outbound").getAsJsonArray("records").get(0).getAsJsonObject();
        assertEquals("From the Text section", sent.get("subject").getAsString());

        text = textSection();
        // Reopened after a send, the section starts empty: no recipients and no text.
        assertEquals(0, ((ExpandableEditText) text.findViewById(R.id.edit_contact_area)).getContacts().size());
        assertEquals("", ((EditText) text.findViewById(R.id.message_edittext)).getText().toString());
        // Adding the second recipient shows the several-recipients tip.
        sendFromTextSection(text, "To you both", ANN, "+16505550155");
        // the tip for several recipients, shown at the second one: its OK closes it
        android.app.Dialog tip = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals(app.getString(R.string.create_messages_tip_dialog_title), viewIn(tip.getWindow().getDecorView(), TextView.class).getText().toString());
        LoginScreenTest.tap(viewIn(tip.getWindow().getDecorView(), android.widget.Button.class));
        assertFalse(tip.isShowing());
        // One text earlier and one per recipient now make 3 outbound records.
        waitFor(() -> server(me, STORE + "?direction=Outbound").getAsJsonArray("records").size() == 3
                && SyncStatus.isTextOutboxClear());
        showMessagesTab(5); // Ann's, the voicemail, the fax, +16505550144's and +16505550155's

        // after the tip, a text to one shows no hint, a text to two shows the tip's words
        text = textSection();
        android.view.View hint = text.findViewById(R.id.hint_container);
        // After the tip was closed once, one recipient shows no hint and a second shows the tip's
        // words inline.
        addRecipient(text, ANN);
        assertFalse(hint.isShown());
        addRecipient(text, "+16505550155");
        assertEquals(app.getString(R.string.create_messages_tip_dialog_content), ((TextView) LoginScreenTest.shown(viewIn(hint, TextView.class))).getText().toString());
    }

    /** Opens the Text section from More and returns its view. */
    private android.view.View textSection() throws InterruptedException {
        main.onTabClick(IxleVanMain.MenuTab.More.ordinal());
        LoginScreenTest.idle(500);
        // The More fragment is found by its tag "More".
        ListView more = (ListView) main.getSupportFragmentManager().findFragmentByTag("More").getView().findViewById(R.id.more_list);
        assertTrue(more.isShown());
        // Clicks the More item whose tab id is the Text tab's ordinal.
        for (int i = 0; i < more.getCount(); i++) {
            if (((com.ixlevan.android.AppSection) more.getItemAtPosition(i)).getTabId() == IxleVanMain.MenuTab.Text.ordinal()) {
                more.performItemClick(null, i, i);
            }
        }
        LoginScreenTest.idle(500);
        // The Text section's fragment is found by its tag "Text".
        return main.getSupportFragmentManager().findFragmentByTag("Text").getView();
    }

    /** Types the recipients and the text into the Text section and taps its shown send button. */
    private static void sendFromTextSection(android.view.View text, String body, String... recipients) throws InterruptedException {
        for (String recipient : recipients) {
            addRecipient(text, recipient);
        }
        ((EditText) text.findViewById(R.id.message_edittext)).setText(body);
        // The send button must be shown, and its label must read Send, before it is clicked.
        assertTrue(text.findViewById(R.id.send_sms_btn).isShown());
        assertEquals("Send", ((android.widget.TextView) LoginScreenTest.shown(((android.view.View) text.findViewById(R.id.send_sms_btn).getParent()).findViewById(R.id.text))).getText().toString());
        text.findViewById(R.id.send_sms_btn).performClick();
    }

    /** Types a recipient into the compose screen's To field and moves on, as the keyboard's Next does. */
    private static void addRecipient(CreateNewMessage screen, String to) throws InterruptedException {
        addRecipient(screen.getWindow().getDecorView(), to);
    }

    /** The same in a view holding the To field, as the Text section's. */
    private static void addRecipient(android.view.View screen, String to) throws InterruptedException {
        ExpandableEditText field = (ExpandableEditText) screen.findViewById(R.id.edit_contact_area);
        // Typed into the field's input, then committed as a recipient by the keyboard's Next
        // action.
        field.getInputView().requestFocus();
        field.getInputView().setText(to);
        field.getInputView().onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // Gives the field time to turn the typed text into a recipient.
        LoginScreenTest.idle(200);
    }

    /** The tab's add button opens the compose screen (through its menu when faxes are offered too). */
    private CreateNewMessage compose() throws InterruptedException {
        LoginScreenTest.tap(fragment.getView().findViewById(R.id.btnTopRightSecondImage));
        Intent compose = shadowOf(app).getNextStartedActivity();
        // When the add button started nothing directly, it opened the menu offered with faxes,
        // whose first item is New text.
        if (compose == null) {
            LoginScreenTest.tap(viewIn(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class).getChildAt(0));
            LoginScreenTest.idle(200);
            compose = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(CreateNewMessage.class.getName(), compose.getComponent().getClassName());
        // setup takes the screen through create, start and resume; its controller is kept in
        // composing.
        composing = Robolectric.buildActivity(CreateNewMessage.class, compose).setup();
        return composing.get();
    }
}
