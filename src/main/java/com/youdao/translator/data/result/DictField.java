/*
 * Holds the word section of an answer. The two lists start empty rather than null, so a reader can
 * iterate them without a null check unless a setter has stored null.
 */
package com.youdao.translator.data.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The word section of a dictionary answer: headword, phonetic, meanings and word forms.
 */
public class DictField {
    private String org;
    private String phonetic;
    private List<String> phrases = new ArrayList<>();
    /**
     * Word forms, kept as plain strings.
     */
    private List<String> wfs = new ArrayList<>();

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getPhonetic() {
        return phonetic;
    }

    public void setPhonetic(String phonetic) {
        this.phonetic = phonetic;
    }

    public List<String> getPhrases() {
        return phrases;
    }

    public void setPhrases(List<String> phrases) {
        // Stores the given list itself in place of the initial empty one. Passing null makes
        // getPhrases return null.
        this.phrases = phrases;
    }

    public List<String> getWfs() {
        return wfs;
    }

    public void setWfs(List<String> wfs) {
        this.wfs = wfs;
    }
}
