package com.ixnotec.speechkit;

/**
 * Passed to {@link Transaction.Listener#onError} when a recognition transaction fails.
 */
public class RecognitionException extends TransactionException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the text chosen in RecogTransaction, possibly from server error text.
	 */
	public RecognitionException(String message) {
        super(message);
    }
}
