/*
 * SAX handler that records the Version and Revision attributes of a PhoneData element while a
 * document is parsed. Once parsing finishes, getVersion joins them into one dotted version string.
 */
package com.ixlevan.phoneparser;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PhoneParserXMLHandler extends DefaultHandler {
    private final String TAG = "[RC]PhoneParserXMLHandler";

    private final String ELE_PHONE_DATA = "PhoneData";
    private final String ATT_VERSION = "Version";
    private final String ATT_REVISION = "Revision";

    private String version;
    private String revision;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // Each PhoneData element overwrites both fields, so if several appear, the last one wins;
        // a missing attribute sets its field to null.
        String eleName = getElementName(localName, qName);
        if (ELE_PHONE_DATA.equals(eleName)) {
            version = attributes.getValue(ATT_VERSION);
            revision = attributes.getValue(ATT_REVISION);
        }
    }

    public String getVersion() {
        // Both parts must be non-empty, so Version "3" with Revision "12" gives "3.12", while a
        // missing or empty revision gives null rather than "3.".
        if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(revision)) {
            return version + "." + revision;
        }
        return null;
    }

    /**
     * A parser that is not namespace-aware reports an empty localName, so the qualified name is
     * used instead.
     */
    protected String getElementName(String localName, String qName) {
        return "".equals(localName) ? qName : localName;
    }
}
