package com.ixnotec.speechkit;

/**
 * Audio device routing of the SDK. Recording uses the built-in microphone only, so there is no
 * Bluetooth audio to hand back.
 */
class DeviceManager {

    private static DeviceManager _instance;

    public static DeviceManager getInstance() {
        if (_instance == null) {
            _instance = new DeviceManager();
        }
        return _instance;
    }

    /**
     * Does nothing, since recording uses only the built-in microphone and holds no Bluetooth
     * audio.
     */
    public void releaseBluetoothSupport() {
    }
}
