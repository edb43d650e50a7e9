package com.youdao.ysdk.network;

import com.squareup.okhttp.Response;

/**
 * Indicates that there was an authentication failure when performing a Request.
 */
public class AuthFailureException extends NetworkException {

    /** 
     * Create AuthFailureException
     * @param msg error message
     * @param response the response
     */
    public AuthFailureException(String msg, Response response) {
        // The response is kept so callers can read its code and headers.
        super(msg, response);
    }

    /** 
     * Create AuthFailureException
     * @param e  throwable
     * @param response the response
     */
    public AuthFailureException(Throwable e, Response response) {
        super(e, response);
    }

    /** 
     * Create AuthFailureException
     * @param msg  error message
     * @param e throwable
     * @param response  the response
     */
    public AuthFailureException(String msg, Throwable e,
            Response response) {
        super(msg, e, response);
    }

    /** 
     * Create AuthFailureException
     * @param response the response
     */
    public AuthFailureException(Response response) {
        // No message or cause; only the response identifies the failure.
        super(response);
    }
}
