package com.ixnotec.dragon.toolkit.file;

import android.content.res.AssetFileDescriptor;

import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

/**
 * This class represents flattened {@link AssetFileDescriptor} or {@link File} instance for JNI.
 */
public final class FileJni {
    /**
     * Exactly one source is set, depending on the constructor: either _file or _fd. The accessors
     * tell the two cases apart by which one is null.
     */
    private final File _file;
    private AssetFileDescriptor _fd = null;

    /**
     * FileJni constructor from {@link File} instance.
     * 
     * @param file {@link File} instance.
     */
    public FileJni(File file) {
        _file = file;
    }

    /**
     * FileJni constructor from {@link AssetFileDescriptor} instance.
     * 
     * @param fd {@link AssetFileDescriptor} instance.
     */
    public FileJni(AssetFileDescriptor fd) {
        _fd = fd;
        _file = null;
    }

    /**
     * Accessor for {@link FileDescriptor} object.
     * 
     * @return {@link FileDescriptor} object.
     */
    public FileDescriptor getFD() {
        // Null for a File-backed instance, because only the asset descriptor carries a
        // FileDescriptor.
        FileDescriptor retval = null;

        if (_fd != null) {
            retval = _fd.getFileDescriptor();
        }

        return retval;
    }

    /**
     * Accessor to {@link File}'s absolute path. The returned path is null if the {@link FileJni} instance was created from an
     * {@link AssetFileDescriptor}, so we don't have a {@link File} instance associated.
     * 
     * @return A String representation of the absolute path associated with this instance
     */
    public String getFileName() {
        String retval = null;

        if (_file != null) {
            retval = _file.getAbsolutePath();
        }

        return retval;
    }

    /**
     * Accessor for the file start offset.
     * 
     * @return The start offset of the file.
     */
    public int getStartOffset() {
        // A plain File is read from its beginning, so offset 0 is reported when no descriptor is
        // held.
        int retval = 0;

        if (_fd != null) {
            retval = (int) _fd.getStartOffset();
        }

        return retval;
    }

    /**
     * Accessor for the length of the declared data chunk.
     * 
     * @return The length of the data chunk.
     */
    public int getLength() {
        // -1 is returned for a File-backed instance, since no declared length comes from a
        // descriptor.
        int retval = -1;

        if (_fd != null) {
            retval = (int) _fd.getDeclaredLength();
        }

        return retval;
    }

    /**
     * Closes an asset file if an {@link AssetFileDescriptor} is used.
     */
    public void close() {
        // Only the asset descriptor owns an open handle; a File-backed instance has nothing to
        // close.
        if (_fd != null) {
            try {
                _fd.close();
            } catch (IOException e) {
                Logger.error(this, "Error closing file", e);
            }
            // Cleared even if close failed, so later calls to close do nothing and the descriptor
            // accessors behave as if none was given.
            _fd = null;
        }
    }
}
