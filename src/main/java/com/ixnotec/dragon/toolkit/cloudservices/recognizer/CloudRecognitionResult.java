package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * One result of a cloud recognition. Its format is the dictionary's "result_format" entry.
 */
public class CloudRecognitionResult {

    private final Data.Dictionary _dictionary;
    private final boolean _isFinal;

    CloudRecognitionResult(Data.Dictionary dictionary, boolean isFinal) {
        _dictionary = dictionary;
        _isFinal = isFinal;
    }

    public Data.Dictionary getDictionary() {
        return _dictionary;
    }

    /**
     * The result format, or "" when the result names none.
     */
    public String getFormat() {
        Data.String format = _dictionary.getString("result_format");
        // A missing entry, an entry that is not a string, and a null text all give "".
        return format != null && format.value != null ? format.value : "";
    }

    public boolean isFinal() {
        return _isFinal;
    }
}
