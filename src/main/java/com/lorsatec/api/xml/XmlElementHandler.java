/*
 * Base for SAX handlers where each one parses a single element type and passes nested elements to
 * registered child handlers. The root handler's parseResponse creates the reader. Children reach
 * that reader through getReader, which walks up the parent chain, so each child needs its parent
 * set before parsing. When a handler sees its own tag first, it saves the reader's current content
 * handler and installs itself. A registered child name makes the handler start that child, which
 * then receives the events until its own end tag; at that point the saved handler is restored and
 * the parent's active child is cleared. Character data collects in m_buf, so after a leaf's end
 * tag the buffer holds that leaf's text.
 */
package com.lorsatec.api.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlElementHandler extends DefaultHandler
  implements XmlTagged
{
  private XmlElementHandler m_active_child = null;
  /**
   * Keys are matched exactly against element names, while the tag checks elsewhere ignore case.
   * Hashtable rejects a null name or handler.
   */
  private Hashtable<String, XmlElementHandler> m_child_list = new Hashtable<>();
  private boolean m_failed = false;
  private boolean m_started = false;
  protected XMLReader m_xmlReader = null;
  private XmlElementHandler m_parent = null;
  /**
   * The handler that was on the reader before this one took over; endElement puts it back.
   */
  private ContentHandler m_content_handler__previous = null;
  protected StringBuffer m_buf = new StringBuffer();

  public XmlElementHandler(XmlElementHandler parent)
  {
    setParent(parent);
  }

  public XMLReader getReader()
  {
    // Only a handler that ran parseResponse has m_xmlReader set, so a child answers with its
    // topmost ancestor's reader.
    return this.m_parent == null ? this.m_xmlReader : this.m_parent.getReader();
  }

  public XmlElementHandler getParent()
  {
    return this.m_parent;
  }

  public void setParent(XmlElementHandler parent)
  {
    this.m_parent = parent;
  }

  public void addChild(String name, XmlElementHandler handler)
  {
    // The first handler registered under a name is kept, and later ones are ignored.
    if (this.m_child_list.containsKey(name))
      return;
    this.m_child_list.put(name, handler);
  }

  public boolean isFailed() {
    return this.m_failed;
  }

  protected void setFailed(boolean failed) {
    this.m_failed = failed;
  }

  private XmlElementHandler getActive_child() {
    return this.m_active_child;
  }

  private void setActive_child(XmlElementHandler activeChild) {
    this.m_active_child = activeChild;
  }

  public boolean isActive_child()
  {
    return this.m_active_child != null;
  }

  protected boolean isStarted() {
    return this.m_started;
  }

  protected void setStarted(boolean started) {
    this.m_started = started;
  }

  public static String getElementName(String localName, String qName)
  {
    // The factory in parseResponse is not namespace aware by default, so SAX passes an empty
    // localName and the qualified name is used instead.
    return localName.length() == 0 ? qName : localName;
  }

  protected StringBuffer getBuf() {
    return this.m_buf;
  }

  protected String getValue() {
    return this.m_buf.toString();
  }

  protected long getLongValue() {
    // Long.decode and Integer.decode accept decimal, 0x or # hex, and leading-zero octal, so
    // "0x1F" gives 31 and "017" gives 15. An empty or non-numeric buffer throws
    // NumberFormatException.
    return Long.decode(this.m_buf.toString()).longValue();
  }

  protected int getIntValue() {
    return Integer.decode(this.m_buf.toString()).intValue();
  }

  protected long getLongValue(String value) {
    return Long.decode(value).longValue();
  }

  protected int getIntValue(String value) {
    return Integer.decode(value).intValue();
  }

  public boolean isItself(String name)
  {
    return getTagName().equalsIgnoreCase(name);
  }

  /**
   * Hook called only on this handler's own first start tag, and only when that tag has attributes.
   * The default does nothing.
   */
  protected void parseAttributes(Attributes attributes)
  {
  }

  public void characters(char[] ch, int start, int length)
  {
    // Appends rather than replaces, because SAX may deliver one text run in several calls.
    this.m_buf.append(ch, start, length);
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException
  {
    String elementName = getElementName(localName, qName);
    // Clearing on every start tag means the buffer holds only text seen since the most recent
    // start.
    this.m_buf.setLength(0);
    if (!isStarted()) {
      // A handler must be entered at its own tag. Any other first element marks it failed and
      // stops the parse.
      if (!elementName.equalsIgnoreCase(getTagName())) {
        setFailed(true);
        throw new SAXException("Wrong object hierarchy. First element should be equal object tag name. Current element: " + elementName);
      }

      setStarted(true);

      // Take over the reader's events until this element ends
      XMLReader reader = getReader();
      // If parsing began with this handler's parseResponse, this saves the handler itself; for a
      // child started by its parent, it saves the parent.
      this.m_content_handler__previous = reader.getContentHandler();
      reader.setContentHandler(this);

      if (attributes.getLength() > 0) {
        parseAttributes(attributes);
      }

    }

    // A registered child name passes the same event to the child, so the child records its start
    // and takes the reader over. A second child name while one is still active fails the parse.
    if ((!this.m_child_list.isEmpty()) && 
      (this.m_child_list.containsKey(elementName))) {
      if (getActive_child() != null) {
        setFailed(true);
        throw new SAXException("Wrong object hierarchy. Current element: " + getActive_child().getTagName() + 
          " new: " + elementName);
      }
      setActive_child(this.m_child_list.get(elementName));
      getActive_child().startElement(uri, localName, qName, attributes);
    }
  }

  public void endElement(String uri, String localName, String qName)
  {
    String elementName = getElementName(localName, qName);
    // This match ignores case, like the start check. Restoring the saved handler returns later
    // events to the parent.
    if (getTagName().equalsIgnoreCase(elementName))
    {
      XMLReader reader;
      // Resetting started lets the same handler accept a later element with its tag, such as
      // repeated list entries.
      setStarted(false);
      if (getParent() != null) {
        getParent().setActive_child(null);
      }
      reader = getReader();
      reader.setContentHandler(this.m_content_handler__previous);
    }
  }

  public void parseResponse(InputStream stream)
    throws ParserConfigurationException, SAXException, IOException
  {
    // Each call builds a new reader and stores it where children find it through getReader.
    this.m_xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
    try {
      this.m_xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      this.m_xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (SAXException ignored)
    {
      // the parser may not recognise these features
    }
    this.m_xmlReader.setContentHandler(this);

    StringBuilder builder = new StringBuilder();
    // The whole stream is read into memory first, decoded with the platform default charset, and
    // every line ending becomes a single '\n'. The reader is closed even when reading fails.
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
    try
    {
      String line;
      while ((line = reader.readLine()) != null) {
        builder.append(line).append('\n');
      }
    }
    finally {
      try {
        reader.close();
      }
      catch (IOException ignored)
      {
      }
    }
    InputSource source = new InputSource(new StringReader(builder.toString()));
    this.m_xmlReader.parse(source);
  }

  public String attributesGetName(Attributes attributes, int index)
  {
    // Same fallback as getElementName, and it also covers a null local name.
    return (attributes.getLocalName(index) == null) || 
      (attributes.getLocalName(index).length() == 0) ? attributes
      .getQName(index) : attributes.getLocalName(index);
  }
}
