/*
 * Converts a local ElvisResult into an InterpretedRecognition carrying the result's gate
 * confidence, with one choice per n-best entry. Each entry's word list is scanned with one word of
 * lookahead to split it into phrases by slot and to merge grouped words into single words.
 * processForCloud reports whether the top entry contains generic speech.
 */
package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.elvis.ElvisNbestList;
import com.ixnotec.dragon.toolkit.elvis.ElvisResult;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition.Phrase;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition.Word;
import com.ixnotec.dragon.toolkit.util.internal.ObjectUtils;
import com.ixnotec.dragon.toolkit.util.internal.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ElvisInterpreter implements RecognitionInterpreter<LocalRecognitionResult> {
    private static final char SLOT_GROUPING_TOKEN = '~';

    @Override
    public InterpretedRecognition getInterpretedResult(LocalRecognitionResult elvisResult) throws InterpretException {
        ElvisResult result = null;
        Checker.checkArgForCondition("elvisResult", "instanceof ElvisResult", elvisResult instanceof ElvisResult);
        result = (ElvisResult) elvisResult;
        InterpretedRecognition recognition = new InterpretedRecognition(result.getGateConfidence());
        for (ElvisNbestList.Entry entry : result.getChoiceList()) {
            List<Word> iWords;
            List<Phrase> iPhrases = new ArrayList();
            List<ElvisNbestList.Entry.Word> words = entry.getWords();
            iWords = new ArrayList(words.size());
            // An entry with no words aborts the whole interpretation, not just that choice.
            if (words.isEmpty()) {
                throw new InterpretException("Elvis Nbest list can't be empty");
            }
            ElvisNbestList.Entry.Word nextWord = null;
            boolean nextIsGrouped = false;
            String nextSlot = null;
            String wordToAdd = null;
            String pronToAdd = null;
            int size = words.size();
            // Consecutive words in the same slot form one phrase; a '~' in the slot name
            // marks words that are merged into a single word.
            int i = -1;
            // Starting at -1 makes the first pass only load words[0] as lookahead; the pass with i
            // = size - 1 has no next word, which flushes the last pending word and phrase, so the
            // loop runs size + 1 times.
            while (i < size) {
                int splitIndex;
                ElvisNbestList.Entry.Word curWord = nextWord;
                boolean curIsGrouped = nextIsGrouped;
                String curSlot = nextSlot;
                if (i + 1 < size) {
                    nextWord = words.get(i + 1);
                } else {
                    nextWord = null;
                }
                if (nextWord != null) {
                    if (nextWord.wordSlot == null) {
                        splitIndex = -1;
                    } else {
                        splitIndex = nextWord.wordSlot.indexOf(126);
                    }
                    if (splitIndex >= 0) {
                        nextIsGrouped = true;
                    } else {
                        nextIsGrouped = false;
                    }
                    // Only the text before the split character is kept as the slot, so grouped
                    // words with different suffixes share one slot.
                    if (nextIsGrouped) {
                        nextSlot = nextWord.wordSlot.substring(0, splitIndex);
                    } else {
                        nextSlot = nextWord.wordSlot;
                    }
                }
                if (curWord != null) {
                    // A word ends its slot when there is no next word, when it or the next word is
                    // generic speech, or when the slot names differ (compared null-safely);
                    // generic speech therefore always forms a phrase alone.
                    boolean lastInSlot = nextWord == null || curWord.isGenericSpeech || nextWord.isGenericSpeech || !ObjectUtils.compareObjects(curSlot, nextSlot);
                    wordToAdd = StringUtils.appendWithNulls(wordToAdd, curWord.fullPhrase);
                    pronToAdd = StringUtils.appendWithNulls(pronToAdd, curWord.spokenForm);
                    // Text and pronunciation accumulate across a grouped run: an ungrouped word is
                    // emitted at once, a grouped one only when its slot ends, so grouped "new"
                    // then "york" yield one word built from both.
                    if (!curIsGrouped || lastInSlot) {
                        iWords.add(new Word(wordToAdd, null, pronToAdd, 0, 0));
                        wordToAdd = null;
                        pronToAdd = null;
                    }
                    if (lastInSlot) {
                        // Phrase text is the slot's words joined with spaces; it is marked filled
                        // unless the closing word is generic speech.
                        iPhrases.add(new Phrase(curSlot, StringUtils.joinStrings(iWords, " "), iWords, null, !curWord.isGenericSpeech));
                        iWords.clear();
                    }
                }
                i++;
            }
            recognition.addChoice(entry.toString(), entry.getConstraint(), entry.getScore(), iPhrases, null);
        }
        return recognition;
    }

    @Override
    public boolean processForCloud(LocalRecognitionResult elvisResult, List<DataParam> params) {
        Checker.checkArgForCondition("elvisResult", "instanceof ElvisResult", elvisResult instanceof ElvisResult);
        // Only the first n-best entry decides.
        return ((ElvisResult) elvisResult).getChoiceList().get(0).hasGenericSpeech();
    }

    @Override
    public List<String> getUpdateRequiredList(LocalRecognitionResult recognitionResult) {
        return new ArrayList(0);
    }
}
