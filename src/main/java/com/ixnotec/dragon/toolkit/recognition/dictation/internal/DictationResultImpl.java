package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.Sentence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DictationResultImpl implements DictationResult {

    private final List<SentenceImpl> _sentences;

    /**
     * @param sentences the sentences, best first; null for none
     * @param extraInformation further values of the result (such as the input audio length; not kept), or null
     */
    public DictationResultImpl(List<SentenceImpl> sentences, Map<String, String> extraInformation) {
        // A null list becomes an empty one, so size and toString need no null checks. A given list
        // is kept, not copied, so later changes to it show here.
        _sentences = sentences != null ? sentences : new ArrayList<SentenceImpl>();
    }

    @Override
    public int size() {
        return _sentences.size();
    }

    @Override
    public Sentence sentenceAt(int index) {
        return _sentences.get(index);
    }

    @Override
    public String toString() {
        // Gives the text of the best sentence only; with no sentences it gives the empty string.
        return _sentences.isEmpty() ? "" : _sentences.get(0).toString();
    }
}
