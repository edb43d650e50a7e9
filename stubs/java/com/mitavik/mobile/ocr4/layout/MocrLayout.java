/*
 * Stand-in for the Mobile OCR Engine SDK's layout classes (com.mitavik.mobile.ocr4.layout), which are not
 * served: written from their callers; only the members they use.
 */
package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/** The text found on an image: blocks of lines. */
public final class MocrLayout implements Serializable {
    private static final long serialVersionUID = 1;

    private final ArrayList<MocrTextBlock> _textBlocks = new ArrayList<MocrTextBlock>();

    MocrLayout() {
    }

    public Collection<MocrTextBlock> getTextBlocks() {
        return _textBlocks;
    }

    /** Every line's text, lines joined by '\n'. */
    public String getText() {
        StringBuilder text = new StringBuilder();
        for (MocrTextBlock block : _textBlocks) {
            for (MocrTextLine line : block.getTextLines()) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(line.getText());
            }
        }
        return text.toString();
    }
}
