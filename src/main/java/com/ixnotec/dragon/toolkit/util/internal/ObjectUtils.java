/*
 * Copies length shorts starting at start into a new array; out-of-range bounds throw from
 * System.arraycopy.
 */
package com.ixnotec.dragon.toolkit.util.internal;

/**
 * Small array helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static short[] createSubArray(short[] source, int start, int length) {
        short[] sub = new short[length];
        System.arraycopy(source, start, sub, 0, length);
        return sub;
    }
}
