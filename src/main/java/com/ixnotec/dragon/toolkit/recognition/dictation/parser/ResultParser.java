package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;

/**
 * Parses one buffer of dictation results.
 */
public interface ResultParser {

    /**
     * @throws IllegalArgumentException when the buffer holds no valid results
     */
    DictationResult parse();
}
