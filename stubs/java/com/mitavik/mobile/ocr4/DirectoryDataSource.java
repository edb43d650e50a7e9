/*
 * Stand-in for the Mobile OCR Engine SDK's Java layer (com.mitavik.mobile), which is not served: written from
 * its callers in the app and in the SDK classes that ship with it; only the members they use.
 */
package com.mitavik.mobile.ocr4;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Data files read from a folder: the path given is put before each file name. */
public final class DirectoryDataSource extends DataSource {
    private final String _directory;

    public DirectoryDataSource(String directory) {
        if (directory == null)
            throw new NullPointerException("directory is null.");
        _directory = directory;
    }

    @Override
    public SizedInputStream getSizedInputStream(String fileName) throws IOException {
        File file = new File(_directory + fileName);
        return new SizedInputStream(new FileInputStream(file), file.length());
    }
}
