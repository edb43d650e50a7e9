/*
 * Collects WordSet objects in insertion order for a user vocabulary and hands out copies of that
 * list.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.UserVocabulary;
import com.ixnotec.dragon.toolkit.edr.WordSet;

import java.util.ArrayList;
import java.util.List;

public class UserVocabularyImpl extends UserVocabulary
{

    private ArrayList<WordSet> _wordSets;

    public UserVocabularyImpl()
    {
        _wordSets = new ArrayList<WordSet>();
    }

    @Override
    public void addWordSet(WordSet wordset)
    {
        // Null word sets are ignored, and duplicates are kept.
        if (wordset != null) {
            _wordSets.add(wordset);
        }
    }

    @Override
    public void clearWordSets()
    {
        _wordSets.clear();
    }

    public List<WordSet> getWordSetList()
    {
        // ArrayList.clone makes a shallow copy, so callers can change the returned list but share
        // the WordSet objects in it.
        return (List<WordSet>) _wordSets.clone();
    }
}
