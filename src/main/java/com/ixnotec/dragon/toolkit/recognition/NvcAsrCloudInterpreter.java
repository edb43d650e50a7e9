/*
 * Interprets a cloud result whose top-level dictionary has result_format interp_xml_results by
 * parsing its xml_results string into interpretations, each added as one choice with score 0.
 * Slots named fill are dropped; every other slot becomes a phrase from its dictation result if
 * present, else a one-word phrase from its text. Each missing step raises InterpretException.
 * getUpdateRequiredList independently collects ids flagged for upload in force_upload_flags, and
 * processForCloud always answers true.
 */
package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition.Phrase;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition.Word;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResultManager;
import com.ixnotec.dragon.toolkit.recognition.interpretation.Interpretation;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationResult;

import java.util.ArrayList;
import java.util.List;

public class NvcAsrCloudInterpreter implements RecognitionInterpreter<CloudRecognitionResult> {
    @Override
    public InterpretedRecognition getInterpretedResult(CloudRecognitionResult recognitionResult) throws InterpretException {
        Data resultData = recognitionResult.getDictionary();
        // Rejects a missing dictionary or one of another type code before it is cast.
        if (resultData == null || resultData.getType() != 224) {
            throw new InterpretException("Couldn't find top-level result dictionary");
        }
        Logger.debug(this, "Trying to parse result: " + resultData.toString());
        Data.Dictionary resultDict = (Data.Dictionary) resultData;
        InterpretedRecognition interpretedRecognition;
        Data.String prompt = resultDict.getString("prompt");
        Data.String resultType = resultDict.getString("result_format");
        // The prompt string, if any, goes to the InterpretedRecognition constructor; otherwise the
        // no-argument one is used.
        if (prompt != null) {
            interpretedRecognition = new InterpretedRecognition(prompt.value);
        } else {
            interpretedRecognition = new InterpretedRecognition();
        }
        // Continues only for result_format interp_xml_results; anything else, including its
        // absence, reaches the throw at the end.
        if (!(resultType == null || !resultType.value.equals("interp_xml_results"))) {
            Data.String interpXmlResult = resultDict.getString("xml_results");
            if (interpXmlResult == null) {
                throw new InterpretException("Expected xml_results");
            }
            // The XML string is turned into bytes with the platform default charset.
            InterpretationResult ir = DictationResultManager.createInterpretationResult(interpXmlResult.value.getBytes());
            if (ir == null) {
                throw new InterpretException("No interpretation result!");
            }
            List<Interpretation> interpretations = ir.getInterpretations();
            if (interpretations.isEmpty()) {
                throw new InterpretException("No interpretations found");
            }
            for (Interpretation interp : interpretations) {
                List<Phrase> phrases = new ArrayList();
                for (Interpretation.Slot slot : interp.getSlots()) {
                    // Skipping fill slots can leave a choice with no phrases at all.
                    if (!"fill".equals(slot.name)) {
                        List<Word> words = new ArrayList();
                        words.add(new Word(slot.text, null, null, 0, 0));
                        if (slot.dictationResult != null) {
                            phrases.add(new Phrase(slot.name, slot.dictationResult, null));
                        } else {
                            phrases.add(new Phrase(slot.name, slot.text, words, null, true));
                        }
                    }
                }
                // Score is always 0; the choice text is the interpretation's string form, its
                // constraint the recognition type.
                interpretedRecognition.addChoice(interp.toString(), interp.getRecogType(), 0, phrases, null);
            }
            return interpretedRecognition;
        }
        throw new InterpretException("Expected result_format == interp_xml_results");
    }

    @Override
    public boolean processForCloud(CloudRecognitionResult recognitionResult, List<DataParam> params) {
        return true;
    }

    @Override
    public List<String> getUpdateRequiredList(CloudRecognitionResult recognitionResult) {
        Data.Integer force_upload;
        Data resultData = recognitionResult.getDictionary();
        List<String> list = null;
        // A missing dictionary or flag sequence leaves list null, which becomes an empty list at
        // the end.
        if (!(resultData == null || resultData.getType() != 224)) {
            Data uploadData = ((Data.Dictionary) resultData).get("force_upload_flags");
            if (uploadData != null && uploadData.getType() == 16) {
                Data.Sequence uploadFlags = (Data.Sequence) uploadData;
                list = new ArrayList(uploadFlags.size());
                for (int i = 0; i < uploadFlags.size(); i++) {
                    uploadData = uploadFlags.get(i);
                    if (uploadData.getType() == 224) {
                        Data.Dictionary uploadItemDict = (Data.Dictionary) uploadData;
                        force_upload = uploadItemDict.getInt("force_upload");
                        // An id is added only when force_upload equals 1 and it is not already
                        // listed, e.g. x:1, y:1, x:1 give [x, y].
                        if (force_upload != null && force_upload.value == 1) {
                            Data.String id = uploadItemDict.getString("id");
                            if (!list.contains(id.value)) {
                                list.add(id.value);
                            }
                        }
                    }
                }
            }
        }
        if (list == null) {
            return new ArrayList(0);
        }
        return list;
    }
}
