package com.ixlevan.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.rcfragments.MessagesFragment;
import com.ixlevan.android.utils.ui.widget.PullToRefresh;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalRestServer server;
    private LocalAccount me;
    private IxleVanMain main;
    private ListView list;
    private Fragment fragment;
    private static String serverUrl;

    @Before
    public void setUp() throws Exception {
        server = LocalRestServer.start(0);
        me = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
        server.receiveMessage(me, "SMS", ANN, "Lunch?");
        server.receiveMessage(me, "VoiceMail", "+16505550122", "Call me back");
        server.receiveMessage(me, "Fax", "+16505550133", null);
        serverUrl = server.getUrl();
        main = LoginScreenTest.signedIn(server, me);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessagesFragment) {
                fragment = f;
                android.view.ViewGroup root = (android.view.ViewGroup) f.getView();
                list = ((PullToRefresh) root.getChildAt(root.getChildCount() - 1)).getListView();
            }
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            LoginScreenTest.idle(100);
        }
        assertTrue("timed out", done.call());
    }

    private int rows() {
        ListAdapter a = list.getAdapter();
        return a == null ? 0 : a.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Opens the title's drop-down and picks the filter with this label. */
    private void filter(int label) throws InterruptedException {
        LoginScreenTest.idle(200); // a user's taps: the list requeries at most every 50 ms
        fragment.getView().findViewById(R.id.title_layout).performClick();
        ListView items = listIn(shadowOf(app).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItemAtPosition(i)).startsWith(app.getString(label))) {
                items.performItemClick(null, i, i);
            }
        }
    }

    private static ListView listIn(android.view.View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((android.view.ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theListComesFromTheServerAndTheFiltersNarrowIt() throws Exception {
        // the list syncs as the tab shows again
        main.onTabClick2(IxleVanMain.MenuTab.Calllog.ordinal());
        main.onTabClick2(IxleVanMain.MenuTab.Messages.ordinal());
        waitFor(() -> rows() == 3);

        filter(R.string.messages_bar_item_voice);
        waitFor(() -> rows() == 1);
        filter(R.string.messages_bar_item_fax);
        waitFor(() -> rows() == 1);
        filter(R.string.messages_bar_item_all);
        waitFor(() -> rows() == 3);
    }

    @Test
    public void messagesPickedInEditModeAreDeletedOnTheServer() throws Exception {
        main.onTabClick2(IxleVanMain.MenuTab.Calllog.ordinal());
        main.onTabClick2(IxleVanMain.MenuTab.Messages.ordinal());
        waitFor(() -> rows() == 3);

        fragment.getView().findViewById(R.id.btnTopRightFirstImage).performClick();
        ListView edit = (ListView) fragment.getView().findViewById(R.id.messages_edit_listview);
        edit.performItemClick(edit.getAdapter().getView(0, null, edit), 0, 0);
        fragment.getView().findViewById(R.id.messages_delete_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> server(me, "/restapi/v1.0/account/~/extension/~/message-store").getAsJsonArray("records").size() == 2);
        waitFor(() -> rows() == 2);
    }

    /** What the server holds, read as another client of the account would. */
    static JsonObject server(LocalAccount account, String path) throws Exception {
        HttpURLConnection token = (HttpURLConnection) new URL(serverUrl + "/restapi/oauth/token").openConnection();
        token.setDoOutput(true);
        token.getOutputStream().write(("grant_type=password&username=" + URLEncoder.encode(account.phone, "UTF-8")
                + "&extension=" + account.extension + "&password=" + account.password).getBytes(StandardCharsets.UTF_8));
        String bearer = JsonParser.parseReader(new InputStreamReader(token.getInputStream(), StandardCharsets.UTF_8))
                .getAsJsonObject().get("access_token").getAsString();
        HttpURLConnection get = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        get.setRequestProperty("Authorization", "Bearer " + bearer);
        return JsonParser.parseReader(new InputStreamReader(get.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
