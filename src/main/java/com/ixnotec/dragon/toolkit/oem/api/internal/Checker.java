/*
 * Argument and state checks that throw with a message built from the argument's name, so callers
 * get one line per precondition. The methods differ in how they treat null and "": some reject
 * null, some only "", and one needs just one non-empty string among several.
 */
package com.ixnotec.dragon.toolkit.oem.api.internal;

/**
 * Argument and state checks of the toolkit: a failed argument check throws
 * IllegalArgumentException, a failed state check throws IllegalStateException.
 */
public final class Checker {

    private Checker() {
    }

    public static void checkArgForNull(String name, Object arg) {
        if (arg == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    /**
     * The message joins name and condition: name "timeout" with condition "positive" gives
     * "timeout must be positive".
     */
    public static void checkArgForCondition(String name, String condition, boolean ok) {
        if (!ok) {
            throw new IllegalArgumentException(name + " must be " + condition);
        }
    }

    public static void checkState(Object caller, boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * A null arg passes; only a zero-length string fails.
     */
    public static void checkStringArgForEmpty(String name, String arg) {
        if (arg != null && arg.length() == 0) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }

    public static void checkStringArgForNullOrEmpty(String name, String arg) {
        if (arg == null || arg.length() == 0) {
            throw new IllegalArgumentException(name + " must not be null or empty");
        }
    }

    /**
     * Returns at the first string with at least one character, so (null, "", "a") passes. No
     * arguments at all, or only nulls and "", reach the throw.
     */
    public static void checkStringArgsForAllNullOrEmpty(String name, String... args) {
        for (String arg : args) {
            if (arg != null && arg.length() > 0) {
                return;
            }
        }
        throw new IllegalArgumentException(name + " must not be all null or empty");
    }
}
