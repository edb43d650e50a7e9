package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;

/**
 * Hybrid TTS error.
 */
public final class HybridTtsError
{
    private final TransactionError _transactionError;
    /**
     * True when the transaction ended by cancellation rather than by a remote failure.
     */
    private final boolean _canceled;

    /**
     * Built only inside this package; the transaction error may be null, for example when canceled
     * is true.
     */
    HybridTtsError(TransactionError transactionError, boolean canceled)
    {
        _transactionError = transactionError;
        _canceled = canceled;
    }

    /**
     * Returns the remote transaction error.
     */
    public TransactionError getTransactionError()
    {
        return _transactionError;
    }

    /**
     * Indicates whether the TTS transaction was canceled.
     */
    public boolean isCanceled()
    {
        return _canceled;
    }
}
