/*
 * Static file helpers that delete a tree, read a file as UTF-8 text, hash a file to MD5 hex or
 * read its raw bytes, plus a registry of storage volumes. updateContext stores the Context, and
 * updateDataPath fills the shared dataPath list from mounted volumes. getDataPaths and
 * getDataPathNames read that list, so updateDataPath must run before them, and getDataPathNames
 * also needs updateContext to have run. On API 9 and above, volume labels also show free and total
 * size in GB.
 */
package com.youdao.ocr.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    private static final String PHONE_DATA_PATH_NAME = "机身内存";

    private static final File defaultPath = Environment.getExternalStorageDirectory();

    private static Context mainContext;
    private static List<File> dataPath;

    /**
     * Recurses depth-first and removes children before their directory, because File.delete cannot
     * remove a non-empty directory; a path that does not exist is left alone.
     */
    public static void delete(File f) {
        if (f.exists()) {
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                File delFile[] = f.listFiles();
                // listFiles gives null on an I/O error, so a directory that cannot be listed is
                // just tried for deletion directly.
                if (delFile == null || delFile.length == 0) {
                    f.delete();
                    return;
                }
                int i = delFile.length;
                for (int j = 0; j < i; j++) {
                    delete(delFile[j]);
                }
                f.delete();
            }
        }
    }


    /**
     * 读取文件
     *
     * @param absoluteFilePath 文件的绝对路径
     * @return 文件内容，读取失败时为 null
     */
    public static String readFromAbsoluteFilePath(String absoluteFilePath) {
        File file = new File(absoluteFilePath);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
            String line;
            StringBuilder builder = new StringBuilder();
            // readLine strips line terminators and each line is re-ended with "\n", so CRLF input
            // comes back as LF and an empty file yields "".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            return builder.toString();
        } catch (Exception e) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        // Reached only after an exception, so a missing file or any read failure both give null.
        return null;
    }

    /**
     * 获取MD5
     *
     * @param path 文件路径
     * @return 十六进制的 MD5，失败时为 null
     */
    public static String getFileMD5(String path) {
        String result = null;
        // The do-while(false) lets each failure step break straight to return null.
        do {
            if (path == null) {
                break;
            }
            File f = new File(path);
            int length = -1;
            byte[] buffer = new byte[1024];
            MessageDigest md5;
            try {
                md5 = MessageDigest.getInstance("MD5");

            } catch (Exception e) {
                break;
            }
            FileInputStream fis;
            try {
                fis = new FileInputStream(f);

                // Feeds the digest in chunks of up to 1024 bytes, so a file of any size is hashed
                // in fixed memory.
                while ((length = fis.read(buffer, 0, 1024)) != -1) {
                    md5.update(buffer, 0, length);
                }

                fis.close();
            } catch (Exception e) {
                break;
            }

            // Signum 1 makes the 16 digest bytes read as a non-negative number before hex
            // formatting.
            BigInteger bigInt = new BigInteger(1, md5.digest());
            // Leading zeros are kept, so the hex string is always 32 chars.
            result = String.format("%032x", bigInt);
        } while (false);
        return result;
    }

    public static byte[] readByte(File f0) throws IOException {
        FileInputStream fIn = new FileInputStream(f0);
        try {
            // The buffer is sized from available() at open time, and one read call fills it.
            byte[] bt = new byte[fIn.available()];

            fIn.read(bt);

            return bt;
        } finally {
            fIn.close();
        }
    }

    /**
     * Keeps each /mnt/ entry that is readable, writable and at least 2,000,000,000 bytes in total
     * size, and the result always contains defaultPath.
     */
    @TargetApi(9)
    private static List<File> getExternalStorageDirectoriesBeyondApi8() {
        ArrayList<File> ret = new ArrayList<File>();
        String mountPoints = "/mnt/";
        final long Size2GB = 2 * 1000 * 1000 * 1000L;
        File[] files = new File(mountPoints).listFiles();
        boolean isDefaultPathAdded = false;
        long dSpace = defaultPath.getTotalSpace();
        long dUsable = defaultPath.getUsableSpace();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {

                File file = files[i];
                long space = file.getTotalSpace();

                if (space < Size2GB || !file.canRead() || !file.canWrite()) {
                    continue;
                }
                long usable = file.getUsableSpace();

                // same size as the default storage: treat it as the default path
                if (dSpace == space && dUsable == usable) {
                    // If two mounts both match the default's sizes, defaultPath is listed twice.
                    ret.add(defaultPath);
                    isDefaultPathAdded = true;
                } else {
                    ret.add(file);
                }
            }
        }
        // isDefaultPathAdded is false whenever ret is empty, so in every case the default is
        // appended at the end unless a size match already placed it.
        if (ret.size() == 0 || !isDefaultPathAdded) {
            ret.add(defaultPath);
        }
        return ret;
    }

    /**
     * Before API 9, only the primary external storage directory is returned.
     */
    private static List<File> getExternalStorageDirectories() {
        List<File> ret;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            ArrayList<File> dirs = new ArrayList<File>();
            ret = dirs;
            dirs.add(Environment.getExternalStorageDirectory());
        } else {
            ret = getExternalStorageDirectoriesBeyondApi8();
        }
        return ret;
    }

    public static void updateContext(Context context) {
        mainContext = context;
    }

    public static File getUserExternalStorageDirectory() {
        return defaultPath;
    }

    /**
     * Truncates rather than rounds to two decimals using 1024^3-byte GB. For example, 1.2367 GB
     * free becomes 123.67, then 123, then 1.23, giving "name (剩余1.23G/…G)".
     */
    @TargetApi(9)
    private static String formPathNameBeyondApi8(File path, String name) {

        double totalSize = path.getTotalSpace();
        double availableSize = path.getUsableSpace();
        final int unitGB = 1024 * 1024 * 1024;
        availableSize = (availableSize / unitGB) * 100;
        totalSize = ((totalSize / unitGB) * 100);
        int availableSizeCutted = (int) availableSize;
        double availableSizeCutted2 = availableSizeCutted / 100.0;
        int totalSizeCutted = (int) totalSize;
        double totalSizeCutted2 = totalSizeCutted / 100.0;
        return name + " (剩余" + availableSizeCutted2 + "G/" + totalSizeCutted2 + "G)";
    }

    private static String formPathName(File path, String name) {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? formPathNameBeyondApi8(path, name)
                : name;
    }

    /**
     * Rebuilds the list on each call, so it picks up volumes mounted since the last call.
     */
    public static void updateDataPath() {
        dataPath = getExternalStorageDirectories();
        if (dataPath.size() == 0) {
            dataPath.add(mainContext.getDir("", Context.MODE_PRIVATE));
        }
    }

    /**
     * Labels run in the same order as getDataPaths, so index i names the same volume in both. The
     * app's private "" directory gets the fixed phone-memory label, and any other volume uses its
     * folder name.
     */
    public static String[] getDataPathNames() {
        String[] ret = new String[dataPath.size()];
        for (int i = 0; i < dataPath.size(); i++) {
            if (dataPath.get(i).getAbsoluteFile()
                    .equals(mainContext.getDir("", Context.MODE_PRIVATE).getAbsoluteFile())) {

                ret[i] = formPathName(dataPath.get(i), PHONE_DATA_PATH_NAME);
            } else {
                ret[i] = formPathName(dataPath.get(i), dataPath.get(i).getName());
            }
        }
        return ret;
    }

    public static String[] getDataPaths() {
        String[] ret = new String[dataPath.size()];
        for (int i = 0; i < dataPath.size(); i++) {
            ret[i] = dataPath.get(i).getAbsolutePath();
        }
        return ret;
    }

    public static File getDefaultPath() {
        return defaultPath;
    }

    /**
     * Before updateContext runs, this returns external storage. After that it returns the parent
     * of the app's files directory.
     */
    public static File getDataPath() {
        return mainContext == null ? defaultPath : mainContext.getFilesDir().getParentFile();
    }

}
