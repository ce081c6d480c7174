package com.ixlevan.android.rcfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.ixlevan.android.IxleVanMain;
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

import java.util.ArrayList;
import java.util.List;

import localserver.LocalAccount;
import localserver.LocalRestServer;

/** The call tabs of IxleVanMain against the local server, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CallTabsTest {
    private static final String ANN = "+16505550111";
    private static final String BOB = "+16505550122";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalRestServer server;
    private LocalAccount me;

    @Before
    public void setUp() throws Exception {
        server = LocalRestServer.start(0);
        me = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void call(String result, String from) {
        server.addCall(me, JsonParser.parseString("{\"direction\":\"Inbound\",\"action\":\"Phone Call\",\"result\":\"" + result
                + "\",\"from\":{\"phoneNumber\":\"" + from + "\"},\"to\":{\"phoneNumber\":\"" + me.phone + "\"}}").getAsJsonObject());
    }

    /** Signs in and opens the tab; returns the tab's view. */
    private View open(IxleVanMain main, IxleVanMain.MenuTab tab) throws Exception {
        main.onTabClick2(tab.ordinal());
        LoginScreenTest.idle(2000);
        return main.getSupportFragmentManager().findFragmentByTag(tab.toString()).getView();
    }

    /** The labels of the call log's rows on screen. */
    private static List<String> rows(View tab) {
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
        tab.findViewById(R.id.title_layout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        items.performItemClick(null, position, position);
        LoginScreenTest.idle(1000);
    }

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
        Intent validate = shadowOf(from).getNextStartedActivity();
        Activity validator = Robolectric.buildActivity(Class.forName(validate.getComponent().getClassName()).asSubclass(Activity.class), validate).setup().get();
        Intent call = shadowOf(validator).getNextStartedActivity();
        assertEquals(RingOutCall.class.getName(), call.getComponent().getClassName());
        RingOutCall screen = Robolectric.buildActivity(RingOutCall.class, call).setup().get();
        for (int i = 0; i < 100 && shadowOf(screen).getResultCode() == 0; i++) {
            LoginScreenTest.idle(100);
        }
        return screen;
    }

    @Test
    public void callLogListsAllOrMissedCallsAndSearches() throws Exception {
        call("Missed", ANN);
        call("Accepted", BOB);
        View tab = open(LoginScreenTest.signedIn(server, me), IxleVanMain.MenuTab.Calllog);
        assertEquals(2, rows(tab).size());

        pickFilter(tab, 1);
        assertEquals(1, rows(tab).size());
        assertTrue(rows(tab).get(0).endsWith("555-0111"));

        pickFilter(tab, 0);
        ((EditText) tab.findViewById(R.id.search_bar_edit)).setText("+1650555012");
        LoginScreenTest.idle(1000);
        assertEquals(1, rows(tab).size());
        assertTrue(rows(tab).get(0).endsWith("555-0122"));
    }

    @Test
    public void tappingACallRingsTheNumberBack() throws Exception {
        call("Missed", ANN);
        IxleVanMain main = LoginScreenTest.signedIn(server, me);
        View tab = open(main, IxleVanMain.MenuTab.Calllog);
        ListView list = (ListView) tab.findViewById(R.id.text_messages_list);
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));

        RingOutCall screen = ringOut(main);
        assertEquals(ANN, screen.getIntent().getStringExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER"));
        assertEquals(1, shadowOf(screen).getResultCode());
    }
}
