/*
 * Bdy element holding the client ID. The forward and reply bodies extend it without overriding
 * getTagName, so they share this tag name and ID.
 */
package com.lorsatec.parsers.sipmessage;

import com.lorsatec.api.xml.XmlSerializableObjectAbstract;

public class SipMessageOutputSimpleBody extends XmlSerializableObjectAbstract {
    private static final String sf_tag_name = "Bdy";
    private String m_ClientId;

    public SipMessageOutputSimpleBody(String cln ){
        setClientId(cln);
    }

    @Override
    public String getTagName() {
        return sf_tag_name;
    }

    public String getAttr_Cln()
    {
        return m_ClientId;
    }

    public void setClientId(String clientId)
    {
        m_ClientId = clientId;
    }

}
