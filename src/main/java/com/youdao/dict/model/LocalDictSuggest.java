/*
 * Holds a suggested word with its definition, plus two display flags that default to false.
 */
package com.youdao.dict.model;

public class LocalDictSuggest {
    public String word;
    public String definition;

    public boolean isInNote = false;
    public boolean isWiki = false;

    public LocalDictSuggest() {
    }

    public LocalDictSuggest(String word, String definition) {
        this.word = word;
        this.definition = definition;
    }

    public static LocalDictSuggest[] emptyArray(String word) {
        // Returns a one-element array, not an empty one: the given word with an empty definition.
        LocalDictSuggest[] result = new LocalDictSuggest[1];
        result[0] = new LocalDictSuggest(word, "");
        return result;
    }
}
