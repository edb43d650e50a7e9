/*
 * Builds cache folders and random file names, and writes byte arrays to files. It reports failure
 * as false rather than by throwing.
 */
package com.youdao.ydvoicetranslator.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class FileUtils {

    /**
     * A folder of the external cache when there is one, else of the internal cache; created here.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        File dir = new File(cacheDir, uniqueName);
        dir.mkdirs();
        return dir;
    }

    public static boolean saveFile(byte[] data, File dir, String fileName) {
        // Gives false for null data, a null folder, or a folder that can't be created. An existing
        // file of the same name is truncated and overwritten.
        if (data == null || dir == null || (!dir.exists() && !dir.mkdirs())) {
            return false;
        }
        // try-with-resources closes the stream on success and on failure.
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getUniqueMP3FileName() {
        // Gives only a file name, with no folder, for example "<uuid>.mp3".
        return UUID.randomUUID().toString() + ".mp3";
    }
}
