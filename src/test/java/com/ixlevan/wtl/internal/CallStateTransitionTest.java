/*
 * Steps an outgoing RcTelephonyCall through its states by calling the engine upcalls directly,
 * without the service or the shadow engine's timing. After each step it checks the state and
 * PhoneManager's call list.
 */
package com.ixlevan.wtl.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** The engine's upcalls drive an outgoing call from INITIAL to its end. */
@RunWith(RobolectricTestRunner.class)
public class CallStateTransitionTest {

    @Test
    public void outgoingCallFollowsTheEngineToItsEnd() throws Exception {
        WtlInstance.initialize(RuntimeEnvironment.getApplication(), false);
        AccountAuthority account = new AccountAuthority("16505550100*101", "secret", "101", "sip.telco.example",
                "sip.telco.example:5090;transport=tcp", "", "", "", "", "PLAIN", 0, 0, 0, new ArrayList<String>());

        // A new call is listed in PhoneManager.calls() from creation, before invite is sent.
        RcTelephonyCall call = PhoneManager.createOutgoingCall(account, true, null);
        assertEquals(CallState.INITIAL, call.state());
        assertTrue(PhoneManager.calls().contains(call));

        call.invite("16505550199", "16505550100", "1");
        // invite changes the state at once, with no looper turn needed.
        assertEquals(CallState.IN_PROGRESS, call.state());
        assertEquals("16505550199", call.callInfo().to());

        // Null media arguments are enough to move the call to MEDIA_ROUTED.
        call.onMedia(null, null, 0);
        assertEquals(CallState.MEDIA_ROUTED, call.state());
        call.onAccepted("sip-call-1");
        assertEquals(CallState.TALK, call.state());
        assertEquals("sip-call-1", call.callInfo().callId());

        // Termination completes only after the main looper runs. That is when the state becomes
        // TERMINATED and the call leaves the list.
        call.onTerminated(200, "");
        ShadowLooper.idleMainLooper();
        assertEquals(CallState.TERMINATED, call.state());
        assertFalse(PhoneManager.calls().contains(call));
        // a late engine upcall does not bring the ended call back
        call.onAccepted("sip-call-1");
        assertEquals(CallState.TERMINATED, call.state());
    }
}
