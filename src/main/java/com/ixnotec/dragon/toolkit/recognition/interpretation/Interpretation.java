package com.ixnotec.dragon.toolkit.recognition.interpretation;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;

import java.util.List;

/**
 * The meaning found in a recognition: its type, its slots and the pieces of recognized text it
 * was built from.
 */
public interface Interpretation {

    /**
     * A piece of the recognition: a token, or a dictation result filling a slot.
     */
    class RawPiece {
        public enum Type {
            DICTATION_RESULT, TOKEN
        }

        public final Type type;
        public final String name;
        /**
         * What value holds depends on type, so check type before casting.
         */
        public final Object value;

        public RawPiece(Type type, String name, Object value) {
            this.type = type;
            this.name = name;
            this.value = value;
        }
    }

    /**
     * A named value: text with a confidence, or a dictation result.
     */
    class Slot {
        public final String name;
        public final String text;
        public final double confidenceScore;
        public final DictationResult dictationResult;

        public Slot(String name, String text, double confidenceScore) {
            this.name = name;
            this.text = text;
            this.confidenceScore = confidenceScore;
            // A text slot has no dictation result.
            this.dictationResult = null;
        }

        public Slot(String name, DictationResult dictationResult) {
            this.name = name;
            // text is the best sentence of the result; a null result gives null text.
            this.text = dictationResult != null ? dictationResult.toString() : null;
            // A dictation slot has no confidence of its own, so 0 is stored.
            this.confidenceScore = 0;
            this.dictationResult = dictationResult;
        }
    }

    List<RawPiece> getRecognitionPieces();

    List<Slot> getSlots();

    Slot getSlot(String name);

    String getRecogType();

    double getConfidenceScore();
}
