package com.youdao.ysdk.network;

import com.squareup.okhttp.Response;

/**
 * Exception style class encapsulating network errors
 */
public class NetworkException extends Exception {
	/**
	 * May be null when built from a cause alone; each constructor sets it once and it never
	 * changes.
	 */
	private final Response response;

	/**
	 * Create NetworkException
	 * 
	 * @param response
	 *            the response
	 */
	public NetworkException(Response response) {
		// No message or cause is set, so getMessage returns null.
		this.response = response;
	}

	/**
	 * Create NetworkException
	 * 
	 * @param message
	 *            error message
	 * @param response
	 *            the response
	 */
	public NetworkException(String message, Response response) {
		super(message);
		this.response = response;
	}

	/**
	 * Create NetworkException
	 * 
	 * @param reason
	 *            throwable
	 * @param response
	 *            the response
	 */
	public NetworkException(Throwable reason, Response response) {
		// The message is taken from the cause by the Exception constructor.
		super(reason);
		this.response = response;
	}

	/**
	 * Create NetworkException
	 * 
	 * @param message
	 *            error message
	 * @param cause
	 *            throwable
	 * @param response
	 *            the response
	 */
	public NetworkException(String message, Throwable cause, Response response) {
		super(message, cause);
		this.response = response;
	}

	/**
	 * Returns the error response attached to the error.
	 * 
	 * @return Response
	 */
	public Response getResponse() {
		return response;
	}
}
