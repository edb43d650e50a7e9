/*
 * Stand-in for the Mobile OCR Engine SDK's Java layer (com.mitavik.mobile), which is not served: written from
 * its callers in the app and in the SDK classes that ship with it; only the members they use.
 */
package com.mitavik.mobile.ocr4;

import java.io.FilterInputStream;
import java.io.InputStream;

/** A stream that knows its length in bytes. */
public class SizedInputStream extends FilterInputStream {
    private final long _size;

    public SizedInputStream(InputStream in, long size) {
        super(in);
        if (in == null)
            throw new NullPointerException("in is null.");
        _size = size;
    }

    public long getSize() {
        return _size;
    }
}
