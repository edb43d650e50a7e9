/*
 * File helpers that check external storage, turn file and content addresses into paths, fetch and
 * write bitmaps, and download the launch ad picture into the temporary folder, recording it in
 * preferences. They also unpack the OCR engine's data files from assets into the app's files
 * folder, where getOcrLibsPath finds them. copyOcrLibs has to succeed before getOcrLibsPath
 * returns a non-empty path.
 */
package com.youdao.translator.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.youdao.TranslatorApplication;
import com.youdao.translator.common.constant.Constant;
import com.youdao.translator.common.http.retrofit.HttpManager;
import com.youdao.translator.listeners.SubscriberOnNextListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class YDFileUtils {

    /**
     * Names both the asset folder and the folder under getFilesDir() that receives the copy.
     */
    private static final String OCR_LIBS_ASSET_DIR = "ocrlibs";

    public static boolean isSDCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isSDCardExist() {
        return isSDCardAvailable();
    }

    /** The local file behind a file:// or content:// address, or null. */
    public static File getFile(Context context, String defaultPath, Uri uri) {
        // When uri is null, defaultPath is taken as it is. A null path from either source gives
        // null rather than a File.
        String path = uri == null ? defaultPath : getFilePath(uri, context);
        return path == null ? null : new File(path);
    }

    public static String getFilePath(Uri uri, Context context) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // The cursor is closed even when moveToFirst or getString throws.
            cursor.close();
        }
    }

    /** Fetches and decodes an image; null when it can't be had. */
    public static Bitmap getBitmapByUrl(String url) {
        try {
            // The connection uses its default timeouts, and the call blocks the calling thread
            // until data arrives. decodeStream gives null for data it can't decode.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed whether decoding succeeds or throws.
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Writes the bitmap as PNG under the app's temporary folder. */
    public static File savePngAtTemp(Bitmap bitmap, String name) {
        // The mkdirs result is not checked. If the folder can't be made, opening the stream throws
        // and the method returns null.
        File dir = new File(PathUtils.toSdcardPath(Constant.TMP_PATH));
        dir.mkdirs();
        File file = new File(dir, name);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Quality 100 is passed, but PNG is lossless, so the quality value does not change
                // the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap getPngBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Downloads a launch ad picture and records its address and the file, which the launch screen
     * reads on its next start.
     */
    public static void downloadAdPic(final String url) {
        // A null or empty url does nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String dir = PathUtils.toSdcardPath(Constant.TMP_PATH);
        // The file name comes from the url's hash in hex, so the same url always maps to the same
        // name; for example, a hash of 255 gives splash_ad_ff and a hash of -1 gives
        // splash_ad_ffffffff. The two preferences are written only when onNext delivers the
        // downloaded file.
        HttpManager.getInstance().downloadFileWithDynamicUrlAsync(new SubscriberOnNextListener<File>() {
            @Override
            public void onNext(File file) {
                PreferenceUtils.putString("splash_ad_stored_image_url", url);
                PreferenceUtils.putString("last_cached_splash_ad_path", file.getAbsolutePath());
            }
        }, url, dir, "splash_ad_" + Integer.toHexString(url.hashCode()));
    }

    /** The folder that holds the OCR engine's data files, or "" before they are copied there. */
    public static String getOcrLibsPath() {
        // dir.list() gives null for a missing folder, so a missing or empty folder both yield the
        // empty string.
        File dir = ocrLibsDir();
        String[] files = dir.list();
        return files != null && files.length > 0 ? dir.getAbsolutePath() : "";
    }

    /** Copies the OCR engine's data files out of the assets; false when none could be copied. */
    public static boolean copyOcrLibs() {
        Context context = TranslatorApplication.getInstance();
        File dir = ocrLibsDir();
        dir.mkdirs();
        try {
            // Lists only the entries directly under ocrlibs. If there are none, there is nothing
            // to copy and false is returned.
            String[] names = context.getAssets().list(OCR_LIBS_ASSET_DIR);
            if (names == null || names.length == 0) {
                return false;
            }
            // An IOException part way through leaves the files copied so far in place and makes
            // the method return false.
            copyAssets(context, OCR_LIBS_ASSET_DIR, names, dir);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Copies the named assets under assetDir into dir; a folder (an asset that lists files) is copied whole. */
    private static void copyAssets(Context context, String assetDir, String[] names, File dir) throws IOException {
        for (String name : names) {
            String path = assetDir + "/" + name;
            // An asset that lists children is treated as a folder and copied recursively into a
            // subfolder of the same name. A plain file lists no children.
            String[] children = context.getAssets().list(path);
            if (children != null && children.length > 0) {
                File sub = new File(dir, name);
                sub.mkdirs();
                copyAssets(context, path, children, sub);
                continue;
            }
            File file = new File(dir, name);
            file.getParentFile().mkdirs();
            InputStream in = context.getAssets().open(path);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks. read returns -1 at the end of the asset, which stops the
                // loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed even when a read or write fails.
                in.close();
                out.close();
            }
        }
    }

    /**
     * Rebuilt on each call from the application's internal files folder, so it does not depend on
     * external storage being mounted.
     */
    private static File ocrLibsDir() {
        return new File(TranslatorApplication.getInstance().getFilesDir(), OCR_LIBS_ASSET_DIR);
    }
}
