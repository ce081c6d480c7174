/*
 * Holds the Hdr element of an incoming message. While XML is parsed, parseAttributes reads the
 * session ID, request ID, sender, recipient and numeric command from the tag's attributes, and the
 * getters expose them afterwards. The same five values can be flattened into an Android Parcel and
 * rebuilt, in which case the instance has no parent handler.
 */
package com.lorsatec.parsers.sipmessage;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatec.api.xml.XmlElementHandler;

import org.xml.sax.Attributes;

public class SipMessageHeaderInput extends XmlElementHandler implements Parcelable{
    private static final String sf_tag_name = "Hdr";
    private static final String sf_SID = "SID";
    private static final String sf_Req = "Req";
    private static final String sf_From = "From";
    private static final String sf_To = "To";
    private static final String sf_Cmd = "Cmd";

    private String m_SID;
    private String m_Req;
    private String m_From;
    private String m_To;
    /**
     * Stays 0, equal to sf_CMD_NONE, when the Cmd attribute is absent.
     */
    private int    m_Cmd = 0;

    public SipMessageHeaderInput(XmlElementHandler parent) {
        super(parent);
    }

    @Override
    public String getTagName() {
        return sf_tag_name;
    }

    public String getSID() {
        return m_SID;
    }

    public String getReq() {
        return m_Req;
    }

    public String getFrom() {
        return m_From;
    }

    public String getTo() {
        return m_To;
    }

    public int getCmd() {
        return m_Cmd;
    }

    /**
     * Attribute names match case-insensitively and unknown names are skipped; a repeated name
     * keeps the last value.
     */
    protected void parseAttributes(Attributes attr) {
        String name = null;
        for (int i = 0; i < attr.getLength(); i++) {
            name = attributesGetName(attr, i);
            if  (name.equalsIgnoreCase(sf_SID)) {
                m_SID = attr.getValue(i);
            }
            else if  (name.equalsIgnoreCase(sf_Req)) {
                m_Req = attr.getValue(i);
            }
            else if  (name.equalsIgnoreCase(sf_From)) {
                m_From = attr.getValue(i);
            }
            else if  (name.equalsIgnoreCase(sf_To)) {
                m_To = attr.getValue(i);
            }
            else if  (name.equalsIgnoreCase(sf_Cmd)) {
                // A non-numeric value throws NumberFormatException, which ends the loop, so
                // attributes after it are not read.
                m_Cmd = Integer.parseInt(attr.getValue(i));
            }
        }
    }

    public void endElement(String uri, String localName, String qName) {
        super.endElement( uri,localName, qName);
        // Nothing to do
    }

public int describeContents() {
	return 0;
}

/**
 * The write order must match readFromParcel exactly, because a Parcel holds values by position,
 * not by name.
 */
public void writeToParcel(Parcel out, int flags) {
	out.writeString(m_SID);
	out.writeString(m_Req);
	out.writeString(m_From);
	out.writeString(m_To);
	out.writeInt(m_Cmd);
}

public static final Parcelable.Creator<SipMessageHeaderInput> CREATOR
	= new Parcelable.Creator<SipMessageHeaderInput>() {
	public SipMessageHeaderInput createFromParcel(Parcel in) {
		return new SipMessageHeaderInput(in);
	}

	public SipMessageHeaderInput[] newArray(int size) {
		return new SipMessageHeaderInput[size];
	}
};

/**
 * Passes a null parent, so an instance rebuilt from a Parcel is not linked into an XML handler
 * tree.
 */
private SipMessageHeaderInput(Parcel in) {
	super(null);
	readFromParcel(in);
}

public void readFromParcel(Parcel in) {
	m_SID = in.readString();
	m_Req = in.readString();
	m_From = in.readString();
	m_To = in.readString();
	m_Cmd = in.readInt();
}


}
