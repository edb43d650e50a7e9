package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import java.io.UnsupportedEncodingException;

public final class Util {

    private Util() {
    }

    /**
     * Decodes length bytes from offset in the given charset; an unknown charset gives "".
     */
    public static String constructByteEncodedString(byte[] buffer, int offset, int length, String charset) {
        try {
            // An offset and length outside the buffer still throw; only an unknown charset name is
            // caught.
            return new String(buffer, offset, length, charset);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
