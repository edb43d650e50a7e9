/*
 * Stand-in for the Mobile OCR Engine SDK's layout classes (com.mitavik.mobile.ocr4.layout), which are not
 * served: written from their callers; only the members they use.
 */
package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/** A block of text lines. */
public final class MocrTextBlock implements Serializable {
    private static final long serialVersionUID = 1;

    private final ArrayList<MocrTextLine> _textLines = new ArrayList<MocrTextLine>();

    MocrTextBlock() {
    }

    public Collection<MocrTextLine> getTextLines() {
        return _textLines;
    }
}
