/*
 * Represents one recognized word with its timing, confidence, homophones, optional spoken forms
 * and two spacing flags. Inline space markers in incoming text are stripped by removeSpaceMarkers,
 * which sets the matching flag as a side effect, so the constructor, addHomophone and
 * addSpokenForm can all change the flags. Tokens convert to JSON through toJSON and back through
 * createFromJSON. Equality and hashing use only the word, the times and the confidence.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.recognition.dictation.EditorItem;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenImpl implements Token, JSONCompliant {

    private String word;
    private boolean noSpaceBefore = false;
    private boolean noSpaceAfter = false;
    private long startTime;
    private long endTime;
    private double confidence;
    private static final String KEY_WORD = "word";
    private static final String KEY_START = "start";
    private static final String KEY_END = "end";
    private static final String KEY_CONFIDENCE = "conf";
    private static final String KEY_NO_SPACE_BEFORE = "noSpaceBefore";
    private static final String KEY_NO_SPACE_AFTER = "noSpaceAfter";
    private static final String KEY_HOMOPHONES = "homophones";
    /**
     * Never null after construction, and an empty list when no homophones are given.
     */
    private List<String> homophones;
    /**
     * Stays null until the first addSpokenForm call, and getSpokenForms returns it as is.
     */
    private Hashtable<String, String> spokenForms;

    /**
     * Java escaping makes these the literal text backslash, asterisk and marker name, matched with
     * indexOf rather than as a regex.
     */
    private static final String NO_SPACE_BEFORE = "\\*no-space-before";
    private static final String NO_SPACE_AFTER = "\\*no-space-after";

    /**
     * Construct a TokenImpl object with a list of homophones
     * 
     * @param word
     * @param homophones
     * @param startTime
     * @param endTime
     * @param confidence
     */
    public TokenImpl(String word, List<String> homophones, long startTime, long endTime, double confidence) {
        // The homophone list is copied, not referenced
        this.word = removeSpaceMarkers(word);
        // The word was stripped of markers above, which may already have set noSpaceBefore or
        // noSpaceAfter. A null word fails there on indexOf.
        this.homophones = new LinkedList<String>();
        if (homophones != null) {
            this.homophones.addAll(homophones);
        }
        this.startTime = startTime;
        this.endTime = endTime;
        this.confidence = confidence;
    }

    /**
     * Construct a token object without initial homophones
     * 
     * @param word
     * @param startTime
     * @param endTime
     * @param confidence
     */
    public TokenImpl(String word, long startTime, long endTime, double confidence) {
        this(word, null, startTime, endTime, confidence);
    }

    public String getWord() {
        return word;
    }

    /**
     * Stores the text as given: markers are not stripped and the flags are left unchanged.
     */
    public void setWord(String word) {
        this.word = word;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public double getConfidenceScore() {
        return confidence;
    }

    @Override
    public String toString() {
        return new String(word);
    }

    @Override
    public TokenImpl clone() {
        // The constructor copies the homophone list. The flags are copied by hand because the
        // stored word no longer carries the markers that would set them.
        TokenImpl copy = new TokenImpl(word, homophones, startTime, endTime, confidence);
        copy.noSpaceAfter = this.noSpaceAfter;
        copy.noSpaceBefore = this.noSpaceBefore;
        return copy;
    }

    /**
     * Appends raw text without any marker handling.
     */
    public void append(String word) {
        this.word += word;
    }

    @Override
    public boolean hasNoSpaceBeforeDirective() {
        return this.noSpaceBefore;
    }

    @Override
    public boolean hasNoSpaceAfterDirective() {
        return this.noSpaceAfter;
    }

    @Override
    public EditorItem.Type getType() {
        return EditorItem.Type.TOKEN;
    }

    @Override
    public int length() {
        return word.length();
    }

    /**
     * Uses the same fields as equals, so equal tokens hash alike. The times are cast to int and
     * the confidence is scaled, so 0.85 adds 850.
     */
    @Override
    public int hashCode() {
        return word.hashCode() + (int) startTime + (int) endTime + (int) (confidence * 1000);
    }

    /**
     * Ignores the flags, homophones and spoken forms, and compares the confidence exactly.
     */
    @Override
    public boolean equals(Object other) {
        boolean isEqual = true;
        if (other != this) {
            if (other == null) {
                isEqual = false;
            } else if (!(other instanceof TokenImpl)) {
                isEqual = false;
            } else {
                TokenImpl otherToken = (TokenImpl) other;
                if (!word.equals(otherToken.word) || startTime != otherToken.startTime
                        || endTime != otherToken.endTime || confidence != otherToken.confidence) {
                    isEqual = false;
                }
            }
        }
        return isEqual;
    }

    /**
     * Writes the homophones and both flags but not the spoken forms, which createFromJSON does not
     * read either.
     */
    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        json.tryPut(KEY_WORD, word);
        json.tryPut(KEY_START, Long.valueOf(startTime));
        json.tryPut(KEY_END, Long.valueOf(endTime));
        json.tryPut(KEY_CONFIDENCE, Double.valueOf(confidence));
        json.tryPut(KEY_NO_SPACE_BEFORE, Boolean.valueOf(noSpaceBefore));
        json.tryPut(KEY_NO_SPACE_AFTER, Boolean.valueOf(noSpaceAfter));
        json.tryPut(KEY_HOMOPHONES, new JSONArray(homophones));
        return json;
    }

    /**
     * word, start, end and conf are required and throw JSONException when missing, while
     * homophones and both flags are optional. Without homophones, the constructor receives null
     * and creates an empty list.
     */
    static TokenImpl createFromJSON(JSONObject json) throws JSONException {
        String word = json.getString(KEY_WORD);
        long start = json.getLong(KEY_START);
        long end = json.getLong(KEY_END);
        double conf = json.getDouble(KEY_CONFIDENCE);
        List<String> homophones = null;
        JSONArray homs = json.optJSONArray(KEY_HOMOPHONES);
        if (homs != null) {
            homophones = new LinkedList<String>();
            for (int i = 0; i < homs.length(); i++) {
                homophones.add(homs.getString(i));
            }
        }
        TokenImpl token = new TokenImpl(word, homophones, start, end, conf);
        // The OR keeps any flag the constructor already set from a marker in the word.
        token.noSpaceBefore |= json.optBoolean(KEY_NO_SPACE_BEFORE, false);
        token.noSpaceAfter |= json.optBoolean(KEY_NO_SPACE_AFTER, false);
        return token;
    }

    @Override
    public String getWrittenForm() {
        return word;
    }

    @Override
    public Hashtable<String, String> getSpokenForms() {
        return spokenForms;
    }

    /**
     * A marker found in the homophone also sets this token's flags.
     */
    public void addHomophone(String homophone) {
        homophones.add(removeSpaceMarkers(homophone));
    }

    public void addSpokenForm(String key, String value) {
        if (spokenForms == null) {
            spokenForms = new Hashtable<String, String>();
        }
        spokenForms.put(key, removeSpaceMarkers(value));
    }

    /**
     * Removes the first occurrence of each marker and sets its flag, handling before ahead of
     * after. "Hi\*no-space-after" becomes "Hi" with noSpaceAfter set, and "a\*no-space-beforeb"
     * becomes "ab".
     */
    private String removeSpaceMarkers(String pWord) {
        String newWord = pWord;
        if (newWord.indexOf(NO_SPACE_BEFORE) != -1) {
            this.noSpaceBefore = true;
            int indexOfNoSpaceBefore = newWord.indexOf(NO_SPACE_BEFORE);
            if (NO_SPACE_BEFORE.length() + indexOfNoSpaceBefore == newWord.length()) {
                // everything up to the no-space-before is the new word.
                newWord = newWord.substring(0, indexOfNoSpaceBefore);
            } else {
                // everything before and after the no-space-before is the new word
                newWord = newWord.substring(0, indexOfNoSpaceBefore)
                        + newWord.substring(NO_SPACE_BEFORE.length() + indexOfNoSpaceBefore);
            }
        }
        if (newWord.indexOf(NO_SPACE_AFTER) != -1) {
            this.noSpaceAfter = true;
            int indexOfNoSpaceAfter = newWord.indexOf(NO_SPACE_AFTER);
            if (NO_SPACE_AFTER.length() + indexOfNoSpaceAfter == newWord.length()) {
                // everything up to the no-space-after is the new word.
                newWord = newWord.substring(0, indexOfNoSpaceAfter);
            } else {
                // everything before and after the no-space-after is the new word.
                newWord = newWord.substring(0, indexOfNoSpaceAfter)
                        + newWord.substring(NO_SPACE_AFTER.length() + indexOfNoSpaceAfter);
            }
        }
        return newWord;
    }
}
