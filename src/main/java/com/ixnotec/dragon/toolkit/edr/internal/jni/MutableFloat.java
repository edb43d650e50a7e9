package com.ixnotec.dragon.toolkit.edr.internal.jni;

/*
 * MutableFloat receives a value set by native method calls, standing in for
 * an output parameter.
 */
public class MutableFloat {
    /**
     * Stays 0 unless a native call sets it.
     */
    private float _value = 0f;

    public void setValue( float newValue ) {
        _value = newValue;
    }

    public float getValue()
    {
        return _value;
    }
}
