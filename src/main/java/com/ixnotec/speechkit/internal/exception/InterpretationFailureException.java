package com.ixnotec.speechkit.internal.exception;

/**
 * The service could not interpret a request; the message is its reason.
 */
public class InterpretationFailureException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The service's reason is passed to Exception unchanged as the message.
     */
    public InterpretationFailureException(String message) {
        super(message);
    }
}
