/*
 * Opens the developer menu by dialling a code on the main screen's dial pad and checks its
 * screens: the URL screen, which saves the REST URL into the environment preferences and refuses
 * an empty one, the OPUS screen, which keeps a packet-loss value in the default preferences, and
 * the VoIP codec screens, whose priority dialog checks and stores a codec's priority. The
 * server-backed tests sign in to a local REST server and stop it in finally. Helpers read the
 * codec rows, scroll a view into the screen and type a code on the dial pad key by key.
 */
package com.ixlevan.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlevan.android.EnvConfig;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.wtl.client.media.Codec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import localserver.LocalAccount;
import localserver.LocalRestServer;

/**
 * The developer menu, opened by its code on the dial pad: its URL screen's Save stores the typed
 * REST URL as the app's setting; an empty one is refused. Its OPUS screen stores the packet loss.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigURLActivityTest {
    @Test
    public void saveStoresTheRestUrlAndRefusesAnEmptyOne() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        try {
            IxleVanMain main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
            Context context = main.getApplication();
            // The same server under another host name, so the saved value differs from the current
            // one but still reaches the server.
            String newUrl = server.getUrl().replace("127.0.0.1", "localhost");
            // Dialling this code from the main screen must start the developer menu with the
            // action start_dev_mode.
            dial(main, "*3328433284#");
            Intent menu = SettingsFromMeScreenTest.next(main, ConfigSettingsActivity.class);
            assertEquals("start_dev_mode", menu.getAction());
            ConfigSettingsActivity config = Robolectric.buildActivity(ConfigSettingsActivity.class, menu).setup().get();
            config.findViewById(R.id.config_screen_url_settings).performClick();

            ConfigURLActivity activity = Robolectric.buildActivity(ConfigURLActivity.class,
                    SettingsFromMeScreenTest.next(config, ConfigURLActivity.class)).setup().get();
            EditText rest = (EditText) activity.findViewById(R.id.config_screen_url_rest).findViewById(R.id.edit);
            // The field opens with the URL the app uses now, which is the server's.
            assertEquals(server.getUrl(), rest.getText().toString());

            // Whitespace alone counts as empty: Save shows a toast and the screen stays open.
            rest.setText("  ");
            activity.findViewById(R.id.config_screen_url_save_button).performClick();
            assertEquals("Invalid REST URL", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());

            rest.setText(newUrl);
            activity.findViewById(R.id.config_screen_url_save_button).performClick();
            assertTrue(activity.isFinishing());
            // The new URL is read back both through EnvConfig and straight from the env_config
            // preferences file, so both must agree.
            assertEquals(newUrl, EnvConfig.getRestUrl(context));
            assertEquals(newUrl, context.getSharedPreferences("com.ixlevan.android.env_config", Context.MODE_MULTI_PROCESS)
                    .getString("env_rest_url", null));
        } finally {
            server.stop();
        }
    }

    /** The menu's OPUS screen: a packet loss typed there is stored when the screen is left and shown when it opens again. */
    @Test
    public void opusPacketLossIsStoredAndShownAgain() {
        // The menu can be built without signing in, from an intent carrying only the
        // start_dev_mode action.
        ConfigSettingsActivity config = Robolectric.buildActivity(ConfigSettingsActivity.class, new Intent("start_dev_mode")).setup().get();
        config.findViewById(R.id.config_opus).performClick();
        Intent opus = SettingsFromMeScreenTest.next(config, ConfigOPUS.class);
        ActivityController<ConfigOPUS> screen = Robolectric.buildActivity(ConfigOPUS.class, opus).setup();
        ((EditText) screen.get().findViewById(R.id.config_screen_opus_packet_loss_digit)).setText("30");
        screen.pause().stop().destroy();
        // The value is stored as an int, so the typed text "30" must come back as 30 and be shown
        // again as "30" on a new screen.
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(config).getInt("opus_packet_loss", 0));
        ConfigOPUS again = Robolectric.buildActivity(ConfigOPUS.class, opus).setup().get();
        assertEquals("30", ((EditText) again.findViewById(R.id.config_screen_opus_packet_loss_digit)).getText().toString());
    }

    /**
     * The menu's VoIP config, Wideband codecs: after a fresh sign-in both bands' screens show their
     * defaults, which the VoIP stack selects. A touched codec row opens its priority dialog, which
     * refuses 300 and takes 7, shown on the row and stored by Save.
     */
    @Test
    public void aCodecsPriorityIsSetInItsDialogAndSaved() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        try {
            IxleVanMain main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
            dial(main, "*3328433284#");
            ConfigSettingsActivity config = Robolectric.buildActivity(ConfigSettingsActivity.class,
                    SettingsFromMeScreenTest.next(main, ConfigSettingsActivity.class)).setup().get();
            LoginScreenTest.tap(config.findViewById(R.id.config_screen_voip_settings));
            ConfigVOIPActivity voip = Robolectric.buildActivity(ConfigVOIPActivity.class, SettingsFromMeScreenTest.next(config, ConfigVOIPActivity.class)).setup().get();
            // The narrowband screen is checked first, before the VoIP stack picks its codecs.
            LoginScreenTest.tap(scrolledTo(voip.findViewById(R.id.config_screen_voip_narrowband_codec)));
            showsItsDefaults(Robolectric.buildActivity(ConfigVOIPCodecActivity.class,
                    SettingsFromMeScreenTest.next(voip, ConfigVOIPCodecActivity.class)).setup().get());
            com.ixlevan.android.wtl.support.CodecHelper.selectCodecsForNetwork(main); // as the VoIP stack's start does
            // The selected codecs begin in the same order as the defaults shown: PCMU 200, PCMA
            // 150, iLBC 50.
            assertTrue(com.ixlevan.wtl.client.media.MediaSettings.getSelectedCodecs().toString().startsWith("[PCMU, PCMA, iLBC"));
            LoginScreenTest.tap(scrolledTo(voip.findViewById(R.id.config_screen_voip_wideband_codec)));
            ConfigVOIPCodecActivity screen = Robolectric.buildActivity(ConfigVOIPCodecActivity.class,
                    SettingsFromMeScreenTest.next(voip, ConfigVOIPCodecActivity.class)).setup().get();
            showsItsDefaults(screen);
            ViewGroup rows = (ViewGroup) screen.findViewById(R.id.codec_config_body);
            // With 7 children, last is 3: child 0 is a header, 1 to 3 are codecs, and 4 to 6 are
            // the second header, Load and Save.
            int last = rows.getChildCount() - 4; // header, the codecs, header, Load and Save
            // At least the three defaults checked above must be there.
            assertTrue(last >= 3);
            for (int i = 1; i <= last; i++) {
                LoginScreenTest.shown(rows.getChildAt(i).findViewById(R.id.name));
            }
            String codec = ((TextView) rows.getChildAt(1).findViewById(R.id.name)).getText().toString();
            // Tapping the first codec row opens its priority dialog as an AlertDialog.
            LoginScreenTest.tap(rows.getChildAt(1));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText priority = (EditText) dialog.findViewById(R.id.voip_codec_set_priority_edit_text);
            // 300 is refused with a toast and the dialog stays open, so 7 can be typed into the
            // same field.
            priority.setText("300");
            LoginScreenTest.tap(dialog.findViewById(R.id.voip_codec_set_priority_button));
            assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
            priority.setText("7");
            LoginScreenTest.tap(dialog.findViewById(R.id.voip_codec_set_priority_button));
            assertFalse(dialog.isShowing());
            View row = null; // the list is sorted again
            // The codec's row is found again by name, as after sorting it need not be row 1.
            for (int i = 1; i <= last; i++) {
                if (codec.equals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                    row = rows.getChildAt(i);
                }
            }
            assertEquals("Priority 7", ((TextView) LoginScreenTest.shown(row.findViewById(R.id.label))).getText().toString());
            LoginScreenTest.tap(scrolledTo(rows.getChildAt(rows.getChildCount() - 1))); // Save
            int stored = -1;
            // stored stays -1 if the codec is not among the saved priorities, which fails the
            // check below.
            for (Codec saved : RcmProviderHelper.loadFixedCodecPriorities(screen, true)) {
                stored = codec.equals(saved.getTitle()) ? saved.getCurrentPriority() : stored;
            }
            assertEquals(7, stored);
        } finally {
            server.stop();
        }
    }

    /** A codec screen shows the codecs as its Load defaults row gives them. */
    private static void showsItsDefaults(ConfigVOIPCodecActivity screen) throws InterruptedException {
        String shown = codecs(screen);
        // The first three rows must show these priorities in this order; the trailing ", " comes
        // from codecs().
        assertTrue(shown, shown.startsWith("PCMU Priority 200, PCMA Priority 150, iLBC Priority 50, "));
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.codec_config_body);
        // Load defaults is the second child from the end, just before Save.
        LoginScreenTest.tap(scrolledTo(rows.getChildAt(rows.getChildCount() - 2))); // Load defaults
        // Loading defaults on a screen that already shows them must not change what it shows.
        assertEquals(shown, codecs(screen));
        LoginScreenTest.idle(200); // the rows laid out again
        scrolledTo(rows.getChildAt(1)); // back to the top
    }

    /** The codec rows of a codec screen: name and label of each. */
    private static String codecs(ConfigVOIPCodecActivity screen) {
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.codec_config_body);
        StringBuilder shown = new StringBuilder();
        // Skips the first header and the last three children (header, Load, Save), so with 7
        // children it reads rows 1 to 3.
        for (int i = 1; i < rows.getChildCount() - 3; i++) {
            shown.append(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText()).append(' ')
                    .append(((TextView) rows.getChildAt(i).findViewById(R.id.label)).getText()).append(", ");
        }
        return shown.toString();
    }

    /** Scrolls the view into its screen as a finger does: the view. */
    private static View scrolledTo(View view) {
        // Asks the parents to scroll so the whole view, in its own coordinates, is visible; true
        // asks for the scroll to happen at once.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        return view;
    }

    /** Dials a code on the main screen's dial pad and presses Call. */
    public static void dial(IxleVanMain main, String code) throws InterruptedException {
        // Switches to the RingOut tab, whose fragment holds the dial pad, and idles so the
        // fragment's view exists before it is looked up.
        main.onTabClick(IxleVanMain.MenuTab.Ringout.ordinal());
        LoginScreenTest.idle(500);
        View pad = main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.Ringout.toString()).getView();
        // Index i holds the key for digit i, so a digit maps through key - '0'; for example '3'
        // gives keys[3]. Only digits, '*' and '#' can be typed.
        int[] keys = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};
        for (char key : code.toCharArray()) {
            LoginScreenTest.tap(pad.findViewById(key == '*' ? R.id.star : key == '#' ? R.id.pound : keys[key - '0']));
        }
        // Call is pressed after the last key, which sends the typed code.
        LoginScreenTest.tap(pad.findViewById(R.id.btnCall));
    }
}
