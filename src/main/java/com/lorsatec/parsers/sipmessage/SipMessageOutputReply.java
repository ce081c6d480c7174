/*
 * Outgoing reply message: a header with the given command plus a body holding the reply text and
 * the codes derived from it.
 */
package com.lorsatec.parsers.sipmessage;

public class SipMessageOutputReply extends SipMessageOutputAbstract {
    private SipMessageOutputReplyBody m_body = null;

    public SipMessageOutputReply(int cmd,String cln, String msgBody){
        super(cmd);
        m_body = new SipMessageOutputReplyBody(cln,msgBody);
    }

    public SipMessageOutputReplyBody getTag_2_Bdy()
    {
        return m_body;
    }
}
