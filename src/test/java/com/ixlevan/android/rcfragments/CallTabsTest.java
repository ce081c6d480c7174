/*
 * Drives the call-related tabs of IxleVanMain (call log, keypad, conferencing and park locations)
 * against a LocalRestServer, signing in through LoginScreenTest in each test. Tests seed the
 * server account with calls, numbers or settings before sign-in. They then act through views and
 * check rows on screen, stored call-log rows, started activities and server state. A call placed
 * by a tap is followed with ringOut, which runs CallValidator and then RingOutCall until that
 * screen sets a result. waitFor and LoginScreenTest.idle let background work finish between steps.
 * setUp gives each test a fresh server and account, and tearDown stops the server.
 */
package com.ixlevan.android.rcfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import com.google.firebase.messaging.RemoteMessage;
import com.ixlevan.android.calllog.CallLogNotificationActivity;
import com.ixlevan.android.gcm.RCGcmListenerService;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import com.ixlevan.android.calllog.SetFilterActivity;
import com.ixlevan.android.provider.UriHelper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.conference2.ConferenceDataStore;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.ringout.RingOutCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalAccount;
import localserver.LocalRestServer;

/** The call tabs of IxleVanMain against the local server, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CallTabsTest {
    /**
     * Callers' numbers in E.164 form. Rows show them formatted, so the checks match on a trailing
     * "555-0111" or "555-0122".
     */
    private static final String ANN = "+16505550111";
    private static final String BOB = "+16505550122";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalRestServer server;
    /**
     * The signed-in account, seeded by each test before it signs in.
     */
    private LocalAccount me;

    @Before
    public void setUp() throws Exception {
        server = LocalRestServer.start(0);
        me = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
        // CALL_PHONE and READ_PHONE_STATE are granted before any screen starts, for the call
        // screens the tests reach.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Adds an inbound phone call to this account's log on the server. result is the server's word,
     * "Missed" or "Accepted" here. The call comes from the given number to the account's phone and
     * lasts 65 seconds, which the call log describes as 1 minute 5 seconds.
     */
    private void call(String result, String from) {
        server.addCall(me, JsonParser.parseString("{\"direction\":\"Inbound\",\"action\":\"Phone Call\",\"result\":\"" + result
                + "\",\"duration\":65,\"from\":{\"phoneNumber\":\"" + from + "\"},\"to\":{\"phoneNumber\":\"" + me.phone + "\"}}").getAsJsonObject());
    }

    /** Signs in with outgoing calls through RingOut, as the VoIP settings' outgoing-calls switch turned off leaves them. */
    private IxleVanMain signedIn() throws Exception {
        IxleVanMain main = LoginScreenTest.signedIn(server, me);
        // Set after sign-in. The taps that place calls are then followed through CallValidator to
        // RingOutCall by ringOut.
        RcmProviderHelper.setUserVoipFlag(app, false);
        return main;
    }

    /** Opens the tab; returns the tab's view. */
    private View open(IxleVanMain main, IxleVanMain.MenuTab tab) throws Exception {
        // onTabClick takes the tab's index, which is the enum ordinal. Two seconds of idling let
        // the fragment load, and the fragment is then found by the tag that is the tab's toString.
        main.onTabClick(tab.ordinal());
        LoginScreenTest.idle(2000);
        return main.getSupportFragmentManager().findFragmentByTag(tab.toString()).getView();
    }

    /** The labels of the call log's rows on screen. */
    private static List<String> rows(View tab) {
        // Only children that have a call label count, so header views and rows without one are
        // skipped. Only children the list has laid out are seen.
        ListView list = (ListView) tab.findViewById(R.id.text_messages_list);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.call_log_list_item_label);
            if (label != null) {
                labels.add(label.getText().toString());
            }
        }
        return labels;
    }

    /** Picks an item of the title bar's drop-down as a user does. */
    private static void pickFilter(View tab, int position) throws Exception {
        // Tapping the title opens the filter popup, which is the application's latest popup
        // window. Its first ListView holds the items, and in these tests position 0 is All and 1
        // is Missed.
        tab.findViewById(R.id.title_layout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        // The click carries no view, and the position is passed as the id too.
        items.performItemClick(null, position, position);
        LoginScreenTest.idle(1000);
    }

    /**
     * Depth-first search, root included, for the first view of the type. It returns null when none
     * is found, and the loop condition ends the search at once for a view that is not a ViewGroup.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Follows a call that a tap placed: CallValidator, then RingOutCall to its result. */
    private static RingOutCall ringOut(Activity from) throws Exception {
        // A tap that places a call first starts CallValidator. Its class is read from the started
        // intent, and it is launched with that same intent.
        Intent validate = shadowOf(from).getNextStartedActivity();
        Activity validator = Robolectric.buildActivity(Class.forName(validate.getComponent().getClassName()).asSubclass(Activity.class), validate).setup().get();
        // CallValidator in turn must start RingOutCall.
        Intent call = shadowOf(validator).getNextStartedActivity();
        assertEquals(RingOutCall.class.getName(), call.getComponent().getClassName());
        RingOutCall screen = Robolectric.buildActivity(RingOutCall.class, call).setup().get();
        // Polls up to 300 times with 100 ms idles, about 30 seconds, until RingOutCall sets a
        // result code other than 0. The tests then expect 1.
        for (int i = 0; i < 300 && shadowOf(screen).getResultCode() == 0; i++) {
            LoginScreenTest.idle(100);
        }
        return screen;
    }

    @Test
    public void callLogListsAllOrMissedCallsAndSearches() throws Exception {
        // One missed and one accepted call, so the All filter lists both.
        call("Missed", ANN);
        call("Accepted", BOB);
        View tab = open(signedIn(), IxleVanMain.MenuTab.Calllog);
        assertEquals(2, rows(tab).size());
        ListView list = (ListView) tab.findViewById(R.id.text_messages_list);
        // The first row after the headers describes its call's duration: the 65 seconds from
        // call() read as "1 minute 5 seconds".
        assertTrue(list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.call_log_list_item_locationAndTime)
                .getContentDescription().toString().endsWith(", 1 minute 5 seconds"));

        // The Missed filter keeps only Ann's call.
        pickFilter(tab, 1);
        assertEquals(1, rows(tab).size());
        assertTrue(rows(tab).get(0).endsWith("555-0111"));

        pickFilter(tab, 0);
        ((EditText) tab.findViewById(R.id.search_bar_edit)).setText("+1650555012");
        LoginScreenTest.idle(1000);
        assertEquals(1, rows(tab).size());
        assertTrue(rows(tab).get(0).endsWith("555-0122"));

        // the search stays while the filter changes: the missed calls among its hits
        pickFilter(tab, 1);
        LoginScreenTest.shown(list);
        // Bob's call was accepted, so the Missed filter over the search's one hit shows no rows.
        assertEquals(0, rows(tab).size());
        ((EditText) tab.findViewById(R.id.search_bar_edit)).setText("+1650555011");
        LoginScreenTest.idle(1000);
        pickFilter(tab, 0);
        LoginScreenTest.shown(list);
        assertEquals(1, rows(tab).size());
        assertTrue(rows(tab).get(0).endsWith("555-0111"));
    }

    @Test
    public void aSearchWithNoHitsKeepsItsBarAndSaysNoResults() throws Exception {
        call("Missed", ANN);
        View tab = open(signedIn(), IxleVanMain.MenuTab.Calllog);
        EditText search = (EditText) tab.findViewById(R.id.search_bar_edit);
        // "+1999" matches neither number in the log.
        search.setText("+1999");
        LoginScreenTest.idle(1000);
        assertEquals(0, rows(tab).size());
        // The search bar stays on screen even when nothing matches.
        LoginScreenTest.shown(search);
        TextView none = (TextView) tab.findViewById(R.id.no_messages_indicator);
        assertEquals(app.getString(R.string.calllog_no_results_found), none.getText().toString());
    }

    /** Touches the tab's word in the tab bar, which stands centred in its tab and apart from its neighbours'; returns the tab's view. */
    private static View openByItsWord(IxleVanMain main, IxleVanMain.MenuTab tab) throws Exception {
        // The row of tab items inside the bottom menu.
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.main_bottom_menu).findViewById(R.id.content_layout);
        // The least gap between two neighbouring words, 8 dp in pixels. At density 2 that is 16
        // px.
        float gap = 8 * main.getResources().getDisplayMetrics().density;
        for (int i = 0; i < bar.getChildCount(); i++) {
            TextView word = (TextView) bar.getChildAt(i).findViewById(R.id.tab_main_text);
            // The word's centre is within 1 px of its item's centre. Both sides are measured in
            // the item's own coordinates: half the item's width against the word's left plus half
            // its width.
            assertEquals(bar.getChildAt(i).getWidth() / 2f, word.getLeft() + word.getWidth() / 2f, 1);
            if (i > 0) {
                TextView before = (TextView) bar.getChildAt(i - 1).findViewById(R.id.tab_main_text);
                // Compares where the previous word's text ends with where this word's text starts,
                // in window coordinates. Measuring the drawn text rather than the view bounds is
                // what must leave more than the gap.
                assertTrue(wordEdge(before, false) + gap < wordEdge(word, true));
            }
        }
        // Items are tagged with their tab's ordinal. The touch lands on the word, and the tab must
        // then be current.
        LoginScreenTest.tap(bar.findViewWithTag(tab.ordinal()).findViewById(R.id.tab_main_text));
        LoginScreenTest.idle(2000);
        assertEquals(tab, main.getCurrentTab());
        return main.getSupportFragmentManager().findFragmentByTag(tab.toString()).getView();
    }

    /** Where the word's text starts or ends in the window. */
    private static float wordEdge(TextView word, boolean start) {
        int[] at = new int[2];
        word.getLocationInWindow(at);
        return at[0] + word.getCompoundPaddingLeft() + (start ? word.getLayout().getLineLeft(0) : word.getLayout().getLineRight(0));
    }

    @Test
    public void tappingACallRingsTheNumberBack() throws Exception {
        call("Missed", ANN);
        IxleVanMain main = signedIn();
        View tab = openByItsWord(main, IxleVanMain.MenuTab.Calllog);
        ListView list = (ListView) tab.findViewById(R.id.text_messages_list);
        // Index of the first call row among the list's children, past any header views.
        int row = list.getHeaderViewsCount();
        // the "More info" word under the details button opens the call's details, as the button does
        TextView moreInfo = (TextView) list.getChildAt(row).findViewById(R.id.call_log_detail_item_text);
        // The word under the details button is the "More info" string, and tapping it starts the
        // details screen.
        assertEquals(app.getString(R.string.accessibility_message_more_info), moreInfo.getText().toString());
        LoginScreenTest.tap(moreInfo);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(CommonEventDetailActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries event detail type 2 and the light-blue flag set to true.
        assertEquals(2, details.getIntExtra("com.ixlevan.android.intent.extra.EVENT_DETAIL_TYPE", 0));
        assertTrue(details.getBooleanExtra("com.ixlevan.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE", false));
        // Tapping the row's label, not the details word, places the call back.
        LoginScreenTest.tap(list.getChildAt(row).findViewById(R.id.call_log_list_item_label));
        LoginScreenTest.idle(300); // the list clicks once the pressed state is shown

        RingOutCall screen = ringOut(main);
        // RingOutCall gets Ann's number as the number to call and ends with result code 1.
        assertEquals(ANN, screen.getIntent().getStringExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER"));
        assertEquals(1, shadowOf(screen).getResultCode());
    }

    /** The tab's counter in the bar, once it shows this count: at its tab's top end, as far from the end as the tab sets it. */
    private static void counts(IxleVanMain main, IxleVanMain.MenuTab tab, String count) throws Exception {
        // The tab's item in the bottom menu, found by its ordinal tag.
        View item = main.findViewById(R.id.main_bottom_menu).findViewWithTag(tab.ordinal());
        TextView counter = (TextView) item.findViewById(R.id.tab_indicator_counter);
        // Waits until the counter is shown with exactly this text, for example "1" for one unread
        // text.
        waitFor(() -> counter.isShown() && count.equals(counter.getText().toString()));
        LoginScreenTest.idle(100); // laid out
        LoginScreenTest.shown(counter);
        // The counter sits at the item's top edge, and its right edge is inset by its own right
        // margin. An item 200 px wide with a 10 px margin puts the counter's right at 190.
        assertEquals(0, counter.getTop());
        assertEquals(item.getWidth() - ((ViewGroup.MarginLayoutParams) counter.getLayoutParams()).rightMargin, counter.getRight());
    }

    /** On a tablet, where each tab is as wide as it needs, the tab bar's words stand apart; a touch on Calls lists the calls; a counter doesn't widen its tab. */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the words' real widths
    public void onATabletTheCallsWordOpensTheCallLog() throws Exception {
        call("Missed", ANN);
        // One missed call and one incoming text on the server before sign-in.
        server.receiveMessage(me, "SMS", ANN, "Lunch?");
        IxleVanMain main = signedIn();
        // Reaching Calls by its word lists the one call.
        assertEquals(1, rows(openByItsWord(main, IxleVanMain.MenuTab.Calllog)).size());
        // back on Messages, which syncs: the unread text's count, and the tab as wide as its word
        openByItsWord(main, IxleVanMain.MenuTab.Messages);
        counts(main, IxleVanMain.MenuTab.Messages, "1");
        View item = main.findViewById(R.id.main_bottom_menu).findViewWithTag(IxleVanMain.MenuTab.Messages.ordinal());
        // The Messages item is exactly as wide as its word, so the counter adds no width.
        assertEquals(item.findViewById(R.id.tab_main_text).getWidth(), item.getWidth());
    }

    /** Rows of the call log table in a folder (0 All, 1 Missed) of a type (0 personal, 1 company). */
    private int stored(int folder, int type) {
        // Counts stored call_log rows of one folder and log type. Both selection arguments are
        // passed as strings.
        android.database.Cursor c = app.getContentResolver().query(UriHelper.buildProviderUri("call_log"), null,
                "RCM_FOLDER = ? AND RCM_LOG_TYPE = ?", new String[]{String.valueOf(folder), String.valueOf(type)}, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Polls the condition with 100 ms idles, up to 300 times. It then checks the condition once
     * more, so a timeout fails with "timed out" instead of passing silently.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            LoginScreenTest.idle(100);
        }
        assertTrue("timed out", done.call());
    }

    private static CallLogsFragment callLog(IxleVanMain main) {
        // The call log fragment, found by the Calllog tab's tag. It is null if that tab was never
        // opened.
        return (CallLogsFragment) main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.Calllog.toString());
    }

    /** Pull down (refresh) and pull up (load more) end in the fragment's listener calls, as PullToRefresh makes them. */
    @Test
    public void pullingDownOrUpFetchesTheNewCalls() throws Exception {
        call("Accepted", BOB);
        IxleVanMain main = signedIn();
        final View tab = open(main, IxleVanMain.MenuTab.Calllog);
        // Waits for Bob's call before adding more, so the refresh below is what brings the next
        // one.
        waitFor(() -> rows(tab).size() == 1);

        // The new missed call exists only on the server until onDownRefresh fetches it. It is then
        // stored in folder 1, Missed, as type 0, personal.
        call("Missed", ANN);
        callLog(main).onDownRefresh();
        waitFor(() -> rows(tab).size() == 2 && stored(1, 0) == 1);
        // Ann's new call is the first row on screen.
        assertTrue(rows(tab).get(0).endsWith("555-0111"));

        call("Accepted", ANN);
        // A further call is fetched by loading more, making three rows.
        callLog(main).onUpLoad();
        waitFor(() -> rows(tab).size() == 3);
    }

    @Test
    public void clearingTheCallLogEmptiesItHereAndOnTheServer() throws Exception {
        call("Missed", ANN);
        IxleVanMain main = signedIn();
        final View tab = open(main, IxleVanMain.MenuTab.Calllog);
        waitFor(() -> rows(tab).size() == 1);

        // The first top-right button is the clear button, labelled with the clear-call-log title.
        View clear = tab.findViewById(R.id.btnTopRightFirstImage);
        assertEquals(app.getString(R.string.clear_call_log_title), LoginScreenTest.shown(clear).getContentDescription());
        LoginScreenTest.tap(clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the All and the Missed folders of the personal log end up empty.
        waitFor(() -> stored(0, 0) == 0 && stored(1, 0) == 0);
        // a refresh brings nothing back from the server
        callLog(main).onDownRefresh();
        LoginScreenTest.idle(2000);
        // The sum of stored rows and rows on screen is 0, so neither the store nor the list got
        // the call back.
        assertEquals(0, stored(0, 0) + rows(tab).size());
    }

    @Test
    public void theCompanyFilterShowsTheCallsOfTheAccount() throws Exception {
        // Grants the account the ReadCompanyCallLog permission, which the company filter below
        // relies on.
        me.permissions.add("ReadCompanyCallLog");
        // A second extension, Ann, with its own missed call from Bob. The company log then holds
        // two calls.
        LocalAccount ann = server.addAccount(new LocalAccount(ANN, "102", "secret"));
        server.addCall(ann, JsonParser.parseString("{\"direction\":\"Inbound\",\"action\":\"Phone Call\",\"result\":\"Missed\","
                + "\"from\":{\"phoneNumber\":\"" + BOB + "\"},\"to\":{\"phoneNumber\":\"" + ANN + "\"}}").getAsJsonObject());
        call("Missed", ANN);
        IxleVanMain main = signedIn();
        final View tab = open(main, IxleVanMain.MenuTab.Calllog);
        waitFor(() -> rows(tab).size() == 1);

        // The second top-right button starts SetFilterActivity, which is built from the started
        // intent.
        tab.findViewById(R.id.btnTopRightSecondImage).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        SetFilterActivity filter = Robolectric.buildActivity(SetFilterActivity.class, next).setup().get();
        // Picks the company log and confirms with the right button.
        filter.findViewById(R.id.set_company).performClick();
        filter.onRightButtonClick();
        // Leaving for Messages and opening the call log again, then refreshing, brings the company
        // log. It shows as two type 1 rows in folder 0 and two rows on screen.
        main.onTabClick(IxleVanMain.MenuTab.Messages.ordinal());
        open(main, IxleVanMain.MenuTab.Calllog);
        callLog(main).onDownRefresh();
        waitFor(() -> stored(0, 1) == 2 && rows(tab).size() == 2);
    }

    /** A permission fetch clears the permission cache on its own thread as it ends: a read of the company filter's permission meanwhile still gets its answer. */
    @Test
    public void theCompanyPermissionIsReadWhileAPermissionFetchClearsItsCache() throws Exception {
        me.permissions.add("ReadCompanyCallLog");
        signedIn();
        // reading stops the clearing thread, and started lets the reads begin only once that
        // thread runs.
        final java.util.concurrent.atomic.AtomicBoolean reading = new java.util.concurrent.atomic.AtomicBoolean(true);
        final java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);
        Thread fetches = new Thread(() -> {
            started.countDown();
            // Clears the cache repeatedly until the reads are done.
            while (reading.get()) {
                com.ixlevan.android.status.PermissionControl.getInstance().clearCache(); // as each permission fetch does
            }
        });
        fetches.start();
        try {
            started.await();
            // Each of 1000 reads must still answer true while the cache is being cleared.
            for (int i = 0; i < 1000; i++) {
                assertTrue(com.ixlevan.android.status.PermissionControl.getInstance().isReadCompanyCallLogEnabled(app));
            }
        } finally {
            // Stopped and joined in finally, so the thread ends even when an assertion fails.
            reading.set(false);
            fetches.join();
        }
    }

    /** Types the number on the dial pad's keys, each showing its digit. */
    private static void dial(View pad, String digits) {
        // Key ids indexed by digit, so digit minus '0' picks the key: '6' picks R.id.six.
        int[] keys = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};
        for (char digit : digits.toCharArray()) {
            // Each key must show its digit before it is tapped.
            assertEquals(String.valueOf(digit), word(pad.findViewById(keys[digit - '0'])));
            LoginScreenTest.tap(pad.findViewById(keys[digit - '0']));
        }
    }

    /** The word shown on a key of the dial pad. */
    private static String word(View key) {
        // The label is the "text" view beside the key in its parent, and it must be shown before
        // it is read.
        return ((TextView) LoginScreenTest.shown(((View) key.getParent()).findViewById(R.id.text))).getText().toString();
    }

    /** Two-leg: the server rings the other phone, then the number, from the caller ID picked on the pad. */
    @Test
    public void theDialPadRingsOutFromAnotherPhoneWithThePickedCallerId() throws Exception {
        // A second number copied from the first, differing only in its phone number, so the caller
        // ID list offers two numbers.
        JsonObject second = me.phoneNumbers.get(0).deepCopy();
        second.addProperty("phoneNumber", "+16505550177");
        me.phoneNumbers.add(second);
        IxleVanMain main = signedIn();
        // The two-leg settings: RingOut mode 1 and the other phone to ring first.
        RcmProviderHelper.setRingoutMode(app, 1);
        RcmProviderHelper.saveRingoutAnotherPhone(app, "+16505550199");
        View pad = open(main, IxleVanMain.MenuTab.Ringout);
        dial(pad, "6505550111");
        // Non-digits are dropped because the digits field shows the number formatted.
        assertEquals("6505550111", ((TextView) pad.findViewById(R.id.digits)).getText().toString().replaceAll("[^0-9]", ""));
        pad.findViewById(R.id.caller_id_layout).performClick();
        // The caller ID dialog's list. Position 1 is the added number, which the pad then shows
        // formatted.
        ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        numbers.performItemClick(null, 1, 1);
        assertEquals("(650) 555-0177", ((TextView) pad.findViewById(R.id.caller_id_content)).getText().toString());
        LoginScreenTest.tap(pad.findViewById(R.id.btnCall));

        RingOutCall screen = ringOut(main);
        // The call carries the picked caller ID, the dialed number in E.164 form, and the other
        // phone as the number to ring from.
        assertEquals("+16505550177", screen.getIntent().getStringExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID"));
        assertEquals("+16505550111", screen.getIntent().getStringExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER"));
        assertEquals("+16505550199", screen.getIntent().getStringExtra("com.ixlevan.android.intent.extra.CALL_FROM_NUMBER"));
        assertEquals(1, shadowOf(screen).getResultCode());
    }

    /** One-leg: the server calls back on this phone's line, which then dials the login number; with caller ID Blocked it rings out from the login number. */
    @Test
    public void theDialPadRingsOutThroughThisPhone() throws Exception {
        IxleVanMain main = signedIn();
        View pad = open(main, IxleVanMain.MenuTab.Ringout);
        dial(pad, "6505550111");
        // The caller ID row is offered in this mode too.
        assertTrue(pad.findViewById(R.id.caller_id_layout).isShown());
        pad.findViewById(R.id.caller_id_layout).performClick();
        ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // The list's last item is Blocked.
        numbers.performItemClick(null, numbers.getAdapter().getCount() - 1, 0);
        assertEquals(app.getString(R.string.caller_id_blocked_text), ((TextView) pad.findViewById(R.id.caller_id_content)).getText().toString());
        // The call button's label in this mode is "Call".
        assertEquals("Call", word(pad.findViewById(R.id.btnCall)));
        LoginScreenTest.tap(pad.findViewById(R.id.btnCall));

        RingOutCall screen = ringOut(main);
        assertEquals(1, shadowOf(screen).getResultCode());
        // The server's recorded ring-out has a _from without the leading plus. With the plus
        // added, it is the login number.
        assertEquals(me.phone, "+" + server.ringOuts().values().iterator().next().get("_from").getAsString());
        // RingOutCall then starts an ACTION_CALL whose number is the login number.
        Intent dialed = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dialed.getAction());
        assertEquals(me.phone, dialed.getData().getSchemeSpecificPart());
    }

    /** Back on the Keypad from a call it placed, the Keypad's notice that VoIP is on again shows; its OK closes it. */
    @Test
    public void aCallFromTheDialPadEndsInTheVoipTurnedOnNotice() throws Exception {
        IxleVanMain main = signedIn();
        View pad = open(main, IxleVanMain.MenuTab.Ringout);
        dial(pad, "6505550111");
        LoginScreenTest.tap(pad.findViewById(R.id.btnCall));
        // Peeked, not taken, so ringOut still finds this intent. It is kept to deliver
        // CallValidator's result to the main screen.
        Intent validate = shadowOf(main).peekNextStartedActivity();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main); // the call's screens cover the Keypad
        RingOutCall call = ringOut(main);
        assertEquals(1, shadowOf(call).getResultCode());
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(call); // it closes
        shadowOf(main).receiveResult(validate, Activity.RESULT_OK, null); // CallValidator placed the call
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        // After the main screen resumes, the latest dialog is the VoIP notice.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(app.getString(R.string.call911_dlg_voip_auto_turn_on_title), shadowOf(notice).getTitle().toString());
        LoginScreenTest.idle(200); // laid out
        // Tapping its positive button closes it.
        LoginScreenTest.tap(notice.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(notice.isShowing());
    }

    @Test
    public void aMissedCallPushNotifiesAndItsTapOpensTheCallLog() throws Exception {
        IxleVanMain main = signedIn();
        // this phone's number, as the RingOut mode setting keeps it
        DeviceUtils.setDeviceNumber(app, "+16505550123");
        android.os.Bundle push = new android.os.Bundle();
        // The missed-calls event path for this extension. The other entries give the caller, name,
        // number called, session and time.
        push.putString("event", "/restapi/v1.0/account/~/extension/" + me.extensionId + "/missed-calls");
        push.putString("_from", ANN);
        push.putString("fromName", "Ann");
        push.putString("to", me.phone);
        push.putString("sessionId", "4711");
        push.putString("timestamp", String.valueOf(System.currentTimeMillis()));
        // Hands the push straight to the listener service as a RemoteMessage.
        Robolectric.setupService(RCGcmListenerService.class).onMessageReceived(new RemoteMessage(push));
        // The push stores one missed personal call and raises the Calls tab's counter to 1.
        waitFor(() -> stored(1, 0) == 1);
        counts(main, IxleVanMain.MenuTab.Calllog, "1"); // while the main screen is shown

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted is the missed call, titled with the caller's name.
        android.app.Notification missed = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ann", shadowOf(missed).getContentTitle().toString());
        // Starting the activity the notification's content intent saved turns the main screen to
        // the Calls tab.
        Robolectric.buildActivity(CallLogNotificationActivity.class, shadowOf(missed.contentIntent).getSavedIntent()).setup();
        LoginScreenTest.idle(1000);
        assertEquals(IxleVanMain.MenuTab.Calllog, main.getCurrentTab());
    }

    @Test
    public void conferencingShowsTheCodesJoinsAsHostAndInvites() throws Exception {
        IxleVanMain main = signedIn();
        final View tab = open(main, IxleVanMain.MenuTab.Conferencing);
        // Waits until the codes have loaded.
        waitFor(() -> ((TextView) tab.findViewById(R.id.conference_participant_number)).getText().length() > 0);
        assertEquals("(650) 555-0100", ((TextView) tab.findViewById(R.id.conference_dial_in_number)).getText().toString());
        // The expected codes are 100000 and 200000 plus the extension id. Extension 5, for
        // example, gives host 100005 and participant 200005.
        String host = String.valueOf(100000 + me.extensionId);
        String participant = String.valueOf(200000 + me.extensionId);
        // Spaces are removed because the codes are shown grouped.
        assertEquals(host, ((TextView) tab.findViewById(R.id.conference_host_access_number)).getText().toString().replace(" ", ""));
        assertEquals(participant, ((TextView) tab.findViewById(R.id.conference_participant_number)).getText().toString().replace(" ", ""));

        tab.findViewById(R.id.toggle_allow_join_before_host).performClick();
        // The toggle is saved in the extension's conference record as allowJoinBeforeHost 1.
        waitFor(() -> ConferenceDataStore.getConferenceRecord(app, me.extensionId, false).allowJoinBeforeHost == 1);

        tab.findViewById(R.id.conference_join_as_host).performClick();
        RingOutCall screen = ringOut(main);
        assertEquals(me.phone, screen.getIntent().getStringExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER"));
        assertEquals(1, shadowOf(screen).getResultCode());
        // one-leg: this phone dials the login number, then the host code as tones
        assertEquals(me.phone + ",," + host + "#", shadowOf(screen).getNextStartedActivity().getData().getSchemeSpecificPart());

        // Drains the started activities, so the next one read is the invite's.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the calls' screens
        }
        tab.findViewById(R.id.conference_invite).performClick();
        // The invite dialog's list of ways. Position 1 starts an ACTION_SENDTO whose text holds
        // the participant code.
        ListView ways = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        ways.performItemClick(null, 1, 1);
        LoginScreenTest.idle(2000);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).replace(" ", "").contains(participant));
    }

    @Test
    public void aCallParkedAtALocationIsNotPickedUpWithoutVoip() throws Exception {
        LocalAccount park = new LocalAccount("+16505550180", "801", "x");
        // Extension 801 is a park location, and Ann's call is parked at it.
        park.extensionType = "ParkLocation";
        server.addAccount(park);
        server.parkCall(park, ANN, "Ann");
        IxleVanMain main = signedIn();
        final ListView list = (ListView) open(main, IxleVanMain.MenuTab.ParkLocations).findViewById(R.id.park_list);
        // Waits for the one row and for its action to be enabled.
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.layout_action).isEnabled());
        View row = list.getChildAt(0);
        assertEquals(app.getString(R.string.park_ext, "801"), ((TextView) row.findViewById(R.id.tv_ext)).getText().toString());
        assertEquals(app.getString(R.string.pick_up_call_from, "Ann"), ((TextView) row.findViewById(R.id.tv_from)).getText().toString());

        assertTrue(row.findViewById(R.id.layout_action).isShown());
        row.findViewById(R.id.layout_action).performClick();
        // RingOut carries no park pickup: without VoIP the pickup fails and the call stays parked
        Intent validate = shadowOf(main).getNextStartedActivity();
        // CallValidator starts nothing for the pickup, so no RingOutCall runs.
        assertNull(shadowOf(Robolectric.buildActivity(com.ixlevan.android.ringout.CallValidator.class, validate).setup().get())
                .getNextStartedActivity());
        LoginScreenTest.idle(1000);
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(failed.isShowing());
        assertEquals(app.getString(R.string.pick_up_failed_message), shadowOf(failed).getMessage().toString());
        // The server recorded no ring-out.
        assertTrue(server.ringOuts().isEmpty());
        // The row still offers Ann's parked call.
        assertEquals(app.getString(R.string.pick_up_call_from, "Ann"), ((TextView) list.getChildAt(0).findViewById(R.id.tv_from)).getText().toString());
    }

    @Test
    public void theDialPadAddsTheTypedNumberAsANewContact() throws Exception {
        View pad = open(signedIn(), IxleVanMain.MenuTab.Ringout);
        dial(pad, "6505550111");
        // Add to contact opens a dialog whose create button starts the contact editor.
        pad.findViewById(R.id.add_to_contact).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.createbutton).performClick();

        // The editor is started from the application's queue, not the main screen's.
        Intent create = shadowOf(app).getNextStartedActivity();
        assertEquals(com.ixlevan.android.contacts.ContactEditActivity.class.getName(), create.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(com.ixlevan.android.contacts.ContactEditActivity.class, create).setup().get();
        // The dialed 6505550111 reaches the edit screen's phone field in E.164 form, which is
        // Ann's number.
        assertEquals(ANN, ((EditText) edit.findViewById(R.id.edit_phone)).getText().toString());
    }

    @Test
    public void anotherDialInNumberIsMadeTheDefault() throws Exception {
        // Two dial-in numbers, with New York as the default.
        me.set("conferencing", "{\"phoneNumber\":\"+12125550100\",\"hostCode\":\"111111\",\"participantCode\":\"222222\","
                + "\"phoneNumbers\":[{\"phoneNumber\":\"+16505550100\",\"location\":\"San Mateo\",\"default\":false,"
                + "\"hasGreeting\":true,\"country\":{\"id\":\"1\",\"isoCode\":\"US\"}},{\"phoneNumber\":\"+12125550100\",\"location\":\"New York\","
                + "\"default\":true,\"hasGreeting\":true,\"country\":{\"id\":\"1\",\"isoCode\":\"US\"}}]}");
        IxleVanMain main = signedIn();
        final View tab = open(main, IxleVanMain.MenuTab.Conferencing);
        // Waits until the number-list icon is shown.
        waitFor(() -> tab.findViewById(R.id.fcc_phone_number_list_icon).getVisibility() == View.VISIBLE);
        assertEquals("(212) 555-0100", ((TextView) tab.findViewById(R.id.conference_dial_in_number)).getText().toString());
        tab.findViewById(R.id.conference_join_as_host).performClick();
        // Joining as host rings the default New York number.
        assertEquals("+12125550100", ringOut(main).getIntent().getStringExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER"));

        // the chooser lists the default first; the second row is San Mateo
        tab.findViewById(R.id.fcc_phone_number_list_icon).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 1, 1);
        // Picking San Mateo changes the account's conferencing number on the server, and the tab
        // shows it.
        waitFor(() -> "+16505550100".equals(me.conferencing.get("phoneNumber").getAsString()));
        assertEquals("(650) 555-0100", ((TextView) tab.findViewById(R.id.conference_dial_in_number)).getText().toString());
    }

    /** At sign-in the account offers two dialing plans; the user picks the United Kingdom. */
    @Test
    public void theChosenDialingPlanDialsNationalNumbers() throws Exception {
        // Two dialing plans on the account, United States and United Kingdom.
        me.dialingPlans.add(JsonParser.parseString("{\"id\":\"1\",\"name\":\"United States\",\"isoCode\":\"US\",\"callingCode\":\"1\"}").getAsJsonObject());
        me.dialingPlans.add(JsonParser.parseString("{\"id\":\"77\",\"name\":\"United Kingdom\",\"isoCode\":\"GB\",\"callingCode\":\"44\"}").getAsJsonObject());
        // Sign-in runs this hook on each of its screens. On the screen with the country row, it
        // opens the picker and picks item 0, which the check below shows is the United Kingdom.
        LoginScreenTest.onScreen = screen -> {
            if (screen.findViewById(R.id.country_table_row) != null) {
                screen.findViewById(R.id.country_table_row).performClick();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            }
        };
        try {
            signedIn();
        } finally {
            // Reset in finally, so later sign-ins don't run the hook.
            LoginScreenTest.onScreen = screen -> { };
        }
        assertEquals("GB", com.ixlevan.android.encryption.UserSettings.getInstance().getDialingPlan().getIsoCode());
        // With GB chosen, the national number 020 7123 4567 loses its leading 0 and gains +44:
        // +442071234567.
        assertEquals("+442071234567", com.ixlevan.android.phone.PhoneParserProvider.formatE164("020 7123 4567"));
    }

    /** A dial-in number whose location ends in a comma is shown like any other. */
    @Test
    public void aDialInLocationEndingInACommaIsShown() throws Exception {
        // The only dial-in number's location ends in a comma.
        me.set("conferencing", "{\"phoneNumber\":\"+12125550100\",\"hostCode\":\"111111\",\"participantCode\":\"222222\","
                + "\"phoneNumbers\":[{\"phoneNumber\":\"+12125550100\",\"location\":\"New York,\",\"default\":true,"
                + "\"hasGreeting\":true,\"country\":{\"id\":\"1\",\"isoCode\":\"US\"}}]}");
        final View tab = open(signedIn(), IxleVanMain.MenuTab.Conferencing);
        waitFor(() -> ((TextView) tab.findViewById(R.id.conference_participant_number)).getText().length() > 0);
        assertEquals("(212) 555-0100", ((TextView) tab.findViewById(R.id.conference_dial_in_number)).getText().toString());
    }

    /** A call-flip number without a label stays in the list, and a number added on the server joins it at the next refresh. */
    @Test
    public void aCallFlipNumberWithoutALabelIsRefreshed() throws Exception {
        // A forwarding number with no label.
        me.forwardingNumbers.add(JsonParser.parseString("{\"phoneNumber\":\"+16505550177\"}").getAsJsonObject());
        signedIn();
        // Fetches the extension's call-flip list from the server into the forwarding_number table.
        // The unlabelled number is kept as one row.
        com.lorsatec.android.restapi.callflip.RestCallFlip.updateCallFlipList(app, me.extensionId, false);
        waitFor(() -> flipNumbers() == 1);
        // A labelled number added on the server appears at the next fetch, making two rows.
        me.forwardingNumbers.add(JsonParser.parseString("{\"phoneNumber\":\"+16505550188\",\"label\":\"Work\"}").getAsJsonObject());
        com.lorsatec.android.restapi.callflip.RestCallFlip.updateCallFlipList(app, me.extensionId, false);
        waitFor(() -> flipNumbers() == 2);
    }

    /**
     * Counts the stored forwarding_number rows, closing the cursor in finally.
     */
    private int flipNumbers() {
        android.database.Cursor c = app.getContentResolver().query(UriHelper.buildProviderUri("forwarding_number"), null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
