package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationEditBuffer;

/**
 * Edit buffer holding the best sentence of a dictation result, up to maxSize characters.
 */
public class DictationEditBufferImpl implements DictationEditBuffer {

    private final StringBuilder _text = new StringBuilder();

    public DictationEditBufferImpl(long maxSize, DictationResultImpl result) {
        String text = result.toString();
        // Keeps the first maxSize characters, e.g. maxSize 5 turns "hello world" into "hello". The
        // int cast only runs when maxSize is below the text length.
        _text.append(text.length() > maxSize ? text.substring(0, (int) maxSize) : text);
    }

    @Override
    public String toString() {
        return _text.toString();
    }
}
