package com.ixnotec.dragon.toolkit.recognition.dictation;

/**
 * One item of dictated text: a recognized token, a typed word or white space.
 */
public interface EditorItem {

    enum Type {
        TOKEN, WORD, WHITE_SPACE
    }

    Type getType();

    int length();
}
