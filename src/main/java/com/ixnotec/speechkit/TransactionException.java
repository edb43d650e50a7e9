package com.ixnotec.speechkit;

/**
 * TransactionExceptions are errors associated with Transactions.
 *
 */
public abstract class TransactionException extends Exception {

	/**
	 * Fixed version for serialization of this exception.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Subclasses supply the message that is shown to the listener.
	 */
	public TransactionException(String message) {
		super(message);
	}
}
