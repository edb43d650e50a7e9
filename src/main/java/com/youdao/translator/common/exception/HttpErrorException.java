/*
 * Unchecked exception whose message is the error text carried in the server's HttpResult, so
 * callers can show it directly.
 */
package com.youdao.translator.common.exception;

import com.youdao.translator.common.http.retrofit.entity.HttpResult;

public class HttpErrorException extends RuntimeException {

    public HttpErrorException(HttpResult result) {
        super(getApiExceptionMessage(result));


    }

    /**
     * 直接使用服务器返回的错误信息
     *
     * @param result
     * @return
     */
    private static String getApiExceptionMessage(HttpResult result) {

        return result.getErrorMassage();
    }
}
