package com.youdao.dict.queryserver.local;

/**
 * One entry found by LocalDictParser: the head word and its raw interpretation.
 */
public class SYDDictResult {
    /**
     * Both fields are set only in the constructor and have no setters.
     */
    private String strWord;
    private String strInterp;

    public SYDDictResult(String strWord, String strInterp) {
        this.strWord = strWord;
        this.strInterp = strInterp;
    }

    public String getStrWord() {
        return strWord;
    }

    public String getStrInterp() {
        return strInterp;
    }
}
