/*
 * Builds a key-to-value map during a SAX parse, taking one entry from the attributes of each Field
 * element; every other callback does nothing. The handler keeps ownership of the map, and
 * getFields returns that same instance rather than a copy.
 */
package com.ixlevan.android.tier;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class TierXmlHandler implements ContentHandler {

    private HashMap<String, String> fields = new HashMap<String, String>();

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes atts) throws SAXException {
        // Matches on qName and reads attributes by position, the first as key and the second as
        // value, ignoring their names. Example: <Field a="1210" b="IxleVan"/> maps 1210 to
        // IxleVan. A repeated key keeps the later value, and a Field with only one attribute
        // stores a null value.
        if ("Field".equals(qName)) {
            String key = atts.getValue(0);
            String value = atts.getValue(1);
            fields.put(key, value);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

    }

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {

    }

    @Override
    public void setDocumentLocator(Locator locator) {

    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {

    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {

    }

    @Override
    public void skippedEntity(String name) throws SAXException {

    }

    public HashMap<String, String> getFields() {
        return fields;
    }

}
