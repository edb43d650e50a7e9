/*
 * Holds why a transaction ended: a type from the constants below, plus optional text, prompt and
 * code. The one-argument constructor leaves text and prompt null and the code 0. In this code,
 * CANCEL marks a cancelled transaction, and CONNECTION marks a failed send or a lost connection.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * Why a transaction failed.
 */
public class TransactionError {

    public static final int CANCEL = 0;
    public static final int CONNECTION = 1;
    public static final int RETRY = 2;
    public static final int QUERY = 3;
    public static final int UNKNOWN = 4;
    public static final int SECURITY = 5;

    private final int _type;
    private final String _errorText;
    private final String _prompt;
    private final int _errorCode;

    public TransactionError(int type, String errorText, String prompt, int errorCode) {
        _type = type;
        _errorText = errorText;
        _prompt = prompt;
        _errorCode = errorCode;
    }

    public TransactionError(int type) {
        this(type, null, null, 0);
    }

    /**
     * One of CANCEL, CONNECTION, RETRY, QUERY, UNKNOWN, SECURITY.
     */
    public int getType() {
        return _type;
    }

    public String getErrorText() {
        return _errorText;
    }

    public String getPrompt() {
        return _prompt;
    }

    public int getErrorCode() {
        return _errorCode;
    }
}
