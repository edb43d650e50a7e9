package com.youdao.translator.camera;

/**
 * Listener that listening Camera' Flash Mode changing events(i.e. on and off!)
 */
public interface OnFlashModeChangedListener {
    /**
     * Called if Flash Mode is changed
     *
     * @param lastMode last Flash Mode
     * @param newMode  current Flash Mode
     */
    void onFlashModeChanged(String lastMode, String newMode);
}
