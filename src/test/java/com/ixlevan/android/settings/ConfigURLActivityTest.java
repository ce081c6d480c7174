package com.ixlevan.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.ixlevan.android.EnvConfig;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
            String newUrl = server.getUrl().replace("127.0.0.1", "localhost");
            dial(main, "*3328433284#");
            Intent menu = SettingsFromMeScreenTest.next(main, ConfigSettingsActivity.class);
            assertEquals("start_dev_mode", menu.getAction());
            ConfigSettingsActivity config = Robolectric.buildActivity(ConfigSettingsActivity.class, menu).setup().get();
            config.findViewById(R.id.config_screen_url_settings).performClick();

            ConfigURLActivity activity = Robolectric.buildActivity(ConfigURLActivity.class,
                    SettingsFromMeScreenTest.next(config, ConfigURLActivity.class)).setup().get();
            EditText rest = (EditText) activity.findViewById(R.id.config_screen_url_rest).findViewById(R.id.edit);
            assertEquals(server.getUrl(), rest.getText().toString());

            rest.setText("  ");
            activity.findViewById(R.id.config_screen_url_save_button).performClick();
            assertEquals("Invalid REST URL", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());

            rest.setText(newUrl);
            activity.findViewById(R.id.config_screen_url_save_button).performClick();
            assertTrue(activity.isFinishing());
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
        ConfigSettingsActivity config = Robolectric.buildActivity(ConfigSettingsActivity.class, new Intent("start_dev_mode")).setup().get();
        config.findViewById(R.id.config_opus).performClick();
        Intent opus = SettingsFromMeScreenTest.next(config, ConfigOPUS.class);
        ActivityController<ConfigOPUS> screen = Robolectric.buildActivity(ConfigOPUS.class, opus).setup();
        ((EditText) screen.get().findViewById(R.id.config_screen_opus_packet_loss_digit)).setText("30");
        screen.pause().stop().destroy();
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(config).getInt("opus_packet_loss", 0));
        ConfigOPUS again = Robolectric.buildActivity(ConfigOPUS.class, opus).setup().get();
        assertEquals("30", ((EditText) again.findViewById(R.id.config_screen_opus_packet_loss_digit)).getText().toString());
    }

    /** Dials a code on the main screen's dial pad and presses Call. */
    public static void dial(IxleVanMain main, String code) throws InterruptedException {
        main.onTabClick2(IxleVanMain.MenuTab.Ringout.ordinal());
        LoginScreenTest.idle(500);
        View pad = main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.Ringout.toString()).getView();
        int[] keys = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};
        for (char key : code.toCharArray()) {
            LoginScreenTest.tap(pad.findViewById(key == '*' ? R.id.star : key == '#' ? R.id.pound : keys[key - '0']));
        }
        LoginScreenTest.tap(pad.findViewById(R.id.btnCall));
    }
}
