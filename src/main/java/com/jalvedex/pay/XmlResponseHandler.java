/*
 * Collects a flat map from element name to trimmed text during a SAX parse. The buffer is cleared
 * at every start and end tag, so a parent that holds only child elements maps to an empty string,
 * and a repeated name keeps its last value.
 */
package com.jalvedex.pay;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** Maps each element's name to its text; a new map for each parse. */
public final class XmlResponseHandler extends DefaultHandler
{
  private HashMap<String, Object> xml = new HashMap<String, Object>();
  private final StringBuilder text = new StringBuilder();

  @Override
  public final void startDocument() {
    // A fresh map for each document, so a map returned by getXML for an earlier parse is not
    // changed by the next one.
    this.xml = new HashMap<String, Object>();
  }

  @Override
  public final void startElement(String uri, String localName, String qName, Attributes attributes) {
    this.text.setLength(0);
  }

  @Override
  public final void characters(char[] ch, int start, int length) {
    this.text.append(ch, start, length);
  }

  @Override
  public final void endElement(String uri, String localName, String qName) {
    this.xml.put(qName, this.text.toString().trim());
    this.text.setLength(0);
  }

  public final HashMap<String, Object> getXML() {
    return this.xml;
  }
}
