/*
 * Represents the whole Msg element of an incoming message, owning one header handler and one body
 * handler that it registers as children under the tag names they report, so nested elements reach
 * them during parsing. getCommand reads the code from the header. The pair can also be written to
 * and rebuilt from an Android Parcel.
 */
package com.lorsatec.parsers.sipmessage;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatec.api.xml.XmlElementHandler;

public class SipMessageInput extends XmlElementHandler implements Parcelable {
    private static final String sf_tag_name = "Msg";

    private SipMessageHeaderInput m_hdr = null;
    private SipMessageBodyInput   m_body = null;

    public SipMessageInput(XmlElementHandler parent) {
        super(parent);
        m_hdr = new SipMessageHeaderInput(this);
        m_body = new SipMessageBodyInput(this);
        addChild(m_hdr.getTagName(), m_hdr);
        addChild(m_body.getTagName(), m_body);
    }

    public final SipMessageHeaderInput getHdr()
    {
        return m_hdr;
    }

    public final SipMessageBodyInput getBody()
    {
        return m_body;
    }

    public final int getCommand()
    {
        final SipMessageHeaderInput hdr = getHdr();
        final int cmd = hdr.getCmd();
        return cmd;
    }

    @Override
    public String getTagName() {
        return sf_tag_name;
    }

    public void endElement(String uri, String localName, String qName) {
        super.endElement( uri,localName, qName);
        // Nothing to do
    }

public int describeContents() {
	return 0;
}

public void writeToParcel(Parcel out, int flags) {
	out.writeParcelable(m_hdr, flags);
	out.writeParcelable(m_body, flags);
}

/**
 * Reads header then body, matching writeToParcel's order; the objects read replace the fields but
 * are not registered with addChild.
 */
public void readFromParcel(Parcel in) {
	m_hdr = in.readParcelable(SipMessageInput.class.getClassLoader());
	m_body = in.readParcelable(SipMessageInput.class.getClassLoader());
}

public static final Parcelable.Creator<SipMessageInput> CREATOR
	= new Parcelable.Creator<SipMessageInput>() {
	public SipMessageInput createFromParcel(Parcel in) {
		return new SipMessageInput(in);
	}

	public SipMessageInput[] newArray(int size) {
		return new SipMessageInput[size];
	}
};

/**
 * Unlike the XML constructor, this one creates no children itself; both fields come only from the
 * Parcel.
 */
public SipMessageInput(Parcel in) {
	super(null);
	readFromParcel(in);
}

}
