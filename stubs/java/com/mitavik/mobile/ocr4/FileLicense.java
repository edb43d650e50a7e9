/*
 * Stand-in for the Mobile OCR Engine SDK's Java layer (com.mitavik.mobile), which is not served: written from
 * its callers in the app and in the SDK classes that ship with it; only the members they use.
 */
package com.mitavik.mobile.ocr4;

import java.io.IOException;

/** A licence read from a data file; whether it is accepted is decided by the engine. */
public final class FileLicense extends License {
    private final DataSource _dataSource;
    private final String _fileName;

    public FileLicense(DataSource dataSource, String fileName, String applicationId) {
        if (dataSource == null || fileName == null)
            throw new NullPointerException("dataSource or fileName is null.");
        _dataSource = dataSource;
        _fileName = fileName;
        setApplicationId(applicationId);
    }

    /** A fresh array each call (the engine frees it after use); null when the file can't be read. */
    @Override
    protected DataArray getLicenseData() {
        SizedInputStream in = null;
        try {
            in = _dataSource.getSizedInputStream(_fileName);
            return new DataArray(in);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing
                }
            }
        }
    }
}
