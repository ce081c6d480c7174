package com.ixlevan.android.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.AppSection;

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

    @Test
    public void meetingsAndGlipOpenFromMoreAndLaunchTheirApps() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        try {
            IxleVanMain main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
            for (IxleVanMain.MenuTab tab : new IxleVanMain.MenuTab[]{IxleVanMain.MenuTab.Meetings, IxleVanMain.MenuTab.Glip}) {
                openFromMore(main, tab);
                main.getSupportFragmentManager().findFragmentByTag(tab.toString()).getView().findViewById(R.id.btn_launch).performClick();
                Intent launched = shadowOf(main).getNextStartedActivity();
                assertEquals(tab.toString(), "market", launched.getData().getScheme()); // not installed: its store page
            }
        } finally {
            server.stop();
        }
    }
}
