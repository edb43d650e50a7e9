/*
 * Stand-in for the Mobile OCR Engine SDK's layout classes (com.mitavik.mobile.ocr4.layout), which are not
 * served: written from their callers; only the members they use.
 */
package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;

/** One reading of a word: as written, or its primary (dictionary) form. */
public final class MocrWordVariant implements Cloneable, Serializable {
    private static final long serialVersionUID = 1;

    public enum WordVariantType {
        ORIGINAL, PRIMARY_FORM
    }

    private final String _word;
    private final WordVariantType _wordVariantType;

    MocrWordVariant(String word, WordVariantType wordVariantType) {
        _word = word;
        _wordVariantType = wordVariantType;
    }

    public String getWord() {
        return _word;
    }

    public WordVariantType getWordVariantType() {
        return _wordVariantType;
    }

    @Override
    public Object clone() {
        return new MocrWordVariant(_word, _wordVariantType);
    }
}
