package com.ixnotec.dragon.toolkit.oem.api;

import java.io.FileNotFoundException;
import java.io.FileInputStream;

/**
 * An opened asset or raw resource.
 */
public interface NMTAssetFileDescriptor {

    FileInputStream createInputStream() throws FileNotFoundException;

    void close();
}
