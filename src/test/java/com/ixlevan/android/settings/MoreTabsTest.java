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

import localserver.LocalAccount;
import localserver.LocalRestServer;

/** The More tab lists the sections out of the bar; Meetings and Glip open there and launch their apps (here: their store pages). */
@RunWith(RobolectricTestRunner.class)
public class MoreTabsTest {

    private static void openFromMore(IxleVanMain main, IxleVanMain.MenuTab tab) throws Exception {
        main.onTabClick2(IxleVanMain.MenuTab.More.ordinal());
        LoginScreenTest.idle(300);
        ListView items = (ListView) main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.More.toString())
                .getView().findViewById(R.id.more_list);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((AppSection) items.getAdapter().getItem(i)).getTabId() == tab.ordinal()) {
                items.performItemClick(null, i, i);
            }
        }
        LoginScreenTest.idle(300);
        assertEquals(tab, main.getCurrentTab());
    }

    /** Calendar opened from More shows Back, which returns to the tab the user came from. */
    @Test
    public void calendarFromMoreGoesBackToTheTabItCameFrom() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        try {
            IxleVanMain main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
            IxleVanMain.MenuTab before = main.getCurrentTab();
            openFromMore(main, IxleVanMain.MenuTab.Calendar);
            LoginScreenTest.tap(main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.Calendar.toString())
                    .getView().findViewById(R.id.btnTopLeftImage));
            LoginScreenTest.idle(300);
            assertEquals(before, main.getCurrentTab());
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
