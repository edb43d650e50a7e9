package com.ixnotec.dragon.toolkit.edr.internal.jni;

/*
 * MutableInteger receives a value set by native method calls, standing in for
 * an output parameter.
 */
public class MutableInteger {
    /**
     * Stays 0 unless a native call sets it.
     */
    private int _value = 0;

    public void setValue( int newValue ) {
        _value = newValue;
    }

    public int getValue() {
        return _value;
    }
}
