package com.ixlevan.android.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.AppSection;
import com.ixlevan.android.communicate.thirdpartyapp.BadgeInfo;
import com.ixlevan.android.communicate.thirdpartyapp.MeetingAppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localserver.LocalAccount;
import localserver.LocalRestServer;

/** The More tab lists the sections out of the bar; Meetings and Glip open there and launch their apps (here: their store pages). */
@RunWith(RobolectricTestRunner.class)
public class MoreTabsTest {

    private static void openFromMore(IxleVanMain main, IxleVanMain.MenuTab tab) throws Exception {
        ListView items = moreList(main);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((AppSection) items.getItemAtPosition(items.getFirstVisiblePosition() + i)).getTabId() == tab.ordinal()) {
                LoginScreenTest.tap(items.getChildAt(i));
            }
        }
        LoginScreenTest.idle(300); // the list clicks once the pressed state is shown
        assertEquals(tab, main.getCurrentTab());
    }

    /** Touches More in the tab bar; returns its list, shown. */
    private static ListView moreList(IxleVanMain main) throws Exception {
        LoginScreenTest.tap(main.findViewById(R.id.navigation_bar_bottom_more_item));
        LoginScreenTest.idle(300);
        return (ListView) LoginScreenTest.shown(main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.More.toString())
                .getView().findViewById(R.id.more_list));
    }

    /** Calendar opened from More shows Back, which returns to the tab the user came from (Calls, Contacts, Keypad), as the device's Back and More's own Back do. */
    @Test
    public void calendarFromMoreGoesBackToTheTabItCameFrom() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        try {
            IxleVanMain main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
            for (IxleVanMain.MenuTab before : new IxleVanMain.MenuTab[]{IxleVanMain.MenuTab.Calllog, IxleVanMain.MenuTab.Contacts, IxleVanMain.MenuTab.Ringout}) {
                LoginScreenTest.tap(main.findViewById(R.id.main_bottom_menu).findViewWithTag(before.ordinal()));
                LoginScreenTest.idle(300);
                openFromMore(main, IxleVanMain.MenuTab.Calendar);
                LoginScreenTest.tap(main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.Calendar.toString())
                        .getView().findViewById(R.id.btnTopLeftImage));
                LoginScreenTest.idle(300);
                assertEquals(before, main.getCurrentTab());
                openFromMore(main, IxleVanMain.MenuTab.Calendar);
                main.onBackPressed();
                LoginScreenTest.idle(300);
                assertEquals(before, main.getCurrentTab());
                moreList(main);
                LoginScreenTest.tap(main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.More.toString())
                        .getView().findViewById(R.id.btnTopLeftImage));
                LoginScreenTest.idle(300);
                assertEquals(before, main.getCurrentTab());
            }
        } finally {
            server.stop();
        }
    }

    /** On a tablet the main screen survives a turn after More was opened, also with the Text section open, and More then lists its sections. */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
    public void onATabletMoreListsItsSectionsAfterATurn() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        try {
            IxleVanMain main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
            moreList(main);
            for (IxleVanMain.MenuTab open : new IxleVanMain.MenuTab[]{IxleVanMain.MenuTab.More, IxleVanMain.MenuTab.Text}) {
                if (open == IxleVanMain.MenuTab.Text) {
                    openFromMore(main, open);
                }
                RuntimeEnvironment.setQualifiers(open == IxleVanMain.MenuTab.More ? "sw720dp-w720dp-h1280dp-port" : "sw720dp-w1280dp-h720dp-land");
                main.recreate();
                LoginScreenTest.idle(300);
                main = (IxleVanMain) IxleVanMain.getActivity();
                assertEquals(open, main.getCurrentTab());
                ListView items = moreList(main);
                assertEquals(main.getMoreMenu().size(), items.getCount());
                LoginScreenTest.shown(items.getChildAt(0).findViewById(R.id.text));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void meetingsAndGlipOpenFromMoreAndLaunchTheirApps() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        try {
            IxleVanMain main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
            String[] apps = {MeetingAppLauncher.MEETINGS_PACKAGE, BadgeInfo.GLIP_PACKAGE};
            IxleVanMain.MenuTab[] tabs = {IxleVanMain.MenuTab.Meetings, IxleVanMain.MenuTab.Glip};
            for (int i = 0; i < tabs.length; i++) {
                openFromMore(main, tabs[i]);
                TextView launch = (TextView) LoginScreenTest.shown(main.getSupportFragmentManager()
                        .findFragmentByTag(tabs[i].toString()).getView().findViewById(R.id.btn_launch));
                assertEquals(main.getString(R.string.install_app_title), launch.getText().toString());
                launch.performClick();
                Intent launched = shadowOf(main).getNextStartedActivity();
                assertEquals(tabs[i].toString(), "market", launched.getData().getScheme()); // not installed: its store page

                // the app is installed: the system's broadcast turns Install to Open
                PackageInfo app = new PackageInfo();
                app.packageName = apps[i];
                shadowOf(main.getPackageManager()).installPackage(app);
                main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + apps[i])));
                LoginScreenTest.idle(200);
                assertEquals(main.getString(R.string.zoom_video), launch.getText().toString());
            }
        } finally {
            server.stop();
        }
    }
}
