package com.youdao.ysdk.network;

import com.squareup.okhttp.Response;

/**
 * Thrown by NetworkErrorDispatcher for any unsuccessful response other than 401 or 403.
 */
public class ServerErrorException extends NetworkException {
	
    /** 
     * Create ServerErrorException
     * @param msg  error message
     * @param response the response
     */
    public ServerErrorException(String msg, Response response) {
        super(msg, response);
    }

    /** 
     * Create ServerErrorException
     * @param e  throwable
     * @param response  the response
     */
    public ServerErrorException(Throwable e, Response response) {
        super(e, response);
    }

    /** 
     * Create ServerErrorException
     * @param msg  error message
     * @param e throwable
     * @param response  the response
     */
    public ServerErrorException(String msg, Throwable e,
            Response response) {
        super(msg, e, response);
    }

    /** 
     * Create ServerErrorException
     * @param response the response
     */
    public ServerErrorException(Response response) {
        // Carries only the response, so the status code must be read from getResponse.
        super(response);
    }

}
