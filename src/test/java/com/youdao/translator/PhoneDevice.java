package com.youdao.translator;

import android.os.Environment;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;

import stubs.server.StubServer;

/**
 * Test set-up: before the Application starts, the device is as a phone has it: its storage mounted (Robolectric
 * reports it unmounted) and the servers that the app calls reachable (the stand-in server).
 */
public class PhoneDevice implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        // Set before the Application starts, so start-up code reading the storage state sees it
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            StubServer.start();
        } catch (IOException e) {
            // A server that cannot start fails the whole set-up rather than leaving tests to fail
            // on their network calls.
            throw new IllegalStateException(e);
        }
    }
}
