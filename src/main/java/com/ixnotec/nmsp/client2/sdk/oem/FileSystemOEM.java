/*
 * Gives file access to paths resolved under Android's data directory, one file at a time per
 * instance. open only resolves the path and records the mode; read and write each create their
 * stream lazily on first use and keep it, so later calls continue from where the last one stopped.
 * A failure in a stream closes that stream and clears _file, after which read, write, size, skip,
 * rename and remove return -1, 0 or false until open is called again. close and remove both
 * release any open streams, and remove also deletes the file.
 */
package com.ixnotec.nmsp.client2.sdk.oem;

import android.os.Environment;

import com.ixnotec.nmsp.client2.sdk.common.oem.api.FileSystem;
import com.ixnotec.nmsp.client2.sdk.common.oem.api.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSystemOEM implements FileSystem {
    private static final LogFactory.Log log = LogFactory.getLog(NetworkSystemOEM.class);
    private File                _file       = null;
    private FileMode            _fileMode;
    private FileInputStream     _is         = null;
    private FileOutputStream    _os         = null;

    @Override
    public boolean open(String path, FileMode mode) {
        _fileMode = mode;
        File rootFolder = Environment.getDataDirectory();
        
        _file = new File(rootFolder, path);
        
        boolean result = true;

        // Reading requires the file to exist already
        if (mode == FileMode.READ) {
            result = _file.exists() ? true : false;
        }
        
        // Clearing _file on a failed READ open makes every later call act as if nothing is open.
        if (!result)
            _file = null;
        return result;
    }

    @Override
    public void close() {
        if (_is != null) {
            try {
                _is.close();
            } catch (IOException e) {
            }
        }

        if (_os != null) {
            try {
                _os.close();
            } catch (IOException e) {
            }
        }

        _is = null;
        _os = null;
        _file = null;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        // -1 is also InputStream's end-of-stream value, so callers cannot tell end of file apart
        // from a missing file or a read error.
        int readCount = -1;
        if (_file != null) {
            if (_is == null) {
                try {
                    _is = new FileInputStream(_file);
                } catch (FileNotFoundException e) {
                    _file = null;
                    return readCount;
                }
            }

            try {
                readCount = _is.read(buffer, offset, length);
            } catch (Exception e) {
                try {
                    _is.close();
                } catch (IOException e1) {
                }
                _is = null;
                _file = null;
            }
        }

        return readCount;
    }

    @Override
    public int write(byte[] buffer, int offset, int length) {
        if (_file == null) {
            return -1;
        }

        if (_os == null) {
            try {
                // Only APPEND keeps the existing bytes; any other mode truncates the file when the
                // first write opens the stream.
                _os = new FileOutputStream(_file, (_fileMode == FileMode.APPEND));
            } catch (FileNotFoundException e) {
                _file = null;
                return -1;
            }
        }

        try {
            _os.write(buffer, offset, length);
        } catch (IOException e) {
            try {
                _os.close();
            } catch (IOException fe) {
            }
            _os = null;
            _file = null;
            return -1;
        }
        
        // FileOutputStream.write either writes all bytes or throws, so the requested length is
        // reported as written.
        return length;
    }

    @Override
    public long skip(long n) {
        // The input stream only exists after a read, so skip before the first read returns 0
        // without moving.
        if (_file == null || _is == null) {
            return 0L;
        }

        try {
            return _is.skip(n);
        } catch (IOException e) {
            return 0L;
        }
    }

    @Override
    public long size() {
        // File.length gives 0 for a file that does not exist, such as one opened for WRITE but not
        // yet written.
        return _file == null ? -1L : _file.length();
    }

    @Override
    public boolean exist() {
        return _file != null && _file.exists();
    }

    @Override
    public boolean rename(String path) {
        if (_file == null) {
            return false;
        }

        // The new path is resolved against the data directory the way open resolves it, and
        // _file follows the new name once the rename succeeds.
        File target = new File(Environment.getDataDirectory(), path);
        boolean result = _file.renameTo(target);
        if (result)
            _file = target;
        return result;
    }

    @Override
    public boolean remove() {
        boolean result = false;
        if (_file != null) {
            if (_is != null) {
                try {
                    _is.close();
                } catch (IOException e) {
                }
            }

            if (_os != null) {
                try {
                    _os.close();
                } catch (IOException e) {
                }
            }

            _is = null;
            _os = null;
            // _file is cleared before the delete, so the handle stays closed even when delete
            // returns false.
            File theFile = _file;
            _file = null;
            result = theFile.delete();
        }

        return result;
    }
}
