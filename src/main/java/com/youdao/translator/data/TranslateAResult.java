/*
 * Holds the fields of the call's answer. getTranslateResult returns the same data field as
 * getData.
 */
package com.youdao.translator.data;

/**
 * The answer of the sentence translation call: code 0 is success, data holds the translation.
 */
public class TranslateAResult {
    private int code;
    private String data;
    private String errorMsg;
    private String query;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Returns the same value as getData without checking code, so on failure it returns whatever
     * data holds, which may be null.
     */
    public String getTranslateResult() {
        return data;
    }
}
