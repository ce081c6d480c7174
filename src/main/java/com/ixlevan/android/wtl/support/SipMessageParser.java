/*
 * Turns a SIP message string into a SipMessageInput by running parseResponse on the string's
 * bytes, with no element handler. Null input, or a parser configuration, SAX or I/O error, yields
 * null.
 */
package com.ixlevan.android.wtl.support;

import com.lorsatec.parsers.sipmessage.SipMessageInput;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import com.lorsatec.api.xml.XmlElementHandler;

public class SipMessageParser {

    public static SipMessageInput parseSipMessage(String data) {
        SipMessageInput parsedSipMessage = null;

        if (data != null) {
            // getBytes uses the platform default charset.
            ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes());
            parsedSipMessage = new SipMessageInput((XmlElementHandler) null);
            try {
                parsedSipMessage.parseResponse(bais);
            } catch (ParserConfigurationException | SAXException | IOException e) {
                parsedSipMessage = null;
            }
        }

        return parsedSipMessage;
    }
}
