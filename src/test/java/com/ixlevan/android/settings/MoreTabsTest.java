/*
 * Drives the signed-in main screen, with accounts held by a LocalRestServer, and checks where the
 * More tab's sections lead and where Back returns. moreList taps More in the tab bar and returns
 * its list. openFromMore finds the list row whose AppSection tab id equals a MenuTab ordinal, taps
 * it, and asserts that tab is current. parked feeds a presence push through RCGcmListenerService
 * and reads the count on More's Park Locations row. Every test starts its own server and stops it
 * in a finally block. Tests that call recreate fetch the new instance through
 * IxleVanMain.getActivity before going on.
 */
package com.ixlevan.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.AppSection;
import com.ixlevan.android.communicate.thirdpartyapp.BadgeInfo;
import com.ixlevan.android.communicate.thirdpartyapp.MeetingAppLauncher;
import com.ixlevan.android.rcfragments.ContactsTabFragment;
import com.ixlevan.android.gcm.RCGcmListenerService;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListPopupWindow;

import localserver.LocalAccount;
import localserver.LocalRestServer;

/** The More tab lists the sections out of the bar; Meetings and Glip open there and launch their apps (here: their store pages). */
@RunWith(RobolectricTestRunner.class)
public class MoreTabsTest {

    /**
     * Opens a section from More and asserts it became the current tab. The loop has no break, so
     * every matching row is tapped. If no row matches, nothing is tapped and the assertion at the
     * end fails unless the tab was already current.
     */
    private static void openFromMore(IxleVanMain main, IxleVanMain.MenuTab tab) throws Exception {
        ListView items = moreList(main);
        for (int i = 0; i < items.getCount(); i++) {
            // Rows are matched by comparing the AppSection tab id with the enum ordinal, so this
            // relies on tab ids following MenuTab's declaration order.
            if (((AppSection) items.getItemAtPosition(i)).getTabId() == tab.ordinal()) {
                // A row below the visible part of a short screen has no child view until it is
                // scrolled in, so it is selected first.
                items.setSelection(i); // scrolled to, as a user would on a short screen
                LoginScreenTest.idle(100);
                // getChildAt counts only the views on screen, so the adapter position is shifted
                // by the first visible one. For example, row 7 with row 3 at the top is child 4.
                LoginScreenTest.tap(items.getChildAt(i - items.getFirstVisiblePosition()));
            }
        }
        // The tab change is asserted only after this wait; the list handles the click after the
        // pressed state has been drawn.
        LoginScreenTest.idle(300); // the list clicks once the pressed state is shown
        assertEquals(tab, main.getCurrentTab());
    }

