/*
 * Builds services while a SAX parser walks the document. startElement starts a fresh record at
 * each area and clears the text buffer. characters collects the text inside the open tag.
 * endElement stores the trimmed text in the field its tag names, or adds the finished record when
 * the area closes. getServices returns the same list that was filled, in document order.
 */
package com.seltevo.netkeeper.vpnservice;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Reads assets/vpnschool.xml: one vpnServiceseting for each &lt;area&gt; element, filled from its
 * province, city, school, village and getway children.
 */
public class SAXXmlContentHandler extends DefaultHandler {
    private ArrayList<vpnServiceseting> services = new ArrayList<>();
    /**
     * Null outside an area, so field tags met outside an area are ignored.
     */
    private vpnServiceseting current;
    private String currentTag;
    private StringBuilder text = new StringBuilder();

    public ArrayList<vpnServiceseting> getServices() {
        return services;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
        currentTag = qName;
        // Cleared at every start tag, so a field's value holds only text gathered since its own
        // opening tag, even when the parser delivers it in several characters calls.
        text.setLength(0);
        if (qName.equals("area")) {
            current = new vpnServiceseting();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // After any end tag currentTag is null, so whitespace between elements is dropped until
        // the next start tag.
        if (currentTag != null) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("area")) {
            services.add(current);
            current = null;
        } else if (current != null) {
            // Trimmed so that line breaks and indentation around a value are not stored. Unknown
            // tags inside an area are ignored.
            String value = text.toString().trim();
            if (qName.equals("province")) {
                current.setProvince(value);
            } else if (qName.equals("city")) {
                current.setCity(value);
            } else if (qName.equals("school")) {
                current.setSchool(value);
            } else if (qName.equals("village")) {
                current.setVillage(value);
            } else if (qName.equals("getway")) {
                current.setGetway(value);
            }
        }
        currentTag = null;
    }
}
