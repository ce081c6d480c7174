package com.lorsatec.parsers.sipmessage;

import com.lorsatec.api.xml.XmlSerializableObjectAbstract;

/**
 * Outgoing "Hdr" element. Cmd is kept as a decimal string.
 */
public class SipMessageHeaderOutput extends XmlSerializableObjectAbstract {
    private static final String sf_tag_name = "Hdr";
    private String m_SID;   // call session ID
    private String m_Req;   // call session request ID
    private String m_From;  // sender ID as it is told by server
    private String m_To;
    private String m_Cmd;  // what exactly client app or server send to this client app (look at SipMessage.sf_CMD_* constants)

    /**
     * For example, sf_CMD_ClientReply (14) is stored as "14".
     */
    public SipMessageHeaderOutput(int cmd)
    {
        m_Cmd = Integer.toString(cmd);
    }

    /**
     * Valid only while Cmd is non-null and non-empty. setCmd can make it invalid.
     */
    public boolean isValid()
    {
        return((null != m_Cmd) && (0!=m_Cmd.length()));
    }

    @Override
    public String getTagName() {
        return sf_tag_name;
    }

    public String getAttr_SID()
    {
        return m_SID;
    }

    public void setSID(String SID)
    {
        m_SID = SID;
    }

    public String getAttr_Req()
    {
        return m_Req;
    }

    public void setReq(String Req)
    {
        m_Req = Req;
    }

    public String getAttr_From()
    {
        return m_From;
    }

    public void setFrom(String From)
    {
        m_From = From;
    }
    
    public String getAttr_To()
    {
        return m_To;
    }

    public void setTo(String To)
    {
        m_To = To;
    }

    public String getAttr_Cmd()
    {
        return m_Cmd;
    }

    public void setCmd(String Cmd)
    {
        m_Cmd = Cmd;
    }
}
