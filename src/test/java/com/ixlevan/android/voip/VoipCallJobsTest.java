package com.ixlevan.android.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.ringout.CallValidator;
import com.ixlevan.android.ringout.RingOutCall;
import com.ixlevan.android.service.clientInfo.AssetsConfigHelper;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalAccount;
import natives.ShadowMediaEngine;
import natives.ShadowRcSipWrapper;
import localserver.LocalRestServer;

/** The VoIP call jobs from the app's start, through the SIP engine's stand-in, on a phone's screen (the call screen is taller than Robolectric's default). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class VoipCallJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalRestServer server;
    private IxleVanMain main;
    private RcTelephonyService service;
    private int startId;
    /** The incoming-call screens shown, destroyed after the test: one left on display keeps the app in a call. */
    private final java.util.List<ActivityController<VoipInCall>> screens = new java.util.ArrayList<>();

    private void signIn(boolean voip) throws Exception {
        ShadowRcSipWrapper.messages.clear();
        server = LocalRestServer.start(0);
        LocalAccount me = new LocalAccount("+16505550100", "101", "secret");
        me.serviceFeatures.put("VoipCalling", voip);
        me.forwardingNumbers.add(com.google.gson.JsonParser.parseString(
                "{\"phoneNumber\":\"+16505550177\",\"label\":\"Home\"}").getAsJsonObject());
        server.addAccount(me);
        Activity login = LoginScreenTest.launch(app, server);
        main = (IxleVanMain) LoginScreenTest.signIn(app, login, me.phone, me.extension, me.password);
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(login); // finished by the sign-in: the system destroys it
        assertNotNull(main);
        java.lang.reflect.Method work = AssetsConfigHelper.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true); // the system runs the job that fetches the server's VoIP settings
        work.invoke(Robolectric.setupService(AssetsConfigHelper.class), new Intent("ACTION_UPDATE_VOIP_SETTINGS"));
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<VoipInCall> screen : screens) {
            screen.destroy();
        }
        java.util.List<TelephonyCall> left = PhoneManager.calls();
        for (TelephonyCall call : left) {
            PhoneManager.removeCall(call);
        }
        // the VoIP stack stops as at sign-out: its timers run on in the JVM and would reach the next test
        // (the service commands that the test left unrun, e.g. of a call kept connecting, are dropped: run
        // with the stop, the call's end made the app stop the stack again during it)
        shadowOf(app).clearStartedServices();
        com.ixlevan.wtl.WtlInstance.dispose();
        pumpUntil(() -> !com.ixlevan.wtl.WtlInstance.isInitialized());
        for (TelephonyCall call : left) {
            call.deactiveCall(); // so does a call's own timer in talk, also of a call answered as the test ended
        }
        server.stop();
        ShadowRcSipWrapper.reset();
    }

    interface Condition {
        boolean met();
    }

    /** Runs the main looper and the commands that the app starts the telephony service with; a stopped service is destroyed and the next start creates it anew. */
    private void pumpUntil(Condition condition) throws Exception {
        for (int i = 0; i < 300 && !condition.met(); i++) {
            for (Intent stopped = shadowOf(app).getNextStoppedService(); stopped != null;
                    stopped = shadowOf(app).getNextStoppedService()) {
                if (service != null && RcTelephonyService.class.getName().equals(stopped.getComponent().getClassName())) {
                    service.onDestroy();
                    service = null;
                }
            }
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
        main.onTabClick(IxleVanMain.MenuTab.Ringout.ordinal());
        LoginScreenTest.idle(500);
        ((EditText) main.findViewById(R.id.digits)).setText(number);
        LoginScreenTest.tap(main.findViewById(R.id.btnCall));
        Robolectric.buildActivity(CallValidator.class, nextActivity(CallValidator.class)).setup();
        return nextActivity(screen);
    }

    /** A call button, shown, takes taps on its inner container. */
    private static void press(Activity screen, int id) {
        shown(screen, id).findViewById(R.id.pad_view_container).performClick();
    }

    /** Signs in and calls 6505550199 from the dial pad; returns the call screen once the call is connected. */
    private VoipCallStatusActivity talking() throws Exception {
        signIn(true);
        return talkingTo();
    }

    /** Calls 6505550199 from the dial pad; returns the call screen once the call is connected. */
    private VoipCallStatusActivity talkingTo() throws Exception {
        VoipCallStatusActivity screen = Robolectric.buildActivity(VoipCallStatusActivity.class,
                dial("6505550199", VoipCallStatusActivity.class)).setup().get();
        pumpUntil(() -> PhoneManager.calls().size() == 1 && PhoneManager.calls().get(0).state() == CallState.TALK);
        return screen;
    }

    /** Turns "Incoming VoIP calls" off in the VoIP settings, which store it as they pause: VoIP then registers per call. */
    private void incomingVoipOff() throws Exception {
        ActivityController<com.ixlevan.android.settings.VoipSettings> settings =
                Robolectric.buildActivity(com.ixlevan.android.settings.VoipSettings.class).setup();
        View incoming = settings.get().findViewById(R.id.voip_incomming_calls_on_off).findViewById(R.id.settings_voip_toggle_button);
        assertTrue(incoming.isShown() && ((android.widget.ToggleButton) incoming).isChecked());
        incoming.performClick();
        settings.pause().stop().destroy();
        assertFalse(RcmProviderHelper.isUserIncomingCallsEnabled(app));
        pumpUntil(() -> !com.ixlevan.wtl.WtlInstance.isInitialized());
    }

    @Test
    public void outgoingCallFromTheDialPadToItsEnd() throws Exception {
        signIn(true);
        incomingVoipOff();
        VoipCallStatusActivity screen = talkingTo();
        assertEquals(5091, ShadowRcSipWrapper.sipPort); // the backup port of the server's VoIP settings
        TelephonyCall call = PhoneManager.calls().get(0);
        assertEquals("+16505550199", call.callInfo().to());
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

    /** The server's VoIP settings outlive a sign-out: the SIP stack of the next sign-in, as another user, starts with their backup port. */
    @Test
    public void theBackupPortReachesTheSipStackAfterASignOutAndSignIn() throws Exception {
        signIn(true);
        Robolectric.buildActivity(com.ixlevan.android.profile.MeScreenActivity.class).setup().get().findViewById(R.id.item_logout).performClick();
        pumpUntil(() -> !com.ixlevan.wtl.WtlInstance.isInitialized());
        ShadowRcSipWrapper.sipPort = 0; // what the next sign-in hands initUac
        android.app.Activity login = Robolectric.buildActivity(com.ixlevan.android.LoginScreen.class,
                nextActivity(com.ixlevan.android.LoginScreen.class)).setup().get();
        LoginScreenTest.idle(3000);
        LocalAccount ann = server.addAccount(new LocalAccount("+16505550111", "102", "secret"));
        assertNotNull(LoginScreenTest.signIn(app, login, ann.phone, ann.extension, ann.password));
        pumpUntil(() -> ShadowRcSipWrapper.sipPort == 5091);
    }

    /** The view shows on the screen, with a size. */
    private static View shown(Activity screen, int id) {
        return LoginScreenTest.shown(screen.findViewById(id));
    }

    @Test
    public void keypadSendsDigitsInTheCall() throws Exception {
        VoipCallStatusActivity screen = talking();
        LoginScreenTest.idle(500);
        // each call button shows its icon and caption
        int[] buttons = {R.id.btn_dialpad, R.id.btn_hold, R.id.btn_switch, R.id.btn_flip, R.id.btn_transfer, R.id.btn_park};
        String[] captions = {"Keypad", "Hold", "Switch", "Flip", "Transfer", "Park"};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(captions[i], ((TextView) shown(screen, buttons[i]).findViewById(R.id.text)).getText().toString());
            assertNotNull(((android.widget.ImageView) screen.findViewById(buttons[i]).findViewById(R.id.btn)).getDrawable());
        }
        press(screen, R.id.btn_dialpad);
        LoginScreenTest.idle(500);
        shown(screen, R.id.btn_call_endcall);
        for (int key : new int[] {R.id.one, R.id.two, R.id.pound}) {
            shown(screen, key).performClick();
        }
        pumpUntil(() -> "12#".equals(ShadowMediaEngine.dtmf.toString()));
        press(screen, R.id.voip_call_hide_dialerpad);
        LoginScreenTest.idle(500);
        shown(screen, R.id.btn_mute);
        assertFalse(screen.findViewById(R.id.one).isShown());
    }

    @Test
    public void withoutVoipTheDialPadPlacesARingOut() throws Exception {
        signIn(false);
        assertNotEquals(VoipAvailability.AVAILABLE, VoipAvailability.getVoipState(app));
        Intent ringOut = dial("6505550199", RingOutCall.class);
        assertNotNull(ringOut);
        assertTrue(PhoneManager.calls().isEmpty());
    }

    @Test
    public void aFailedSipRegistrationMakesVoipUnavailableAndTheDialPadPlacesARingOut() throws Exception {
        ShadowRcSipWrapper.registrationError = 503;
        signIn(true);
        pumpUntil(() -> VoipAvailability.getVoipState(app) == VoipAvailability.UNAVAILABLE);
        assertNotNull(dial("6505550199", RingOutCall.class));
        assertTrue(PhoneManager.calls().isEmpty());
    }

    /** A SIP provision with only a UDP entry gives no SIP account: the HTTP registration ends rather than stays in progress. */
    @Test
    public void aSipProvisionWithoutTlsOrTcpEndsTheHttpRegistration() throws Exception {
        server = LocalRestServer.start(0);
        LocalAccount me = new LocalAccount("+16505550100", "101", "secret");
        me.serviceFeatures.put("VoipCalling", true);
        me.set("sip-provision", "{\"device\":{\"id\":\"d-1\"},\"sipInfo\":[{\"transport\":\"UDP\",\"outboundProxy\":\"sip.telco.example:5090\"}],"
                + "\"sipFlags\":{\"voipFeatureEnabled\":\"True\",\"voipCountryBlocked\":\"False\",\"dscpEnabled\":false},\"pollingInterval\":86400}");
        main = LoginScreenTest.signedIn(server, server.addAccount(me));
        pumpUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getIntExtra(
                "com.ixlevan.android.intent.action.EXTRA_HTTP_REGISTER_RESULT", -1) == 0));
        pumpUntil(() -> !com.ixlevan.android.wtl.support.HttpRegistrationManager.getInstance().isHttpRegistrationActive());
    }

    @Test
    public void voipLostWhileACallConnectsIsPlacedAsARingOutFromThePrompt() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE, android.Manifest.permission.READ_PHONE_STATE);
        signIn(true);
        // with incoming VoIP off the call registers first, and the caller ID is Blocked
        incomingVoipOff();
        RcmProviderHelper.saveCallerId(app, "anonymous", false);
        Robolectric.buildActivity(VoipCallStatusActivity.class, dial("6505550199", VoipCallStatusActivity.class)).setup();
        pumpUntil(() -> !PhoneManager.calls().isEmpty() && PhoneManager.calls().get(0).state() == CallState.IN_PROGRESS);
        // while the call connects VoIP is lost: the registrar refuses the client (WtlCallbackHelper marks a 503 so)
        // and the phone is on mobile data, where the user keeps VoIP off
        RcmProviderHelper.setVoipUnavailable(app, true);
        RcmProviderHelper.setUser3g4gVoipFlag(app, false, false);
        app.sendBroadcast(new Intent("com.ixlevan.android.intent.action.ACTION_SIP_REGISTER"));
        LoginScreenTest.idle(6000);
        Robolectric.buildActivity(VoipCallStatusActivity.class, nextActivity(VoipCallStatusActivity.class)).setup();
        LoginScreenTest.idle(500);
        android.app.AlertDialog prompt = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.voip_unavailable_content_1_leg), shadowOf(prompt).getMessage().toString());
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        LoginScreenTest.idle(500);
        RingOutCall ringOut = Robolectric.buildActivity(RingOutCall.class, nextActivity(RingOutCall.class)).setup().get();
        pumpUntil(() -> shadowOf(ringOut).getResultCode() != 0);
        com.google.gson.JsonObject placed = server.ringOuts().values().iterator().next();
        assertEquals("16505550100 > +16505550199", placed.get("_from").getAsString() + " > " + placed.get("_to").getAsString());
    }

    @Test
    public void aParkedCallIsPickedUpOverVoipFromTheParkLocationsTab() throws Exception {
        server = LocalRestServer.start(0);
        LocalAccount park = new LocalAccount("+16505550180", "801", "x");
        park.extensionType = "ParkLocation";
        server.addAccount(park);
        String parkedId = server.parkCall(park, "+16505550111", "Ann").get("id").getAsString();
        main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
        main.onTabClick(IxleVanMain.MenuTab.ParkLocations.ordinal());
        LoginScreenTest.idle(2000);
        android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.park_list);
        pumpUntil(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.layout_action).isEnabled());
        list.getChildAt(0).findViewById(R.id.layout_action).performClick();
        Robolectric.buildActivity(CallValidator.class, nextActivity(CallValidator.class)).setup();
        Robolectric.buildActivity(VoipCallStatusActivity.class, nextActivity(VoipCallStatusActivity.class)).setup();
        pumpUntil(() -> !ShadowRcSipWrapper.invites.isEmpty());
        assertEquals("+16505550111", ShadowRcSipWrapper.invites.get(0)[0]);
        assertEquals(parkedId, ShadowRcSipWrapper.invites.get(0)[1]);
    }

    /** The server's call control message that an incoming INVITE carries, from Ann (+16505550111). */
    private static final String INVITE_HEADER = "<Msg><Hdr SID=\"%s\" Req=\"r-1\" From=\"#100@sip.telco.example\" To=\"#200\" Cmd=\"6\"/>"
            + "<Bdy Cln=\"c-9\" Phn=\"+16505550111\" Nm=\"Ann\" ToPhn=\"+16505550100\"/></Msg>";

    /** Signs in, lets VoIP register, and rings with a call from Ann; returns the incoming-call screen. */
    private VoipInCall ringing() throws Exception {
        signIn(true);
        return ring(String.format(INVITE_HEADER, "sid-" + System.nanoTime()));
    }

    private VoipInCall ring(String header) throws Exception {
        pumpUntil(() -> PhoneManager.registrationManager().isRegistred() && !com.ixlevan.wtl.WtlInstance.isDisposingState());
        assertNotNull(ShadowRcSipWrapper.incomingCallWithHeader("16505550100*101", header, "+16505550111", "Ann"));
        LoginScreenTest.idle(500);
        // without the overlay permission the call rings as a heads-up notification, which opens the screen
        android.app.Notification heads = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1433);
        Intent ring = shadowOf(heads.fullScreenIntent).getSavedIntent();
        assertEquals(VoipInCall.class.getName(), ring.getComponent().getClassName());
        screens.add(Robolectric.buildActivity(VoipInCall.class, ring).setup());
        return screens.get(screens.size() - 1).get();
    }

    /** The SIP MESSAGE with this call control command that the app sent to the server. */
    private String[] sent(String command) throws Exception {
        String[][] found = new String[1][];
        pumpUntil(() -> {
            for (String[] m : ShadowRcSipWrapper.messages) {
                if (m[1].contains("Cmd=\"" + command + "\"")) {
                    found[0] = m;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void incomingCallIsAnswered() throws Exception {
        VoipInCall screen = ringing();
        TelephonyCall call = PhoneManager.calls().get(0);
        LoginScreenTest.tap(screen.findViewById(R.id.btnCallAndAnswer));
        pumpUntil(() -> call.state() == CallState.TALK);
        assertNotNull(nextActivity(VoipCallStatusActivity.class));
    }

    /** A call that rings during a call goes to voicemail; the first stays in talk. */
    @Test
    public void incomingCallGoesToVoicemail() throws Exception {
        talking();
        VoipInCall screen = ring(String.format(INVITE_HEADER, "sid-" + System.nanoTime()));
        LoginScreenTest.tap(screen.findViewById(R.id.btnCallSendToVoicemail));
        String[] sent = sent("11");
        assertEquals("%23100", sent[0]);
        assertTrue(screen.isFinishing());
        assertEquals(CallState.TALK, PhoneManager.calls().get(0).state());
    }

    @Test
    public void incomingCallWithoutServerControlIsDeclined() throws Exception {
        signIn(true);
        // a plain INVITE, without the server's call control header: declining hangs the call up
        VoipInCall screen = ring("");
        LoginScreenTest.tap(screen.findViewById(R.id.btnCallSendToVoicemail));
        pumpUntil(() -> PhoneManager.calls().isEmpty());
        assertTrue(ShadowRcSipWrapper.messages.isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void incomingCallIsAnsweredWithAMessage() throws Exception {
        VoipInCall screen = ringing();
        screen.findViewById(R.id.voip_call_info_option_msg).performClick();
        VoipReplyMessageActivity reply = Robolectric.buildActivity(VoipReplyMessageActivity.class,
                nextActivity(VoipReplyMessageActivity.class)).setup().get();
        android.widget.ListView list = (android.widget.ListView) reply.findViewById(R.id.listview_reply_main);
        String text = app.getString((int) list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertTrue(sent("14")[1].contains(text.replace("'", "&#39;")));
    }

    @Test
    public void secondCallHoldsTheFirstAndTheyAreSwapped() throws Exception {
        talking();
        TelephonyCall first = PhoneManager.calls().get(0);
        VoipInCall ringing = ring(String.format(INVITE_HEADER, "sid-2"));
        TelephonyCall second = PhoneManager.calls().get(1);
        LoginScreenTest.tap(ringing.findViewById(R.id.btnHoldCallAndAnswer));
        LoginScreenTest.idle(200);
        VoipCallStatusActivity screen = Robolectric.buildActivity(VoipCallStatusActivity.class,
                nextActivity(VoipCallStatusActivity.class)).setup().get();
        pumpUntil(() -> second.state() == CallState.TALK && first.getMedia().isHold());
        LoginScreenTest.idle(1000);

        // the banner of the call on hold swaps the two calls
        View onHold = screen.findViewById(R.id.voip_call_status_screen_call_list_view);
        assertEquals(View.VISIBLE, onHold.getVisibility());
        onHold.performClick();
        pumpUntil(() -> !first.getMedia().isHold() && second.getMedia().isHold());
    }

    /** Two calls typed on the Keypad's keys, the second while the first talks: each goes to its number, and the second's screen names the held one. */
    @Test
    public void twoCallsTypedOnTheKeypadGoToTheirNumbersAndTheHeldOneIsNamed() throws Exception {
        signIn(true);
        Robolectric.buildActivity(VoipCallStatusActivity.class, typed("2545550116")).setup();
        pumpUntil(() -> PhoneManager.calls().size() == 1 && PhoneManager.calls().get(0).state() == CallState.TALK);
        TelephonyCall first = PhoneManager.calls().get(0);
        LoginScreenTest.idle(1000);
        VoipCallStatusActivity screen = Robolectric.buildActivity(VoipCallStatusActivity.class, typed("4152545556")).setup().get();
        pumpUntil(() -> PhoneManager.calls().size() == 2 && PhoneManager.calls().get(1).state() == CallState.TALK && first.getMedia().isHold());
        assertEquals("+12545550116 +14152545556", ShadowRcSipWrapper.invites.get(0)[0] + " " + ShadowRcSipWrapper.invites.get(1)[0]);
        LoginScreenTest.idle(1000);
        assertEquals("(254) 555-0116 on hold", ((TextView) shown(screen, R.id.voip_call_status_screen_call_list_view)).getText().toString());
    }

    /** Types the number on the Keypad tab's keys, which show it formatted, and presses Call; returns the intent of the call's screen. */
    private Intent typed(String digits) throws InterruptedException {
        main.onTabClick(IxleVanMain.MenuTab.Ringout.ordinal());
        LoginScreenTest.idle(500);
        View pad = main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.Ringout.toString()).getView();
        int[] keys = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};
        for (char digit : digits.toCharArray()) {
            LoginScreenTest.tap(pad.findViewById(keys[digit - '0']));
        }
        assertEquals("(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6),
                ((TextView) pad.findViewById(R.id.digits)).getText().toString());
        LoginScreenTest.tap(pad.findViewById(R.id.btnCall));
        Intent validate = nextActivity(CallValidator.class);
        CallValidator placed = Robolectric.buildActivity(CallValidator.class, validate).setup().get();
        Intent screen = nextActivity(VoipCallStatusActivity.class);
        shadowOf(main).receiveResult(validate, shadowOf(placed).getResultCode(), null); // the Keypad clears its number
        return screen;
    }

    @Test
    public void secondCallIsAnsweredAndTheFirstEnded() throws Exception {
        talking();
        TelephonyCall first = PhoneManager.calls().get(0);
        VoipInCall ringing = ring(String.format(INVITE_HEADER, "sid-" + System.nanoTime()));
        TelephonyCall second = PhoneManager.calls().get(1);
        LoginScreenTest.tap(ringing.findViewById(R.id.btnEndCallAndAnswer));
        pumpUntil(() -> second.state() == CallState.TALK && !PhoneManager.calls().contains(first));
    }

    @Test
    public void callIsParked() throws Exception {
        VoipCallStatusActivity screen = talking();
        LoginScreenTest.idle(500);
        press(screen, R.id.btn_park);
        pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("*801"));
    }

    @Test
    public void callIsTransferred() throws Exception {
        VoipCallStatusActivity screen = talking();
        TelephonyCall call = PhoneManager.calls().get(0);
        LoginScreenTest.idle(500);
        press(screen, R.id.btn_transfer);
        Intent picker = nextActivity(com.ixlevan.android.contacts.ContactSelectorActivity.class);
        assertNotNull(picker);
        // the contact picker answers with the number that the user chose
        shadowOf(screen).receiveResult(picker, 102, new Intent()
                .putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER", "16505550122")
                .putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NAME", "Bob"));
        pumpUntil(() -> PhoneManager.calls().isEmpty());
        assertTrue(call.callInfo().isTransfered());
        assertEquals("[16505550122]", ShadowRcSipWrapper.transfers.toString());
    }

    @Test
    public void callIsFlippedToAChosenNumber() throws Exception {
        VoipCallStatusActivity screen = talking();
        LoginScreenTest.idle(500);
        assertEquals(View.GONE, screen.findViewById(R.id.btn_call_completecall).getVisibility());
        press(screen, R.id.btn_flip);
        Intent pick = nextActivity(CallFlipListActivity.class);
        CallFlipListActivity flips = Robolectric.buildActivity(CallFlipListActivity.class, pick).setup().get();
        android.widget.ListView list = (android.widget.ListView) flips.findViewById(R.id.call_flip_list);
        pumpUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        assertEquals("1", shadowOf(flips).getResultIntent().getStringExtra("REST_FLIP_NUMBER"));
        shadowOf(screen).receiveResult(pick, shadowOf(flips).getResultCode(), shadowOf(flips).getResultIntent());
        TelephonyCall call = PhoneManager.calls().get(0);
        int[] ticks = {0};
        pumpUntil(() -> ++ticks[0] > 10);
        // the engine reports the flip done: the call stays flipped and the screen offers to complete it
        assertTrue(call.callInfo().isFlipped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_call_completecall).getVisibility());
        press(screen, R.id.btn_call_completecall);
        pumpUntil(() -> PhoneManager.calls().isEmpty());
    }

    @Test
    public void incomingCallIsAnsweredWithACustomMessage() throws Exception {
        VoipInCall screen = ringing();
        screen.findViewById(R.id.voip_call_info_option_msg).performClick();
        VoipReplyMessageActivity reply = Robolectric.buildActivity(VoipReplyMessageActivity.class,
                nextActivity(VoipReplyMessageActivity.class)).setup().get();
        android.widget.ListView list = (android.widget.ListView) reply.findViewById(R.id.listview_reply_main);
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        ReplyWithCustomMessageActivity custom = Robolectric.buildActivity(ReplyWithCustomMessageActivity.class,
                nextActivity(ReplyWithCustomMessageActivity.class)).setup().get();
        ((EditText) custom.findViewById(R.id.custom_edittext)).setText("On my way");
        custom.onRightButtonClick();
        assertTrue(sent("14")[1].contains("On my way"));
    }

    /** A call on another phone is offered for switching here; a presence push that comes in late (an older sequence) leaves it offered. */
    @Test
    public void aLatePresencePushLeavesTheOtherPhonesCallOfferedForSwitching() throws Exception {
        signIn(true);
        long mailbox = com.ixlevan.android.encryption.UserSettings.getInstance().getCurrentMailboxId();
        RcmProviderHelper.setCallSwitchEnabled(app, mailbox, true);
        pumpUntil(() -> PhoneManager.registrationManager().isRegistred() && !com.ixlevan.wtl.WtlInstance.isDisposingState());
        View banner = main.findViewById(R.id.switch_call_view);
        presence(mailbox, 5);
        pumpUntil(banner::isShown);
        presence(mailbox, 4);
        LoginScreenTest.idle(500);
        banner.performClick();
        pumpUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(app.getString(R.string.switch_call_dialog_continue_switch_title),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** The server's push of this extension's presence: one call connected on another phone. */
    private void presence(long mailbox, int sequence) {
        android.os.Bundle push = new android.os.Bundle();
        push.putString("event", "/restapi/v1.0/account/~/extension/" + mailbox + "/presence?detailedTelephonyState=true&sipData=true");
        push.putString("body", "{\"extensionId\":\"" + mailbox + "\",\"sequence\":" + sequence + ",\"activeCalls\":[{\"id\":\"c-1\","
                + "\"direction\":\"Inbound\",\"from\":\"+16505550111\",\"fromName\":\"Ann\",\"to\":\"+16505550100\","
                + "\"telephonyStatus\":\"CallConnected\",\"sessionId\":\"s-1\",\"sipData\":{\"fromTag\":\"f-1\",\"toTag\":\"t-1\"}}]}");
        Robolectric.setupService(com.ixlevan.android.gcm.RCGcmListenerService.class)
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(push));
    }
}
