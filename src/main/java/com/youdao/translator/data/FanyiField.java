package com.youdao.translator.data;

/**
 * The machine translation section of a dictionary answer: the original and its translation.
 */
public class FanyiField {
    private String org;
    private String trans;

    /**
     * Both values are fixed at construction; there are no setters.
     */
    public FanyiField(String org, String trans) {
        this.org = org;
        this.trans = trans;
    }

    public String getOrg() {
        return org;
    }

    public String getTrans() {
        return trans;
    }
}
