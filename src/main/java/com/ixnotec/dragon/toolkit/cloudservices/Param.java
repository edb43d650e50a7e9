package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * A parameter of a transaction's command; it sends itself through the command context.
 */
public abstract class Param {

    /**
     * The name under which the command context sends the value.
     */
    protected final String _name;

    protected Param(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    /**
     * Sends the parameter. A parameter that streams keeps sending after this returns.
     */
    abstract void send(CommandContext context) throws Exception;

    /**
     * Stops a parameter that streams.
     */
    void cancel() {
    }
}
