/*
 * Outgoing message whose body holds only a client ID; the header carries whatever command code the
 * caller passes.
 */
package com.lorsatec.parsers.sipmessage;

public class SipMessageOutputSimple extends SipMessageOutputAbstract {
    private SipMessageOutputSimpleBody m_body = null;

    public SipMessageOutputSimple(int cmd,String cln)
    {
        super(cmd);
        m_body = new SipMessageOutputSimpleBody(cln);
    }

    public SipMessageOutputSimpleBody getTag_2_Bdy()
    {
        return m_body;
    }
}
