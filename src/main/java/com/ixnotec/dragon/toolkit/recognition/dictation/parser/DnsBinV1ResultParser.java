package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;

/**
 * Parser of the server's binary dictation results (version 1). That binary layout is not part
 * of this build, so a binary buffer is rejected like any other invalid buffer; XML results and
 * text results are parsed instead.
 */
public class DnsBinV1ResultParser implements ResultParser {

    private final byte[] _buffer;

    public DnsBinV1ResultParser(byte[] buffer) {
        _buffer = buffer;
    }

    @Override
    public DictationResult parse() {
        // Always throws, so callers that choose this parser get the same IllegalArgumentException
        // as for any invalid buffer.
        throw new IllegalArgumentException("Binary dictation results (" + _buffer.length + " bytes) cannot be parsed");
    }
}
