package com.ixnotec.speechkit;

/**
 * Argument checks of the API; a failed check throws IllegalArgumentException.
 */
class Checker {

    private static Checker _instance;

    public static Checker instance() {
        if (_instance == null) {
            _instance = new Checker();
        }
        return _instance;
    }

    /**
     * Forwards to the toolkit checker, so this API reports null arguments the same way.
     */
    public void checkArgForNull(String name, Object arg) {
        com.ixnotec.dragon.toolkit.oem.api.internal.Checker.checkArgForNull(name, arg);
    }
}
