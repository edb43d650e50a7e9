/*
 * Holds a keyword response: a success flag kept as a string and the keyword array that Gson reads
 * from the JSON "value" field.
 */
package com.youdao.translator.model.ocr;

import com.google.gson.annotations.SerializedName;

public class KeyWordsResult {

    private String issucc;

    @SerializedName("value")
    private TransKeyWords[] wordsList;

    public String getIssucc() {
        return issucc;
    }

    public void setIssucc(String issucc) {
        this.issucc = issucc;
    }

    public TransKeyWords[] getWordsList() {
        return wordsList;
    }

    public void setWordsList(TransKeyWords[] wordsList) {
        this.wordsList = wordsList;
    }

    @Override
    public String toString() {

        // Starts with the success flag and adds one "words:" line for each keyword in array order.
        String tostr = "issucc: " + issucc;
        for (TransKeyWords word : wordsList) {
            tostr += "\nwords: " + word.toString();
        }
        return tostr;
    }

}
