package com.ixnotec.dragon.toolkit.recognition.dictation;

/**
 * The sentences of a dictation result, best first.
 */
public interface DictationResult {

    int size();

    /**
     * Index 0 is the best sentence. The shown implementation throws for an index outside 0 to
     * size() - 1.
     */
    Sentence sentenceAt(int index);
}
