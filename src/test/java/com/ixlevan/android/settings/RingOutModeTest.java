/*
 * Signs a user in against a local server, grants the phone permissions, and opens the call
 * settings screen from the Me screen. It then changes the call mode, this phone's number, the
 * RingOut number and "confirm connection", checking the values stored through RcmProviderHelper
 * and DeviceUtils. waitFor polls a condition between idle calls for settings that are not stored
 * at once. tap scrolls a row into view before touching it, because the settings screen is longer
 * than the display.
 */
package com.ixlevan.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.profile.MeScreenActivity;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import localserver.LocalAccount;
import localserver.LocalRestServer;

/** Call settings from the Me screen: the call mode, this phone's number, the RingOut number and "confirm connection". */
@RunWith(RobolectricTestRunner.class)
public class RingOutModeTest {

    /**
     * Checks the condition up to 150 times with idle(100) between checks, then asserts it once
     * more. A condition never met therefore fails the test, not just ends the wait.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 150 && !done.call(); i++) {
            LoginScreenTest.idle(100);
        }
        assertTrue(done.call());
    }

    /** Scrolls the view into the screen as a finger does, then touches it. */
    static void tap(View view) {
        // The rectangle is the view's own bounds in its coordinates; passing true asks the parents
        // to scroll it into view without animation.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        LoginScreenTest.tap(view);
    }

    @Test
    public void callModeRingOutNumberAndConfirmConnectionAreStored() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        try {
            IxleVanMain main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
            // The permissions are granted before the Me screen and call settings are opened.
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
            MeScreenActivity meScreen = SettingsFromMeScreenTest.openMeScreen(main);
            LoginScreenTest.idle(300);
            LoginScreenTest.tap(meScreen.findViewById(R.id.call_settings));
            final RingOutMode screen = Robolectric.buildActivity(RingOutMode.class,
                    SettingsFromMeScreenTest.next(meScreen, RingOutMode.class)).setup().get();
            LoginScreenTest.idle(300);

            // VoIP on Wi-Fi only, then always RingOut (VoIP off)
            tap(screen.findViewById(R.id.use_wifi_row));
            // The Wi-Fi row turns VoIP on while leaving cellular VoIP off.
            waitFor(() -> RcmProviderHelper.isUserVoipEnabled(screen) && !RcmProviderHelper.isUser3g4gVoipEnabled(screen));
            tap(screen.findViewById(R.id.use_cellular_row));
            // The cellular row then turns VoIP off altogether, which leaves calls to RingOut.
            waitFor(() -> !RcmProviderHelper.isUserVoipEnabled(screen));

            // RingOut from this phone: its number is typed in the device number dialog; a wrong one is refused
            tap(screen.findViewById(R.id.my_android_row));
            // Mode 0 is stored for RingOut from this phone, and mode 1 for another phone, as
            // checked below.
            assertEquals(0, RcmProviderHelper.getRingoutMode(screen));
            tap(screen.findViewById(R.id.change_my_android_number));
            Dialog dialog = ShadowDialog.getLatestDialog();
            EditText number = (EditText) LoginScreenTest.shown(dialog.findViewById(R.id.username_edit));
            // "12" is too short to be a phone number: a phone_number_invalid toast is expected and
            // the dialog stays.
            number.setText("12");
            LoginScreenTest.tap(dialog.findViewById(R.id.saveBtn));
            assertEquals(screen.getString(R.string.phone_number_invalid), ShadowToast.getTextOfLatestToast());
            number.setText("(650) 555-0142");
            LoginScreenTest.tap(dialog.findViewById(R.id.saveBtn));
            // The typed "(650) 555-0142" is stored without its formatting and with a +1 country
            // code, as "+16505550142".
            assertEquals("+16505550142", DeviceUtils.getDeviceNumber(screen));
            assertFalse(dialog.isShowing());

            // RingOut from another phone: a number of the user's own
            tap(screen.findViewById(R.id.another_phone_row));
            assertEquals(1, RcmProviderHelper.getRingoutMode(screen));
            tap(screen.findViewById(R.id.another_phone_add_button));
            dialog = ShadowDialog.getLatestDialog();
            ((TextView) dialog.findViewById(R.id.username_edit)).setText("(650) 555-0199");
            LoginScreenTest.tap(dialog.findViewById(R.id.saveBtn));
            assertEquals("+16505550199", RcmProviderHelper.getCustomNumber(screen));
            assertFalse(dialog.isShowing());

            // The current value is read first, so the test holds whether the setting starts on or
            // off; the tap must flip it.
            boolean confirm = RcmProviderHelper.isConfirmConnection(screen);
            // The toggle is found inside the row's own view, because toggle is an id the layout
            // may reuse in other rows.
            tap(screen.findViewById(R.id.another_phone_requires_you_to_enter_1).findViewById(R.id.toggle));
            assertEquals(!confirm, RcmProviderHelper.isConfirmConnection(screen));
        } finally {
            server.stop();
        }
    }
}
