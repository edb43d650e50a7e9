/*
 * Holds one original sentence and its translation as a mutable pair; isNull is true only when both
 * strings are null, not when they are empty.
 */
package com.youdao.translator.data;

/**
 * 单个句子数据
 */
public class Sentence {

    private String org;
    private String trans;


    public Sentence(String org, String trans){
        this.org = org;
        this.trans = trans;
    }

    public boolean isNull() {
        return org == null && trans == null;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getTrans() {
        return trans;
    }

    public void setTrans(String trans) {
        this.trans = trans;
    }
}
