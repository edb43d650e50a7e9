package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

/**
 * Parser of XML (NLSML) dictation results.
 */
public class XmlResultParser extends NLSMLSaxParser {

    /**
     * The buffer is only read when parse runs.
     */
    public XmlResultParser(byte[] buffer) {
        super(buffer);
    }
}
