/*
 * Finds a local file path for an image URL on a background thread, using an on-disk cache under
 * external storage whose file name is the URL's MD5. It first looks for a cached .png and then a
 * .gif. Failing both, it downloads through the Downloader and writes the bytes to a file whose
 * extension follows the response content type. onPostExecute then reports to the callback on the
 * main thread.
 */
package com.youdao.ysdk.network;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.youdao.ysdk.util.MD5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FetchImageTask extends AsyncTask<Void, Void, String> {
    public static final String YOUDAO_DIR_PREFIX = "/Youdao/Dict/";
    private Downloader downloader;
    private final String md5Url;
    private String url;
    private Object tag;
    private FetchImage.Callback callback;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that order.
     */
    private Exception exception;

    public FetchImageTask(Downloader downloader, String url, Object tag, FetchImage.Callback callback) {
        this.downloader = downloader;
        this.url = url;
        this.tag = tag;
        this.callback = callback;
        md5Url = MD5Utils.getMD5ForString(url);
    }

    @Override
    protected String doInBackground(Void... params) {
        // There is no return here, so the lookup and download still run; onPostExecute checks
        // exception first, so this error is reported even if a path comes back.
        if (!isStorageAvailable()) {
            exception = new IOException("Storage is not available");
        }
        // For example, a root of /storage/emulated/0 gives
        // /storage/emulated/0/Youdao/Dict/.imagesCache/<md5>, with the extension added below.
        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + YOUDAO_DIR_PREFIX + ".imagesCache/" + md5Url;
        String path = fileName + ".png";
        // PNG is checked before GIF, so the .png path wins if both files exist.
        if (new File(path).exists()) {
            return path;
        }

        String gifPath = fileName + ".gif";
        if (new File(gifPath).exists()) {
            return gifPath;
        }
        try {
            Downloader.Response response = downloader.load(Uri.parse(url), NetworkPolicy.NO_CACHE.index);
            if (response.getInputStream() == null) {
                throw new IOException("InputStream is null");
            }
            String tmpPath = path;
            // A content type containing "gif", such as image/gif, selects the .gif path; a missing
            // or other type keeps .png.
            if (response.getContentType() != null) {
                if (response.getContentType().contains("gif")) {
                    tmpPath = gifPath;
                }
            }
            saveFile(response.getInputStream(), new File(tmpPath));
            return tmpPath;
        } catch (Exception e) {
            e.printStackTrace();
            exception = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        if (null != exception) {
            callback.onError(exception, tag);
            return;
        }
        if (!TextUtils.isEmpty(s)) {
            callback.onSuccess(s, tag);
            return;
        }
        // Reached when no exception was recorded but the path is null or empty.
        callback.onError(new Exception("Result is empty..."), tag);
    }

    private boolean isStorageAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Copies the stream in 1 KB chunks; the finally block closes the output and deletes the file
     * if copying threw, so a half-written image is not later returned as a cached hit.
     */
    private boolean saveFile(InputStream inputStream, File targetFile) throws IOException {
        FileOutputStream fileOutputStream = null;
        boolean saved = false;
        try {
            if (!targetFile.getParentFile().exists()) {
                targetFile.getParentFile().mkdirs();
            } else {
                targetFile.createNewFile();
            }
            fileOutputStream = new FileOutputStream(targetFile);
            int len;
            byte[] buf = new byte[1024];
            while ((len = inputStream.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, len);
            }
            saved = true;
            return true;
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            if (!saved) {
                targetFile.delete();
            }
        }
    }
}
