/*
 * Checked exception thrown by toStream when an object cannot be built into DOM nodes. The
 * constructors pass message and cause to Exception.
 */
package com.lorsatec.api.xml;

public class XmlSerializationException extends Exception
{
  public XmlSerializationException()
  {
  }

  public XmlSerializationException(String message)
  {
    super(message);
  }

  public XmlSerializationException(Throwable cause)
  {
    super(cause);
  }

  public XmlSerializationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
