package com.ixlevan.android.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.ringout.CallValidator;
import com.ixlevan.android.ringout.RingOutCall;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.service.RcTelephonyService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.LocalAccount;
import localserver.LocalRestServer;

/** The VoIP call jobs from the app's start, through the SIP engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoipCallJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalRestServer server;
    private IxleVanMain main;
    private RcTelephonyService service;
    private int startId;

    private void signIn(boolean voip) throws Exception {
        server = LocalRestServer.start(0);
        LocalAccount me = new LocalAccount("+16505550100", "101", "secret");
        me.serviceFeatures.put("VoipCalling", voip);
        main = LoginScreenTest.signedIn(server, server.addAccount(me));
        assertNotNull(main);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    interface Condition {
        boolean met();
    }

    /** Runs the main looper and the commands that the app starts the telephony service with. */
    private void pumpUntil(Condition condition) throws Exception {
        for (int i = 0; i < 100 && !condition.met(); i++) {
            for (Intent next = shadowOf(app).getNextStartedService(); next != null;
                    next = shadowOf(app).getNextStartedService()) {
                if (RcTelephonyService.class.getName().equals(next.getComponent().getClassName())) {
                    if (service == null) {
                        service = Robolectric.buildService(RcTelephonyService.class, next).create().get();
                    }
                    service.onStartCommand(next, 0, ++startId);
                }
            }
            LoginScreenTest.idle(100);
        }
        assertTrue(condition.met());
    }

    private Intent nextActivity(Class<?> cls) {
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                return next;
            }
        }
        return null;
    }

    /** Dials the number on the Keypad tab and presses Call; returns the intent that CallValidator starts. */
    private Intent dial(String number, Class<?> screen) throws InterruptedException {
        main.onTabClick2(IxleVanMain.MenuTab.Ringout.ordinal());
        LoginScreenTest.idle(500);
        ((EditText) main.findViewById(R.id.digits)).setText(number);
        main.findViewById(R.id.btnCall).performClick();
        Robolectric.buildActivity(CallValidator.class, nextActivity(CallValidator.class)).setup();
        return nextActivity(screen);
    }

    /** A call button takes taps on its inner container. */
    private static void press(Activity screen, int id) {
        screen.findViewById(id).findViewById(R.id.pad_view_container).performClick();
    }

    @Test
    public void outgoingCallFromTheDialPadToItsEnd() throws Exception {
        signIn(true);
        VoipCallStatusActivity screen = Robolectric.buildActivity(VoipCallStatusActivity.class,
                dial("6505550199", VoipCallStatusActivity.class)).setup().get();
        pumpUntil(() -> PhoneManager.calls().size() == 1 && PhoneManager.calls().get(0).state() == CallState.TALK);
        TelephonyCall call = PhoneManager.calls().get(0);
        assertEquals("6505550199", call.callInfo().to());
        LoginScreenTest.idle(2000);
        assertEquals(View.GONE, screen.findViewById(R.id.voip_call_info_status_view).getVisibility());
        assertNotEquals("00:00", ((TextView) screen.findViewById(R.id.voip_call_info_call_duration)).getText().toString());

        press(screen, R.id.btn_mute);
        pumpUntil(() -> call.getMedia().isMute() && screen.findViewById(R.id.btn_mute).isSelected());
        press(screen, R.id.btn_hold);
        pumpUntil(() -> call.getMedia().isHold());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        boolean speaker = audio.isSpeakerphoneOn();
        press(screen, R.id.btn_speaker);
        pumpUntil(() -> audio.isSpeakerphoneOn() != speaker);

        press(screen, R.id.btn_call_endcall);
        pumpUntil(() -> PhoneManager.calls().isEmpty() && screen.isFinishing());
    }

    @Test
    public void withoutVoipTheDialPadPlacesARingOut() throws Exception {
        signIn(false);
        assertNotEquals(VoipAvailability.AVAILABLE, VoipAvailability.getVoipState(app));
        Intent ringOut = dial("6505550199", RingOutCall.class);
        assertNotNull(ringOut);
        assertTrue(PhoneManager.calls().isEmpty());
    }
}
