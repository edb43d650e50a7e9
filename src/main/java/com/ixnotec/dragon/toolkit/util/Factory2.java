/*
 * Adapts Android's Context, AssetManager and AssetFileDescriptor to the toolkit's NMTContext and
 * NMTAssetFileDescriptor. createNMTContextAndroid wraps the given Context in AndroidContext. Asset
 * and resource descriptors opened through that context come back wrapped in AssetFd. Failures are
 * turned into a null or an empty value rather than an IOException, except when creating the input
 * stream.
 */
package com.ixnotec.dragon.toolkit.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;

import com.ixnotec.dragon.toolkit.oem.api.NMTAssetFileDescriptor;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.FileInputStream;

/**
 * Creates the Android implementations of the toolkit's platform types.
 */
public final class Factory2 {

    private Factory2() {
    }

    public static NMTContextAndroid createNMTContextAndroid(Context context) {
        // The Context is held without a copy, so the returned object lives as long as the caller
        // keeps it.
        return new NMTContextAndroid(new AndroidContext(context));
    }

    /**
     * NMTContext over an android.content.Context.
     */
    private static final class AndroidContext implements NMTContext {
        private final Context _context;

        AndroidContext(Context context) {
            _context = context;
        }

        @Override
        public NMTAssetFileDescriptor openRawResourceFd(int id) {
            AssetFileDescriptor fd = _context.getResources().openRawResourceFd(id);
            // A null descriptor from Resources is passed on as null rather than wrapped.
            return fd == null ? null : new AssetFd(fd);
        }

        @Override
        public NMTAssetFileDescriptor openFd(String fileName) {
            try {
                // Any IOException, such as a missing asset, becomes null, so callers must check
                // for null.
                return new AssetFd(_context.getAssets().openFd(fileName));
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public File getFilesDir() {
            return _context.getFilesDir();
        }

        @Override
        public File getExternalStorageDirectory() {
            // Ignores the wrapped context and reads Environment's shared external storage
            // directory.
            return Environment.getExternalStorageDirectory();
        }

        @Override
        public String[] listAssets(String path) {
            try {
                return _context.getAssets().list(path);
            } catch (IOException e) {
                // On failure an empty array is returned, which looks the same as an empty asset
                // folder.
                return new String[0];
            }
        }

        @Override
        public NMTContext getAppContext() {
            Context app = _context.getApplicationContext();
            // Compares by identity: when the context already is the application context, or none
            // is given, the same wrapper is returned and no second one is made.
            return app == null || app == _context ? this : new AndroidContext(app);
        }

        @Override
        public Object getNativeContext() {
            return _context;
        }
    }

    private static final class AssetFd implements NMTAssetFileDescriptor {
        private final AssetFileDescriptor _fd;

        AssetFd(AssetFileDescriptor fd) {
            _fd = fd;
        }

        /**
         * FileNotFoundException is caught first and rethrown as is. Other IOExceptions are
         * narrowed to FileNotFoundException with the same message so they fit the interface's
         * throws clause.
         */
        @Override
        public FileInputStream createInputStream() throws FileNotFoundException {
            try {
                return _fd.createInputStream();
            } catch (FileNotFoundException e) {
                throw e;
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public void close() {
            try {
                // An IOException on close is swallowed, so close never throws.
                _fd.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }
}
