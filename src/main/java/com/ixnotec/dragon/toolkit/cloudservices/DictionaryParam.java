/*
 * A parameter that sends one fixed dictionary under its name, in a single sendDictParam call.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * A dictionary parameter.
 */
public class DictionaryParam extends Param {

    private final Data.Dictionary _dict;

    public DictionaryParam(String name, Data.Dictionary dict) {
        super(name);
        _dict = dict;
    }

    @Override
    void send(CommandContext context) throws Exception {
        context.sendDictParam(_name, _dict);
    }
}
