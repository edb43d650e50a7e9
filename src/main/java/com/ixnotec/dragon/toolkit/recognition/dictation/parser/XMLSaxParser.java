package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Parses an XML results buffer with the SAX handler that the subclass supplies.
 */
public abstract class XMLSaxParser implements ResultParser {

    /**
     * A SAX handler that collects dictation and interpretation results.
     */
    public interface ResultsHandler {
        void startElement(String namespaceURI, String localName, String rawName, Attributes attributes) throws SAXException;

        void endElement(String namespaceURI, String localName, String rawName) throws SAXException;

        void characters(char[] ch, int start, int length) throws SAXException;

        DictationResult getDictationResult();

        InterpretationResult getInterpretationResult();
    }

    private final byte[] _buffer;
    /**
     * The handler of the last successful parse.
     */
    private ResultsHandler _handler;

    public XMLSaxParser(byte[] buffer) {
        _buffer = buffer;
    }

    /**
     * A new handler; it must be a DefaultHandler.
     */
    protected abstract ResultsHandler getResultHandler();

    @Override
    public DictationResult parse() {
        ResultsHandler handler = getResultHandler();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespace awareness, SAX fills localName and namespaceURI for the handler.
            factory.setNamespaceAware(true);
            // The cast throws ClassCastException unless the handler extends DefaultHandler; the
            // catch below turns that into IllegalArgumentException too.
            factory.newSAXParser().parse(new ByteArrayInputStream(_buffer), (DefaultHandler) handler);
        } catch (Exception e) {
            // Every failure, parser setup included, is reported as an invalid buffer, as the
            // ResultParser contract requires.
            throw new IllegalArgumentException("Invalid XML results: " + e.getMessage(), e);
        }
        // Set only after a successful parse, so a failed parse leaves the interpretations of the
        // previous one in place.
        _handler = handler;
        return handler.getDictationResult();
    }

    /**
     * The interpretations found by the last parse, or null.
     */
    public InterpretationResult getInterpretationResult() {
        return _handler != null ? _handler.getInterpretationResult() : null;
    }
}
