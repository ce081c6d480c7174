package com.ixlevan.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.profile.MeScreenActivity;
import com.ixlevan.android.provider.RcmProviderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import localserver.LocalAccount;
import localserver.LocalRestServer;

/** Call settings from the Me screen: the call mode, the RingOut number and "confirm connection". */
@RunWith(RobolectricTestRunner.class)
public class RingOutModeTest {

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 150 && !done.call(); i++) {
            LoginScreenTest.idle(100);
        }
        assertTrue(done.call());
    }

    @Test
    public void callModeRingOutNumberAndConfirmConnectionAreStored() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        try {
            IxleVanMain main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
            MeScreenActivity meScreen = SettingsFromMeScreenTest.openMeScreen(main);
            meScreen.findViewById(R.id.call_settings).performClick();
            final RingOutMode screen = Robolectric.buildActivity(RingOutMode.class,
                    SettingsFromMeScreenTest.next(meScreen, RingOutMode.class)).setup().get();

            // VoIP on Wi-Fi only, then always RingOut (VoIP off)
            screen.findViewById(R.id.use_wifi_row).performClick();
            waitFor(() -> RcmProviderHelper.isUserVoipEnabled(screen) && !RcmProviderHelper.isUser3g4gVoipEnabled(screen));
            screen.findViewById(R.id.use_cellular_row).performClick();
            waitFor(() -> !RcmProviderHelper.isUserVoipEnabled(screen));

            // RingOut from another phone: a number of the user's own
            screen.findViewById(R.id.another_phone_row).performClick();
            assertEquals(1, RcmProviderHelper.getRingoutMode(screen));
            screen.findViewById(R.id.another_phone_add_button).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((TextView) dialog.findViewById(R.id.username_edit)).setText("(650) 555-0199");
            dialog.findViewById(R.id.saveBtn).performClick();
            assertEquals("+16505550199", RcmProviderHelper.getCustomNumber(screen));
            assertFalse(dialog.isShowing());

            boolean confirm = RcmProviderHelper.isConfirmConnection(screen);
            screen.findViewById(R.id.another_phone_requires_you_to_enter_1).findViewById(R.id.toggle).performClick();
            assertEquals(!confirm, RcmProviderHelper.isConfirmConnection(screen));
        } finally {
            server.stop();
        }
    }
}
