/*
 * Wraps a transaction's error for the recognizer's listener. Its only constructor sets the type to
 * TRANSACTION_ERROR, so getTransactionError carries the details.
 */
package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;

/**
 * Why a cloud recognition failed. Type 0 is an error of its transaction.
 */
public class CloudRecognitionError {

    public static final int TRANSACTION_ERROR = 0;

    private final int _type;
    private final TransactionError _transactionError;

    CloudRecognitionError(TransactionError transactionError) {
        _type = TRANSACTION_ERROR;
        _transactionError = transactionError;
    }

    public int getType() {
        return _type;
    }

    public TransactionError getTransactionError() {
        return _transactionError;
    }
}
