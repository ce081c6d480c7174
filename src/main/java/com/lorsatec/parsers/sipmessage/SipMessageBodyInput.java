/*
 * Collects four attributes of a Bdy XML element and can then be passed as a Parcelable that
 * carries only those four strings. parseAttributes fills the fields from an element's attributes.
 * The getters expose them, null for any attribute the element lacked.
 */
package com.lorsatec.parsers.sipmessage;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatec.api.xml.XmlElementHandler;

import org.xml.sax.Attributes;

/**
 * Handler for the incoming "Bdy" element: the client id (Cln) that SipMessageOutputSimpleBody
 * writes, the id of the client that controls the call (CtrlCln), the number called (ToPhn) and
 * the caller's name (Nm).
 */
public class SipMessageBodyInput extends XmlElementHandler implements Parcelable {
    /**
     * Attribute names compared in parseAttributes; the tag name is what getTagName reports.
     */
    private static final String sf_tag_name = "Bdy";
    private static final String sf_Cln = "Cln";
    private static final String sf_CtrlCln = "CtrlCln";
    private static final String sf_ToPhn = "ToPhn";
    private static final String sf_Nm = "Nm";

    private String m_Client;
    private String m_ControlClientId;
    private String m_ToPhone;
    private String m_FromName;

    public SipMessageBodyInput(XmlElementHandler parent) {
        super(parent);
    }

    @Override
    public String getTagName() {
        return sf_tag_name;
    }

    public String getClient() {
        return m_Client;
    }

    public String getControlClientId() {
        return m_ControlClientId;
    }

    public String getToPhone() {
        return m_ToPhone;
    }

    public String getFromName() {
        return m_FromName;
    }

    protected void parseAttributes(Attributes attr) {
        for (int i = 0; i < attr.getLength(); i++) {
            String name = attributesGetName(attr, i);
            // Names match case-insensitively, so "cln" sets the client id too; unknown attributes
            // are ignored and a repeated name keeps its last value.
            if (name.equalsIgnoreCase(sf_Cln)) {
                m_Client = attr.getValue(i);
            } else if (name.equalsIgnoreCase(sf_CtrlCln)) {
                m_ControlClientId = attr.getValue(i);
            } else if (name.equalsIgnoreCase(sf_ToPhn)) {
                m_ToPhone = attr.getValue(i);
            } else if (name.equalsIgnoreCase(sf_Nm)) {
                m_FromName = attr.getValue(i);
            }
        }
    }

public int describeContents() {
	return 0;
}

public void writeToParcel(Parcel out, int flags) {
	// The four strings are written in the order the Parcel constructor reads them, and null values
	// are allowed.
	out.writeString(m_Client);
	out.writeString(m_ControlClientId);
	out.writeString(m_ToPhone);
	out.writeString(m_FromName);
}

public static final Parcelable.Creator<SipMessageBodyInput> CREATOR
	= new Parcelable.Creator<SipMessageBodyInput>() {
	public SipMessageBodyInput createFromParcel(Parcel in) {
		return new SipMessageBodyInput(in);
	}

	public SipMessageBodyInput[] newArray(int size) {
		return new SipMessageBodyInput[size];
	}
};

private SipMessageBodyInput(Parcel in) {
	// Built with a null parent; of its own state only the four attribute values are restored.
	super(null);
	m_Client = in.readString();
	m_ControlClientId = in.readString();
	m_ToPhone = in.readString();
	m_FromName = in.readString();
}
}