    /** Touches More in the tab bar; returns its list, shown. */
    private static ListView moreList(IxleVanMain main) throws Exception {
        // The More item is found by its own id, not by a MenuTab tag like the other items in the
        // bar.
        LoginScreenTest.tap(main.findViewById(R.id.navigation_bar_bottom_more_item));
        LoginScreenTest.idle(300);
        // The More fragment is looked up by the tag MenuTab.More.toString(). The list is passed
        // through shown, which here both checks the list is visible and returns it for the cast.
        return (ListView) LoginScreenTest.shown(main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.More.toString())
                .getView().findViewById(R.id.more_list));
    }

    /**
     * Calendar opened from More shows Back, which returns to the tab the user came from (Keypad, Contacts, Calls, Messages)
     * with the tab bar, as the device's Back and More's own Back do; also when Calendar was chosen again from More.
     */
    @Test
    public void calendarFromMoreGoesBackToTheTabItCameFrom() throws Exception {
        // The phone walk runs under the default configuration; the tablet test below repeats the
        // same walk.
        goesBackFromCalendar();
    }

    /**
     * Same walk on a landscape tablet configuration: smallest width 720dp, 1280 by 720dp.
     */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
    public void onATabletCalendarFromMoreGoesBackToTheTabItCameFrom() throws Exception {
        goesBackFromCalendar();
    }

    /**
     * For each of the four starting tabs, three ways back are checked, each expected to land on
     * that tab. These are Calendar's header Back, the device Back after Calendar was chosen twice,
     * and More's header Back. The first two also check that the tab bar is shown again.
     */
    private static void goesBackFromCalendar() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        try {
            IxleVanMain main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
            View bar = main.findViewById(R.id.main_bottom_menu);
            for (IxleVanMain.MenuTab before : new IxleVanMain.MenuTab[]{IxleVanMain.MenuTab.Ringout, IxleVanMain.MenuTab.Contacts,
                    IxleVanMain.MenuTab.Calllog, IxleVanMain.MenuTab.Messages}) {
                // Tab bar items are found by a tag equal to the MenuTab ordinal.
                LoginScreenTest.tap(bar.findViewWithTag(before.ordinal()));
                LoginScreenTest.idle(300);
                openFromMore(main, IxleVanMain.MenuTab.Calendar);
                // btnTopLeftImage inside the Calendar fragment's view is its header Back button.
                LoginScreenTest.tap(main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.Calendar.toString())
                        .getView().findViewById(R.id.btnTopLeftImage));
                LoginScreenTest.idle(300);
                assertEquals(before, main.getCurrentTab());
                LoginScreenTest.shown(bar);
                // Choosing Calendar twice must not make Calendar its own Back target. The device
                // Back after the second visit still returns to the starting tab.
                openFromMore(main, IxleVanMain.MenuTab.Calendar);
                openFromMore(main, IxleVanMain.MenuTab.Calendar);
                LoginScreenTest.back(main);
                LoginScreenTest.idle(300);
                assertEquals(before, main.getCurrentTab());
                LoginScreenTest.shown(bar);
                // More is only opened here, not left for a section, so its header Back should
                // return straight to the starting tab.
                moreList(main);
                LoginScreenTest.tap(main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.More.toString())
                        .getView().findViewById(R.id.btnTopLeftImage));
                LoginScreenTest.idle(300);
                assertEquals(before, main.getCurrentTab());
            }
        } finally {
            // The server is stopped even when an assertion fails, so the next test can start its
            // own.
            server.stop();
        }
    }

    /** Favorites, reached through Contacts' filter, is gone back to from More (its header's Back and the device's) and from Calendar, with the tab bar. */
    @Test
    public void favoritesIsGoneBackToFromMoreAndCalendar() throws Exception {
        // Favorites is not in the tab bar. It is reached through the popup under the Contacts
        // title, and the test expects the popup to be current as Favorites.
        LocalRestServer server = LocalRestServer.start(0);
        try {
            IxleVanMain main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
            View bar = main.findViewById(R.id.main_bottom_menu);
            LoginScreenTest.tap(bar.findViewWithTag(IxleVanMain.MenuTab.Contacts.ordinal()));
            LoginScreenTest.idle(300);
            LoginScreenTest.tap(main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.Contacts.toString())
                    .getView().findViewById(R.id.title_layout));
            // The popup's child index is taken from the ContactsTabType ordinal, so this relies on
            // the popup listing the types in enum order, all of them on screen.
            LoginScreenTest.tap(ShadowListPopupWindow.getLatestListPopupWindow().getListView()
                    .getChildAt(ContactsTabFragment.ContactsTabType.FAVORITE.ordinal()));
            LoginScreenTest.idle(300);
            assertEquals(IxleVanMain.MenuTab.Favorites, main.getCurrentTab());
            // way 0 uses More's header Back, way 1 the device Back on More, and way 2 the device
            // Back on Calendar opened from More. Each must land on Favorites with the tab bar
            // shown.
            for (int way = 0; way < 3; way++) {
                if (way == 0) {
                    moreList(main);
                    LoginScreenTest.tap(main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.More.toString())
                            .getView().findViewById(R.id.btnTopLeftImage));
                } else {
                    if (way == 1) {
                        moreList(main);
                    } else {
                        // openFromMore opens the More list itself before tapping Calendar, so no
                        // separate moreList call is needed here.
                        openFromMore(main, IxleVanMain.MenuTab.Calendar);
                    }
                    LoginScreenTest.back(main);
                }
                LoginScreenTest.idle(300);
                assertEquals(IxleVanMain.MenuTab.Favorites, main.getCurrentTab());
                LoginScreenTest.shown(bar);
            }
        } finally {
            server.stop();
        }
    }

    /** On a phone Calendar's first visit from More hides the tab bar; after the main screen is re-created with Calendar left behind, More and Contacts keep it. */
    @Test
    public void onAPhoneTheTabBarStaysAfterTheMainScreenIsRecreated() throws Exception {
        // On a phone, Calendar opened from More hides the tab bar. After Back, More is opened and
        // the activity is re-created while More is current. The bar must then show on More and
        // stay when Contacts is chosen.
        LocalRestServer server = LocalRestServer.start(0);
        try {
            IxleVanMain main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
            LoginScreenTest.tap(main.findViewById(R.id.main_bottom_menu).findViewWithTag(IxleVanMain.MenuTab.Contacts.ordinal()));
            LoginScreenTest.idle(300);
            openFromMore(main, IxleVanMain.MenuTab.Calendar);
            // isShown is false when the view or any of its parents is hidden, so this checks that
            // the bar is off screen.
            assertFalse(main.findViewById(R.id.main_bottom_menu).isShown());
            LoginScreenTest.back(main);
            LoginScreenTest.idle(300);
            moreList(main);
            main.recreate();
            LoginScreenTest.idle(300);
            // recreate builds a new activity, so the old reference would point at the finished
            // one; the current instance is fetched again.
            main = (IxleVanMain) IxleVanMain.getActivity();
            // The tab that was current, More, is restored after re-creation.
            assertEquals(IxleVanMain.MenuTab.More, main.getCurrentTab());
            View bar = LoginScreenTest.shown(main.findViewById(R.id.main_bottom_menu));
            LoginScreenTest.tap(bar.findViewWithTag(IxleVanMain.MenuTab.Contacts.ordinal()));
            LoginScreenTest.idle(300);
            assertEquals(IxleVanMain.MenuTab.Contacts, main.getCurrentTab());
            LoginScreenTest.shown(bar);
        } finally {
            server.stop();
        }
    }

    /**
     * Documents (by its header's Back and the device's) and Text reached through More go back to the tab before More, its search kept;
     * in Text the first Back only closes the To field's suggestions; Back on that tab clears its search, then leaves the app.
     */
    @Test
    public void documentsAndTextFromMoreGoBackToTheTabBeforeMore() throws Exception {
        // A second extension named Tom is added to the server before signing in. Its name is then
        // typed into the call log search and into the Text To field.
        LocalRestServer server = LocalRestServer.start(0);
        try {
            LocalAccount tom = new LocalAccount("+16505550111", "102", "secret");
            tom.firstName = "Tom";
            server.addAccount(tom);
            IxleVanMain main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
            LoginScreenTest.tap(main.findViewById(R.id.main_bottom_menu).findViewWithTag(IxleVanMain.MenuTab.Calllog.ordinal()));
            LoginScreenTest.idle(300);
            // The search field belongs to the Calllog fragment's view and is held across the walk.
            // This way the later checks read the same field that was typed into.
            TextView search = (TextView) main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.Calllog.toString())
                    .getView().findViewById(R.id.search_bar_edit);
            search.setText("Tom");
            // Documents is left once here by its header Back; the loop below then covers the
            // device Back for Documents and Text.
            openFromMore(main, IxleVanMain.MenuTab.RCDocuments);
            LoginScreenTest.tap(main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.RCDocuments.toString())
                    .getView().findViewById(R.id.btnTopLeftImage));
            LoginScreenTest.idle(300);
            assertEquals(IxleVanMain.MenuTab.Calllog, main.getCurrentTab());
            for (IxleVanMain.MenuTab section : new IxleVanMain.MenuTab[]{IxleVanMain.MenuTab.RCDocuments, IxleVanMain.MenuTab.Text}) {
                openFromMore(main, section);
                if (section == IxleVanMain.MenuTab.Text) {
                    ListFragment text = (ListFragment) main.getSupportFragmentManager().findFragmentByTag(section.toString());
                    ((ExpandableEditText) text.getView().findViewById(R.id.edit_contact_area)).getInputView().setText("Tom");
                    // Waits up to 50 rounds of idle(100) for the To field's suggestion list to
                    // appear; the next line asserts that it did.
                    for (int i = 0; i < 50 && !text.getListView().isShown(); i++) {
                        LoginScreenTest.idle(100);
                    }
                    ListView suggestions = (ListView) LoginScreenTest.shown(text.getListView());
                    // With suggestions open, the first Back only closes them: the tab stays Text
                    // and the activity does not finish.
                    LoginScreenTest.back(main);
                    assertEquals(IxleVanMain.MenuTab.Text, main.getCurrentTab());
                    assertFalse(suggestions.isShown());
                    assertFalse(main.isFinishing());
                }
                LoginScreenTest.back(main);
                LoginScreenTest.idle(300);
                assertEquals(IxleVanMain.MenuTab.Calllog, main.getCurrentTab());
                assertFalse(main.isFinishing());
                // The call log search text typed before More was opened is still there after
                // coming back.
                assertEquals("Tom", search.getText().toString());
            }
            // Back on the call log with a search clears the search first and keeps the app open.
            LoginScreenTest.back(main);
            assertEquals("", search.getText().toString());
            LoginScreenTest.back(main);
            // The second Back, with the search now empty, finishes the activity.
            assertTrue(main.isFinishing());
        } finally {
            server.stop();
        }
    }

    /** On a tablet the main screen survives a turn after More was opened, also with the Text section open, and More then lists its sections. */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
    public void onATabletMoreListsItsSectionsAfterATurn() throws Exception {
        // Two turns are checked. With More current, the screen turns to portrait. With Text opened
        // from More, it turns back to landscape. After each, the restored tab and a complete More
        // list are checked.
        LocalRestServer server = LocalRestServer.start(0);
        try {
            IxleVanMain main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
            moreList(main);
            for (IxleVanMain.MenuTab open : new IxleVanMain.MenuTab[]{IxleVanMain.MenuTab.More, IxleVanMain.MenuTab.Text}) {
                if (open == IxleVanMain.MenuTab.Text) {
                    openFromMore(main, open);
                }
                // setQualifiers changes the configuration that the following recreate applies,
                // which is how a turn is simulated here.
                RuntimeEnvironment.setQualifiers(open == IxleVanMain.MenuTab.More ? "sw720dp-w720dp-h1280dp-port" : "sw720dp-w1280dp-h720dp-land");
                main.recreate();
                LoginScreenTest.idle(300);
                main = (IxleVanMain) IxleVanMain.getActivity();
                assertEquals(open, main.getCurrentTab());
                ListView items = moreList(main);
                // After the turn, the list shows as many rows as getMoreMenu holds.
                assertEquals(main.getMoreMenu().size(), items.getCount());
                // The first row's text view must be visible, so the rows are drawn and not just
                // counted.
                LoginScreenTest.shown(items.getChildAt(0).findViewById(R.id.text));
            }
        } finally {
            server.stop();
        }
    }

    /** More's Park Locations row counts the locations holding a call as calls are parked and taken back, while More is shown, on a tablet also after a turn. */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
    public void moresParkLocationsRowFollowsTheParkedCalls() throws Exception {
        // Two park location extensions are added. The counter is followed from 1 (first parked) to
        // 2 (both) to 1 (first taken back). After a turn to portrait, parking the first again
        // gives 2, which shows the second location's call is still counted after re-creation.
        LocalRestServer server = LocalRestServer.start(0);
        try {
            // The last argument to LocalAccount is given as "x" here, unlike the "secret" of the
            // signed-in user.
            LocalAccount[] parks = {new LocalAccount("+16505550180", "801", "x"), new LocalAccount("+16505550181", "802", "x")};
            for (LocalAccount park : parks) {
                park.extensionType = "ParkLocation";
                server.addAccount(park);
            }
            IxleVanMain main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
            // More stays shown for the whole test, so parked can read its list without opening it.
            moreList(main);
            parked(main, parks[0], true, "1");
            parked(main, parks[1], true, "2");
            parked(main, parks[0], false, "1");
            RuntimeEnvironment.setQualifiers("sw720dp-w720dp-h1280dp-port");
            main.recreate();
            LoginScreenTest.idle(300);
            main = (IxleVanMain) IxleVanMain.getActivity();
            parked(main, parks[0], true, "2");
        } finally {
            server.stop();
        }
    }

    /** The server's push of the location's presence, a call parked there or taken back; then More's row reads the count. */
    private static void parked(IxleVanMain main, LocalAccount park, boolean busy, String count) throws Exception {
        // The push is built as the message's data: an event naming the extension's presence path,
        // and a JSON body. Busy sends Busy with ParkedCall; free sends Available with NoCall.
        android.os.Bundle push = new android.os.Bundle();
        push.putString("event", "/restapi/v1.0/account/~/extension/" + park.extensionId + "/presence?detailedTelephonyState=true&sipData=true");
        push.putString("body", "{\"extensionId\":\"" + park.extensionId + "\",\"presenceStatus\":\"" + (busy ? "Busy" : "Available")
                + "\",\"telephonyStatus\":\"" + (busy ? "ParkedCall" : "NoCall") + "\"}");
        // setupService creates the listener service, and onMessageReceived is then called directly
        // with the push, as a delivered message would be.
        Robolectric.setupService(RCGcmListenerService.class).onMessageReceived(new RemoteMessage(push));
        LoginScreenTest.idle(300);
        ListView items = (ListView) main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.More.toString())
                .getView().findViewById(R.id.more_list);
        // Only rows on screen are searched. Each child index is turned into an adapter position by
        // adding the first visible position. A Park Locations row scrolled out of view ends in the
        // AssertionError below.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((AppSection) items.getItemAtPosition(items.getFirstVisiblePosition() + i)).getTabId() == IxleVanMain.MenuTab.ParkLocations.ordinal()) {
                // The counter view must be shown and read exactly the expected count, such as "2".
                assertEquals(count, ((TextView) LoginScreenTest.shown(items.getChildAt(i).findViewById(R.id.tab_indicator_counter))).getText().toString());
                return;
            }
        }
        throw new AssertionError("no Park Locations row shown");
    }

    /**
     * Each of Meetings and Glip, opened from More, offers Install while its package is absent, and
     * the button opens a market: link. After the package is installed and ACTION_PACKAGE_ADDED is
     * broadcast, the same button changes to the string resource checked at the end.
     */
    @Test
    public void meetingsAndGlipOpenFromMoreAndLaunchTheirApps() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        try {
            IxleVanMain main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
            // The apps and tabs arrays are paired by index: Meetings with MEETINGS_PACKAGE, and
            // Glip with GLIP_PACKAGE.
            String[] apps = {MeetingAppLauncher.MEETINGS_PACKAGE, BadgeInfo.GLIP_PACKAGE};
            IxleVanMain.MenuTab[] tabs = {IxleVanMain.MenuTab.Meetings, IxleVanMain.MenuTab.Glip};
            for (int i = 0; i < tabs.length; i++) {
                openFromMore(main, tabs[i]);
                TextView launch = (TextView) LoginScreenTest.shown(main.getSupportFragmentManager()
                        .findFragmentByTag(tabs[i].toString()).getView().findViewById(R.id.btn_launch));
                assertEquals(main.getString(R.string.install_app_title), launch.getText().toString());
                launch.performClick();
                Intent launched = shadowOf(main).getNextStartedActivity();
                // The tab name is the assertion message, so a failure says which section it was.
                assertEquals(tabs[i].toString(), "market", launched.getData().getScheme()); // not installed: its store page

                // the app is installed: the system's broadcast turns Install to Open
                PackageInfo app = new PackageInfo();
                app.packageName = apps[i];
                // The package manager must list the package before the broadcast, since the screen
                // is expected to react to the broadcast alone.
                shadowOf(main.getPackageManager()).installPackage(app);
                // The package: URI carries the package name that the receiver sees in the
                // broadcast.
                main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + apps[i])));
                LoginScreenTest.idle(200);
                // The text is read from the same button view as before, so the change has to
                // happen in place, without a new screen.
                assertEquals(main.getString(R.string.zoom_video), launch.getText().toString());
            }
        } finally {
            server.stop();
        }
    }
}
