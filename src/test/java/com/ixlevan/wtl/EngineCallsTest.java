/*
 * Drives the telephony stack end to end under Robolectric with the shadowed SIP engine. Each test
 * starts from an account saved and registered in registers(), then places or receives a call and
 * waits with pumpUntil for the states the engine's upcalls produce. Robolectric only records
 * service starts, so pumpUntil feeds each recorded start intent to one RcTelephonyService built on
 * first use, and idles the main looper between rounds. Asynchronous results come back through
 * AsyncCommandResult callbacks, which write into one-element arrays that the wait conditions read.
 */
package com.ixlevan.wtl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.service.RcTelephonyService;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import com.ixlevan.wtl.utils.AccountManagment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import natives.ShadowRcSipWrapper;

/**
 * Registration and calls go from WtlInstance through RcTelephonyService and RcPhoneManager to the
 * SIP engine, whose upcalls drive the call states.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    private Application app;
    /**
     * Created from the first start intent and reused for every later one, so all commands in a
     * test reach the same service instance.
     */
    private RcTelephonyService service;
    /**
     * Start ids count up across every command delivered during a test, so each onStartCommand call
     * gets a new id.
     */
    private int startId;

    @Before
    public void registers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The account is stored first, and the setup then waits until the registration manager
        // reports it as registered.
        AccountManagment.saveAccount(app, new AccountAuthority("16505550100*101", "secret", "101",
                "sip.telco.example", "sip.telco.example:5090;transport=tcp", "", "", "", "", "PLAIN", 0, 0, 0,
                new ArrayList<String>()));
        WtlInstance.initialize(app, true);
        pumpUntil(() -> PhoneManager.registrationManager().isRegistred());
    }

    @Test
    public void outgoingCallIsHeldAndHungUp() throws Exception {
        TelephonyCall call = PhoneManager.createOutgoingCall(AccountManagment.getAccount(app), true, null);
        call.invite("16505550199", "16505550100", "1");
        pumpUntil(() -> call.state() == CallState.TALK);

        // One-element arrays let the anonymous callbacks write results that the lambda conditions
        // read, since captured locals must be effectively final.
        final int[] holdResult = {0};
        call.getMedia().setHold(true, new AsyncCommandResult() {
            @Override
            public void onRemoteResult(int code) {
                holdResult[0] = code;
            }
        });
        // Waits for the remote result 200 before the media is asked whether it is on hold.
        pumpUntil(() -> holdResult[0] == 200);
        assertTrue(call.getMedia().isHold());

        call.hangUp();
        pumpUntil(() -> !PhoneManager.calls().contains(call));
        // Either end state is accepted, because the test only needs the call to have ended and
        // left the list.
        assertTrue(call.state() == CallState.FINISHED || call.state() == CallState.TERMINATED);
    }

    @Test
    public void incomingCallIsAnsweredAndEnded() throws Exception {
        // the app says it is ready for calls by handing the engine its SIP header callback
        PhoneManager.setSipHeaderCallback(sidHeader -> null);
        // The shadow engine delivers an incoming call for the registered account with SID sid-1.
        // The call stays INITIAL until it is answered.
        TelephonyCall call = (TelephonyCall) ShadowRcSipWrapper.incomingCall("16505550100*101", "sid-1");
        assertTrue(call.callInfo().isIncoming());
        assertEquals("sid-1", call.callInfo().getSID());
        assertEquals(CallState.INITIAL, call.state());

        call.answer();
        pumpUntil(() -> call.state() == CallState.TALK);
        call.hangUp();
        pumpUntil(() -> !PhoneManager.calls().contains(call));
    }

    @Test
    public void flipParkAndTransferReachTheEngine() throws Exception {
        TelephonyCall call = PhoneManager.createOutgoingCall(AccountManagment.getAccount(app), true, null);
        call.invite("16505550199", "16505550100", "1");
        pumpUntil(() -> call.state() == CallState.TALK);

        final int[] done = {0};
        // One callback serves both commands, so the count reaches 2 only after flip and park have
        // each reported local success.
        AsyncCommandResult counted = new AsyncCommandResult() {
            @Override
            public void onLocalSuccess() {
                done[0]++;
            }
        };
        call.flip("16505550111", counted);
        call.park(counted);
        pumpUntil(() -> done[0] == 2);

        // After the transfer, the call must leave the call list and be marked as transferred.
        call.transfer("16505550122");
        pumpUntil(() -> !PhoneManager.calls().contains(call));
        assertTrue(call.callInfo().isTransfered());
    }

    /** VoIP settings from the server without the backup ports object are skipped, not a crash of the job that reads them. */
    @Test
    public void voipSettingsWithoutBackupPortsAreSkipped() {
        // An empty JSON object has no backup ports. The call must return without throwing and
        // leave the registration in place.
        WtlInstance.updateVoIPSettings(app, "{}");
        assertTrue(PhoneManager.registrationManager().isRegistred());
    }

    @Test
    public void aRefreshFailingInACallRegistersOnceTheRegistrarAnswersAgain() throws Exception {
        // the account's SIP error list sends a 503 to the backup set, which a call in progress postpones
        ArrayList<String> switchOn = new ArrayList<String>();
        switchOn.add("503");
        // This account is built with a backup proxy and the 503 list and is passed straight to
        // register; it is not saved.
        AccountAuthority account = new AccountAuthority("16505550100*101", "secret", "101", "sip.telco.example",
                "sip.telco.example:5090;transport=tcp", "", "sip2.telco.example:5090", "", "", "PLAIN", 0, 0, 0, switchOn);
        TelephonyCall call = PhoneManager.createOutgoingCall(AccountManagment.getAccount(app), true, null);
        call.invite("16505550199", "16505550100", "1");
        pumpUntil(() -> call.state() == CallState.TALK);

        // The shadow engine's registration error is set to 503 only for the register call below.
        // It is cleared once the registration is lost, so the later retry can succeed.
        ShadowRcSipWrapper.registrationError = 503;
        PhoneManager.registrationManager().register(account, true);
        pumpUntil(() -> !PhoneManager.registrationManager().isRegistred());
        ShadowRcSipWrapper.registrationError = 0;
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the switch comes due while the call goes on
        pumpUntil(() -> PhoneManager.registrationManager().isRegistred());

        call.hangUp();
        pumpUntil(() -> !PhoneManager.calls().contains(call));
    }

    /**
     * Wait condition for pumpUntil, which the tests write as lambdas.
     */
    interface Condition {
        boolean met();
    }

    /** Runs the commands that the app starts the telephony service with, until the condition holds. */
    private void pumpUntil(Condition condition) throws InterruptedException {
        // Runs up to 200 rounds, each sleeping 10 ms, so engine threads get about two seconds of
        // sleep time before the final assertion decides.
        for (int i = 0; i < 200 && !condition.met(); i++) {
            Intent next;
            // Drains every service start recorded since the last round, because Robolectric
            // records startService without running the service.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    // Only the first intent builds the service, and that service is kept for the
                    // rest of the test.
                    service = Robolectric.buildService(RcTelephonyService.class, next).create().get();
                }
                service.onStartCommand(next, 0, ++startId);
            }
            Thread.sleep(10);
            // Runs whatever the delivered commands posted to the main looper.
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.met());
    }
}
