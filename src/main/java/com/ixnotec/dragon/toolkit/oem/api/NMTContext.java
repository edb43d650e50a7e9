package com.ixnotec.dragon.toolkit.oem.api;

import java.io.File;

/**
 * The platform context the toolkit runs in: resources, assets and folders.
 */
public interface NMTContext {

    /**
     * The Android implementation returns null when the descriptor cannot be opened.
     */
    NMTAssetFileDescriptor openRawResourceFd(int id);

    NMTAssetFileDescriptor openFd(String fileName);

    File getFilesDir();

    File getExternalStorageDirectory();

    /**
     * The Android implementation gives an empty array, not an exception, when listing fails.
     */
    String[] listAssets(String path);

    NMTContext getAppContext();

    /**
     * The platform's own context object (an android.content.Context on Android).
     */
    Object getNativeContext();
}
