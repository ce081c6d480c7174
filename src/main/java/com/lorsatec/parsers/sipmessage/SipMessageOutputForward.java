/*
 * Outgoing forward message: header fixed to sf_CMD_ClientForward, plus a body with client ID and
 * target phone details.
 */
package com.lorsatec.parsers.sipmessage;

public class SipMessageOutputForward extends SipMessageOutputAbstract {
    private SipMessageOutputForwardBody m_body = null;
    
    public SipMessageOutputForward(String cln ){
        super(SipMessage.sf_CMD_ClientForward);
        m_body = new SipMessageOutputForwardBody(cln);
    }

    public SipMessageOutputForwardBody getTag_2_Bdy()
    {
        return m_body;
    }

}
