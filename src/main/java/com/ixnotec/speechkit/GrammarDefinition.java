package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * A grammar sent with a recognition request.
 */
public interface GrammarDefinition {

    /**
     * The grammar's content as a toolkit dictionary, sent with the recognition request.
     */
    Data.Dictionary getDictionary();
}
