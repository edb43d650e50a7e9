package com.youdao.translator.data;

/**
 * One history entry: the text that was queried, its translation and the language selection.
 */
public class HistoryPair {
    private String origin;
    private String trans;
    private String lang;

    public HistoryPair(String origin, String trans) {
        // The language selection is left null.
        this(origin, trans, null);
    }

    public HistoryPair(String origin, String trans, String lang) {
        this.origin = origin;
        this.trans = trans;
        this.lang = lang;
    }

    public String getOrigin() {
        return origin;
    }

    public String getTrans() {
        return trans;
    }
}
