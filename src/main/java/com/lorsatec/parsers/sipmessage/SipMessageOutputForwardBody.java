/*
 * Body for a forward command that adds target phone number, phone type and forward-delay flag to
 * the client ID. The constructor sets only the client ID, so the other values need their setters.
 */
package com.lorsatec.parsers.sipmessage;

public class SipMessageOutputForwardBody extends SipMessageOutputSimpleBody{
    private String m_toPhone;                                // phone number clicker selected
    /**
     * Stays PHONE_TYPE_OTHER (3) until setPhoneType is called.
     */
    private int m_phoneType = SipMessage.PHONE_TYPE_OTHER;   // phone type
    private boolean m_forwardDelay = false;                  // if true - voicemail sending will be delayed

    public SipMessageOutputForwardBody(String cln ) {
        super(cln);
    }

    public String getAttr_Phn()
    {
        return m_toPhone;
    }

    public void setToPhone(String toPhone)
    {
        m_toPhone = toPhone;
    }

    public final int getAttr_PhnTp()
    {
        return m_phoneType;
    }

    public void setPhoneType(int phoneType)
    {
        m_phoneType = phoneType;
    }

    public final boolean getAttr_FwdDly()
    {
        return m_forwardDelay;
    }

    public void setForwardDelay(boolean forwardDelay)
    {
        m_forwardDelay = forwardDelay;
    }


}
