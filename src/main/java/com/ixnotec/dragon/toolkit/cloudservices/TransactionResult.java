/*
 * One result of a transaction: its dictionary and whether it is the last. Transaction passes an
 * empty dictionary here when the server sent none.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * One result of a transaction.
 */
public class TransactionResult {

    private final Data.Dictionary _contents;
    private final boolean _isFinal;

    public TransactionResult(Data.Dictionary contents, boolean isFinal) {
        _contents = contents;
        _isFinal = isFinal;
    }

    public Data.Dictionary getContents() {
        return _contents;
    }

    public boolean isFinal() {
        return _isFinal;
    }
}
