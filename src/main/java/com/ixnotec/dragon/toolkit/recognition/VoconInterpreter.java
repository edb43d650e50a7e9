/*
 * Turns a local VoCon result, whose n-best list is held as JSON, into an InterpretedRecognition
 * with one choice per entry, each split into phrases of timed words. It also tells the caller
 * whether the local result calls for cloud processing, and it reports an empty list of required
 * updates. The first two methods check that the argument is a VoconResult before casting it.
 */
package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Recognition Interpreter for local VoCon recognition
 */
public class VoconInterpreter implements RecognitionInterpreter<LocalRecognitionResult> {

    /**
     * Each choice supplies _score, _startRule and _items. A terminal item becomes a phrase with a
     * null key holding its single word. A non-terminal item becomes a phrase keyed by its name,
     * holding the words of its sub-items.
     */
    @Override
    public InterpretedRecognition getInterpretedResult(LocalRecognitionResult voconResult) throws InterpretException {
        // Runs before the cast below, which needs a VoconResult.
        Checker.checkArgForCondition("voconResult", "instanceof VoconResult",
                voconResult instanceof VoconResult);

        VoconResult res = (VoconResult) voconResult;

        InterpretedRecognition recognition = new InterpretedRecognition();
        JSONArray jsonNbest = res.getChoiceList();
        boolean isOutOfGrammar = res.isOutOfGrammar();

        // The index advances only after a whole choice has parsed, so any JSON error leaves the
        // loop by throwing.
        int choiceIndex = 0;
        while (choiceIndex < jsonNbest.length()) {
            try {
                JSONObject choice = jsonNbest.getJSONObject(choiceIndex);
                int score = choice.getInt("_score");
                String fullRule = choice.getString("_startRule");
                // Keeps the text after the first '#', so "g#main" gives "main". With no '#',
                // indexOf returns -1 and the whole string is kept.
                String rule = fullRule.substring(fullRule.indexOf('#') + 1);
                // Gathers every orthography of the choice, each followed by a space, and is
                // trimmed when the choice is added, so "call " + "home " becomes "call home".
                String transcription = "";
                List<InterpretedRecognition.Phrase> phrases = new ArrayList<InterpretedRecognition.Phrase>();
                List<InterpretedRecognition.Word> words = new ArrayList<InterpretedRecognition.Word>();
                JSONArray items = choice.getJSONArray("_items");
                for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
                    String key = null;
                    String subTranscription = "";
                    // Stays true for a non-terminal that has no sub-items.
                    boolean isRecognized = true;
                    JSONObject currentItem = items.getJSONObject(itemIndex);
                    if (currentItem.getString("_type").equals("terminal")) {
                        String ortography = currentItem.getString("_orthography");
                        // A "<...>" word with a non-zero _conf, or any word when the whole result
                        // is out of grammar, marks the phrase as not recognized.
                        if ((ortography.equals("<...>") && currentItem.getInt("_conf") != 0)
                                || isOutOfGrammar) {
                            isRecognized = false;
                        } else {
                            isRecognized = true;
                        }
                        InterpretedRecognition.Word iw = new InterpretedRecognition.Word(ortography,
                                ortography, null, currentItem.getInt("_beginTimeMs"),
                                currentItem.getInt("_endTimeMs"));
                        transcription += ortography + " ";
                        subTranscription += ortography + " ";
                        words.add(iw);
                    } else {
                        String fullKey = currentItem.getString("_name");
                        // Uses the same '#' stripping as the start rule to give the phrase key.
                        key = fullKey.substring(fullKey.indexOf('#') + 1);
                        JSONArray subItems = currentItem.getJSONArray("_items");
                        for (int subItemIndex = 0; subItemIndex < subItems.length(); subItemIndex++) {
                            JSONObject currentSubItem = subItems.getJSONObject(subItemIndex);
                            String ortography = currentSubItem.getString("_orthography");
                            isRecognized = !(ortography.equals("<...>") && currentSubItem
                                    .getInt("_conf") != 0) && !isOutOfGrammar;
                            InterpretedRecognition.Word iw = new InterpretedRecognition.Word(
                                    ortography, ortography, null,
                                    currentSubItem.getInt("_beginTimeMs"),
                                    currentSubItem.getInt("_endTimeMs"));
                            transcription += ortography + " ";
                            subTranscription += ortography + " ";
                            words.add(iw);
                        }
                    }
                    phrases.add(new InterpretedRecognition.Phrase(key, subTranscription.trim(),
                            words, null, isRecognized));
                    words.clear();
                }
                recognition.addChoice(transcription.trim(), rule, score, phrases, null);
                choiceIndex++;
            } catch (JSONException e) {
                Logger.error(this, "Failing to parse VoCon result", e);
                throw new InterpretException("Failing to parse VoCon result");

            }
        }
        return recognition;
    }

    /**
     * True when hasGenericSpeech(0) or isOutOfGrammar holds for the result, otherwise false.
     */
    @Override
    public boolean processForCloud(LocalRecognitionResult voconResult, List<DataParam> params) {
        Checker.checkArgForCondition("voconResult", "instanceof VoconResult",
                voconResult instanceof VoconResult);
        return (((VoconResult) voconResult).hasGenericSpeech(0) || ((VoconResult) voconResult)
                .isOutOfGrammar());
    }

    /**
     * Always returns an empty list, so this interpreter never requests updates.
     */
    @Override
    public List<String> getUpdateRequiredList(LocalRecognitionResult recognitionResult) {
        return new ArrayList<String>(0);
    }

}
