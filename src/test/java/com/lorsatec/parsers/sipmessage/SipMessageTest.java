/*
 * Round-trips SIP control messages through SipMessageParser. A reply built from a parsed
 * incoming-call message is written with toString, parsed back and compared field by field.
 */
package com.lorsatec.parsers.sipmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlevan.android.wtl.support.SipMessageParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipMessageTest {

    @Test
    public void aReplyToAnIncomingMessageIsWrittenAndReadBack() {
        SipMessageInput incoming = SipMessageParser.parseSipMessage(
                "<Msg><Hdr SID=\"s-1\" Req=\"r-1\" From=\"#100\" To=\"#200\" Cmd=\"6\"/><Bdy Cln=\"c-9\" ToPhn=\"+16505550100\"/></Msg>");
        assertEquals(SipMessage.sf_CMD_IncomingCall, incoming.getCommand());

        // The reply must keep the incoming SID, swap From and To, and carry the client id given
        // here, c-7.
        SipMessageOutputAbstract reject = SipMessage.prepareControlCallCommand(SipMessage.sf_CMD_ClientReject, "c-7", incoming);
        SipMessageInput readBack = SipMessageParser.parseSipMessage(reject.toString());

        assertEquals(SipMessage.sf_CMD_ClientReject, readBack.getCommand());
        assertEquals("s-1", readBack.getHdr().getSID());
        assertEquals("#200", readBack.getHdr().getFrom());
        assertEquals("#100", readBack.getHdr().getTo());
        assertEquals("c-7", readBack.getBody().getClient());
    }

    @Test
    public void aCommandWithoutAMessageIsNotPrepared() {
        // This input has no body, and a NewMsg command built from it is expected to be null.
        SipMessageInput incoming = SipMessageParser.parseSipMessage("<Msg><Hdr SID=\"s\" Cmd=\"6\"/></Msg>");
        assertNull(SipMessage.prepareControlCallCommand(SipMessage.sf_CMD_NewMsg, "c", incoming));
        // Only the first '#' is expected to become %23, with sip: put in front.
        assertTrue(SipMessage.prepareToAddress("1#2#").equals("sip:1%232#"));
    }
}
