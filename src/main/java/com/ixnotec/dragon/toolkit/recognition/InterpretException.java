/*
 * Checked exception, carrying only a message, thrown when a result cannot be interpreted.
 */
package com.ixnotec.dragon.toolkit.recognition;

public class InterpretException extends Exception {
    private static final long serialVersionUID = -1017469788112542365L;

    public InterpretException(String message) {
        super(message);
    }
}
