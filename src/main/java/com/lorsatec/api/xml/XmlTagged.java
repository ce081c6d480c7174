/*
 * Declares getTagName, the element tag a SAX handler answers to.
 */
package com.lorsatec.api.xml;

public abstract interface XmlTagged
{
  public abstract String getTagName();
}
