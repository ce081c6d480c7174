/*
 * Declares getTagName, the element name an object is serialized under.
 */
package com.lorsatec.api.xml;

public abstract interface XmlSerializable
{
  public abstract String getTagName();
}
