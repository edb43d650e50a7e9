/*
 * Stand-in for the native side of the Mobile OCR Engine (libMobileOcrEngine.so), which is not served: it builds
 * the layout objects that the native recognition hands back, from the words that the stand-in OCR found.
 */
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.util.List;

public final class MocrLayoutBuilder {
    /** One recognised word: its text, its box and the OCR's confidence (0-100). */
    public static final class Word {
        public final String text;
        public final Rect rect;
        public final float confidence;

        public Word(String text, Rect rect, float confidence) {
            this.text = text;
            this.rect = rect;
            this.confidence = confidence;
        }
    }

    /** Below this confidence a character is marked uncertain. */
    public static final float CERTAIN_CONFIDENCE = 60f;

    private final MocrLayout _layout = new MocrLayout();
    private MocrTextBlock _block;

    public MocrLayoutBuilder newBlock() {
        _block = new MocrTextBlock();
        _layout.addTextBlock(_block);
        return this;
    }

    /**
     * Adds a line of words: each word's box is shared out evenly among its characters, and a ' ' character
     * spanning the gap stands between two words, as the engine's layout has it.
     */
    public MocrLayoutBuilder addLine(List<Word> words) {
        if (words.isEmpty()) {
            return this;
        }
        if (_block == null) {
            newBlock();
        }
        MocrTextLine line = new MocrTextLine();
        Rect lineRect = new Rect(words.get(0).rect);
        Word previous = null;
        for (Word word : words) {
            lineRect.union(word.rect);
            boolean uncertain = word.confidence < CERTAIN_CONFIDENCE;
            if (previous != null) {
                line.addCharacter(new MocrCharacter(' ', new Rect(previous.rect.right, word.rect.top,
                        Math.max(previous.rect.right, word.rect.left), word.rect.bottom), false));
            }
            int n = word.text.length();
            for (int i = 0; i < n; i++) {
                int left = word.rect.left + word.rect.width() * i / n;
                int right = word.rect.left + word.rect.width() * (i + 1) / n;
                line.addCharacter(new MocrCharacter(word.text.charAt(i),
                        new Rect(left, word.rect.top, right, word.rect.bottom), uncertain));
            }
            MocrWordInfo info = new MocrWordInfo();
            info.addWordVariant(new MocrWordVariant(word.text, MocrWordVariant.WordVariantType.ORIGINAL));
            info.setRect(word.rect.left, word.rect.top, word.rect.right, word.rect.bottom);
            line.addWordInfo(info);
            previous = word;
        }
        line.setRect(lineRect);
        line.setBaseLine(lineRect.bottom);
        _block.addTextLine(line);
        return this;
    }

    public MocrLayout build() {
        return _layout;
    }
}
