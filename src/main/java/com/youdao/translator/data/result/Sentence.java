/*
 * Plain mutable pair of an original text and its translation; the ad row reuses it with display
 * HTML in org and a link in trans.
 */
package com.youdao.translator.data.result;

// 使用Sentence可以将原文和译文组织起来。
public class Sentence {
    private String org;
    private String trans;

    public Sentence(String org, String trans) {
        this.org = org;
        this.trans = trans;
    }

    /**
     * True only when both parts are null; one null part alone still counts as a sentence.
     */
    public boolean isNull() {
        return org == null && trans == null;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String text) {
        this.org = text;
    }

    public String getTrans() {
        return trans;
    }

    public void setTrans(String trans) {
        this.trans = trans;
    }
}
