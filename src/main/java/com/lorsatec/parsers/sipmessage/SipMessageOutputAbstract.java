/*
 * Base of each outgoing Msg element: it owns the Hdr header built from the command code, and
 * subclasses add a body.
 */
package com.lorsatec.parsers.sipmessage;

import com.lorsatec.api.xml.XmlSerializableObjectAbstract;

public abstract class SipMessageOutputAbstract extends XmlSerializableObjectAbstract {
    private static final String sf_tag_name = "Msg";
    private SipMessageHeaderOutput m_header = null;

    public SipMessageOutputAbstract(int cmd)
    {
        m_header = new SipMessageHeaderOutput(cmd);
    }
    
    /**
     * Reverses direction for an answer: incoming From=A, To=B gives outgoing From=B, To=A. Null
     * input leaves the header unchanged.
     */
    public void fillHeaderParameters(SipMessageHeaderInput inputHeader){
        if(null != inputHeader){
            m_header.setSID(inputHeader.getSID());
            m_header.setFrom(inputHeader.getTo());
            m_header.setTo(inputHeader.getFrom());
        }
    }

    @Override
    public String getTagName() {
        return sf_tag_name;
    }

    public SipMessageHeaderOutput getTag_1_Hdr()
    {
        return m_header;
    }
}
