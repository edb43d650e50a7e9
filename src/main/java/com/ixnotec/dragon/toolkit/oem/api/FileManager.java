package com.ixnotec.dragon.toolkit.oem.api;

import java.io.FileNotFoundException;
import java.io.FileInputStream;

/**
 * Opens files by names relative to the folder the manager is rooted in.
 */
public interface FileManager {

    FileInputStream openFileForReading(String fileName) throws FileNotFoundException;
}
