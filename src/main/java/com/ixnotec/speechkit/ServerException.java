package com.ixnotec.speechkit;

/**
 * A ServerException indicates an error resulting from a operation that requires communication with a server.
 */
public class ServerException extends TransactionException {
	
	/**
	 * Fixed version for serialization of this exception.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Create a new instance
	 * @param message The description of the error.
	 */
	public ServerException(String message) {
		// The message is passed to the caller's onError through TransactionException.
		super(message);
	}
}
