package com.youdao.translator.common.http.retrofit.entity;

/**
 * A server answer that carries an error code and message beside its data.
 */
public class HttpResult {
    private int code;
    private String errorMassage;

    public HttpResult(int code, String errorMassage) {
        this.code = code;
        this.errorMassage = errorMassage;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMassage() {
        return errorMassage;
    }
}
