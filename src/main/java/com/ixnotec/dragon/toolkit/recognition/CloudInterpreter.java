/*
 * Turns a cloud recognition result dictionary into an InterpretedRecognition with one choice per
 * dictionary entry of its choices sequence. When a DataSpec is given, the raw dictionary is first
 * passed through it and only the processed result is read. Each choice carries its transcription,
 * its score or 0, and one phrase whose words come from its pieces. Cloud results are always sent
 * on, and no upload list is ever requested.
 */
package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.core.data.DataSpec;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition.Phrase;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition.Word;

import java.util.ArrayList;
import java.util.List;

public class CloudInterpreter implements RecognitionInterpreter<CloudRecognitionResult> {
    public static final String KEY_CHOICES = "choices";
    public static final String KEY_PIECES = "pieces";
    public static final String KEY_SCORE = "score";
    public static final String KEY_TRANSCRIPTION = "trans";

    /**
     * Optional; when null the dictionary is read as it arrives, otherwise it is reshaped by
     * process first.
     */
    private final DataSpec _resultSpec;

    public CloudInterpreter(DataSpec resultSpec) {
        this._resultSpec = resultSpec;
    }

    @Override
    public InterpretedRecognition getInterpretedResult(CloudRecognitionResult cloudResult) throws InterpretException {
        Data.String trans;
        Data.Integer transScore;
        InterpretedRecognition recognition = new InterpretedRecognition();
        Data.Dictionary dict = cloudResult.getDictionary();
        if (dict == null) {
            throw new InterpretException("No result dictionary found");
        }
        if (this._resultSpec != null) {
            Data processed = this._resultSpec.process(dict);
            // Cleared so that a spec yielding null or another type code reaches the exception
            // below instead of silently falling back to the unprocessed dictionary.
            dict = null;
            if (processed != null && processed.getType() == 224) {
                dict = (Data.Dictionary) processed;
            }
        }
        if (dict == null) {
            throw new InterpretException("Unable to process result dictionary according to data spec");
        }
        Data.Sequence choices = dict.getSequence(KEY_CHOICES);
        if (choices == null) {
            throw new InterpretException("No choices found");
        }
        for (int i = 0; i < choices.size(); i++) {
            // Entries that are not dictionaries add no choice; a dictionary without a
            // transcription aborts the whole interpretation.
            Data.Dictionary choiceDict = choices.getDictionary(i);
            if (choiceDict != null) {
                trans = choiceDict.getString(KEY_TRANSCRIPTION);
                transScore = choiceDict.getInt(KEY_SCORE);
                if (trans == null) {
                    throw new InterpretException("No transcription found");
                }
                List<Phrase> phrases = new ArrayList();
                List<Word> words = new ArrayList();
                Data.Sequence pieces = choiceDict.getSequence(KEY_PIECES);
                // Without pieces the choice still gets one phrase holding a single word, the full
                // transcription.
                if (pieces == null) {
                    words.add(new Word(trans.value, null, null, 0, 0));
                    phrases.add(new Phrase(null, trans.value, words, null, true));
                } else {
                    // Each piece's transcription becomes one word, while the phrase text stays the
                    // full transcription, e.g. pieces "call" and "home" under "call home".
                    for (int j = 0; j < pieces.size(); j++) {
                        Data.Dictionary piece = pieces.getDictionary(j);
                        Data.String pieceTrans = piece.getString(KEY_TRANSCRIPTION);
                        Word word = new Word(pieceTrans.value, null, null, 0, 0);
                        words.add(word);
                    }
                    phrases.add(new Phrase(null, trans.value, words, null, true));
                }
                // The constraint is always this fixed label; a missing score becomes 0.
                recognition.addChoice(trans.value, "CLOUD_RECOGNITION", transScore == null ? 0 : transScore.value, phrases, null);
            }
        }
        return recognition;
    }

    @Override
    public boolean processForCloud(CloudRecognitionResult recognitionResult, List<DataParam> params) {
        return true;
    }

    @Override
    public List<String> getUpdateRequiredList(CloudRecognitionResult recognitionResult) {
        return new ArrayList(0);
    }
}
