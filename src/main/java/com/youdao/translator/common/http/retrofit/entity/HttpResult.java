package com.youdao.translator.common.http.retrofit.entity;

/**
 * The error part of a server answer: the message that the server gave with its error code.
 */
public class HttpResult {
    /**
     * Set once from the server's message; there is no setter.
     */
    private String errorMassage;

    public HttpResult(String errorMassage) {
        this.errorMassage = errorMassage;
    }

    public String getErrorMassage() {
        return errorMassage;
    }
}
