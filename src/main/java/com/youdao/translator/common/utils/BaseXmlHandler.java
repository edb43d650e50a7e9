/*
 * A SAX handler base whose subclasses read an element's text from buffer. Each start tag empties
 * the buffer, and characters appends every chunk the parser delivers, because one text node may
 * arrive over several calls.
 */
package com.youdao.translator.common.utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the text of the element being read in buffer.
 */
public class BaseXmlHandler extends DefaultHandler {

    protected StringBuffer buffer = new StringBuffer();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // Text of a parent element that comes before a child element is dropped when the child's
        // start tag clears the buffer.
        buffer.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        buffer.append(ch, start, length);
    }

    /**
     * Returns the given buffer's text with surrounding whitespace removed and leaves the buffer
     * itself unchanged.
     */
    protected String trimBuffer(StringBuffer sb) {
        return sb.toString().trim();
    }
}
