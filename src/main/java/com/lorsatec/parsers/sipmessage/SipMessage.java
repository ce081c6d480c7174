/*
 * Builds outgoing control messages that answer a parsed incoming message, and formats phone
 * numbers as SIP addresses. prepareControlCallCommand picks an output class by command code, then
 * fills its header from the incoming header, so the answer carries the same session ID with From
 * and To swapped. The integer constants are the codes written into headers and bodies: priorities,
 * message and phone types, caller responses, close statuses and the sf_CMD_ command numbers
 * carried in the header's Cmd attribute.
 */
package com.lorsatec.parsers.sipmessage;

public final class SipMessage {
    public static final int MSG_PRIORITY_NORMAL = 0;
    public static final int MSG_PRIORITY_LOW = 1;
    public static final int MSG_PRIORITY_HIGH = 2;
    public static final int MSG_TYPE_FAX = 1;
    public static final int MSG_TYPE_VOICE = 0;
    public static final int MSG_TYPE_GENERIC = 2;
    public static final int PHONE_TYPE_HOME = 0;
    public static final int PHONE_TYPE_OFFICE = 1;
    public static final int PHONE_TYPE_CELL = 2;
    public static final int PHONE_TYPE_OTHER = 3;
    public static final int CALLER_RESPONSE_TYPE_EMPTY = 0;
    public static final int CALLER_RESPONSE_TYPE_YES = 1;
    public static final int CALLER_RESPONSE_TYPE_NO = 2;
    public static final int CALLER_RESPONSE_TYPE_URGENT = 3;
    public static final int CALLER_RESPONSE_TYPE_CALLBACK = 4;
    public static final int CALLER_CLOSE_STATUS_OK = 0;
    public static final int CALLER_CLOSE_STATUS_HANGUP = 1;
    public static final int CALLER_CLOSE_STATUS_VOICEMAIL = 2;
    public static final int CALLER_CLOSE_STATUS_FINDME = 3;
    public static final int CALLER_CLOSE_STATUS_INCOMINGFAX = 4;
    public static final int CALLER_CLOSE_STATUS_SUBSCRIBER_WENT_TO_MAILBOX = 5;
    
    /**
     * Command codes skip 20 to 25, so a range check such as cmd <= 32 does not prove a code is
     * defined.
     */
    public static final int sf_CMD_NONE = 0;
    public static final int sf_CMD_ChangeMsg = 1;
    public static final int sf_CMD_FreeResources = 2;
    public static final int sf_CMD_NewMsg = 3;
    public static final int sf_CMD_ReLogin = 4;
    public static final int sf_CMD_ChangePhones = 5;
    public static final int sf_CMD_IncomingCall = 6;
    public static final int sf_CMD_AlreadyProcessed = 7;
    public static final int sf_CMD_ClientMinimize = 8;
    public static final int sf_CMD_SessionClose = 9;
    public static final int sf_CMD_ClientForward = 10;
    public static final int sf_CMD_ClientVoiceMail = 11;
    public static final int sf_CMD_ClientReject = 12;
    public static final int sf_CMD_ClientStartReply = 13;
    public static final int sf_CMD_ClientReply = 14;
    public static final int sf_CMD_ClientNotProcessed = 15;
    public static final int sf_CMD_ClientClosed = 16;
    public static final int sf_CMD_ClientReceiveConfirm = 17;
    public static final int sf_CMD_HTTP_Registration = 18;
    public static final int sf_CMD_HTTP_AgentInfo = 19;
    public static final int sf_CMD_AnswerCallVMScreening = 26;
    public static final int sf_CMD_StopVMScreening = 27;
    public static final int sf_CMD_ChangeAB = 28;
    public static final int sf_CMD_ChangeExtension = 29;
    public static final int sf_CMD_AVLChanged = 30;
    public static final int sf_CMD_StartCallRecording = 31;
    public static final int sf_CMD_StopCallRecording = 32;
    
    /**
     * Same as the four-argument form with an empty body text, which only matters for
     * sf_CMD_ClientReply.
     */
    public static SipMessageOutputAbstract prepareControlCallCommand(int cmd, String cln, SipMessageInput smResponse){
        return prepareControlCallCommand(cmd,cln,smResponse,"");
    }

    /**
     * Returns null when smResponse or its header is null, or when cmd is not one of the client
     * commands handled below; for example sf_CMD_NewMsg (3) yields null, so callers must check
     * before sending.
     */
    public static SipMessageOutputAbstract prepareControlCallCommand(int cmd, String cln, SipMessageInput smResponse,String msgBody){
        SipMessageOutputAbstract sm = null;
        if(smResponse==null)
            return sm;
        SipMessageHeaderInput smhRes = smResponse.getHdr();
        if(smhRes == null)
            return sm;
        // Eight commands share the plain body holding only the client ID. Forward gets a body with
        // phone fields and reply one with message text; msgBody is ignored for every other
        // command.
        switch(cmd){
            case SipMessage.sf_CMD_ClientVoiceMail:
            case SipMessage.sf_CMD_ClientReject:
            case SipMessage.sf_CMD_ClientStartReply:
            case SipMessage.sf_CMD_ClientNotProcessed:
            case SipMessage.sf_CMD_ClientClosed:
            case SipMessage.sf_CMD_ClientReceiveConfirm:
            case SipMessage.sf_CMD_AnswerCallVMScreening:
            case SipMessage.sf_CMD_StopVMScreening:
                sm = new SipMessageOutputSimple(cmd, cln);
                break;
            case SipMessage.sf_CMD_ClientForward:
                // The forward constructor fixes its own command code, so cmd is not passed.
                sm = new SipMessageOutputForward(cln);
                break;
            case SipMessage.sf_CMD_ClientReply:
                sm = new SipMessageOutputReply(cmd, cln,msgBody);
                break;
        }
        // Copies the session ID and swaps From and To; the request ID is not copied.
        if(sm != null)
            sm.fillHeaderParameters(smhRes);
        return sm;
    }
    
    private static final String m_Sip = "sip:";    
    private static final String m_Hash = "#";
    private static final String m_Hash_encoded = "%23";
    
    /**
     * Prefixes sip: and percent-encodes only the first #, since replaceFirst stops after one match
     * and # is literal in Java regex; e.g. "*72#5#" becomes "sip:*72%235#". Null input returns
     * null.
     */
    public static String prepareToAddress(String phoneNumber)
    {
        if (null == phoneNumber) {return null;}
        //Add encoded # to url
        return (m_Sip + phoneNumber.replaceFirst(m_Hash, m_Hash_encoded));
    }
	    
}
