/*
 * Copies bundled APKs from the app's assets into an external storage folder and starts
 * installation for each one. The static getApkFromLocal does the work and is also called by
 * GetApkFromLocalAndNetwork. The instance form holds the context weakly and passes on the folder
 * set by setExernalDownloadPath.
 */
package com.youdao.ydbundlemanager.strategy.apk;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.google.gson.Gson;
import com.youdao.ydbundlemanager.BundleDownloadUtils;
import com.youdao.ydbundlemanager.model.BundleAppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

public class GetApkFromLocal implements GetApkStrategy {

    /**
     * Weak, so the strategy does not keep the context alive; getApk does nothing once the context
     * has been collected.
     */
    private WeakReference<Context> mContextReference;

    private String mExternalDownloadDir;

    public GetApkFromLocal(Context context) {
        mContextReference = new WeakReference<>(context);
    }

    public static void getApkFromLocal(List<BundleAppInfo> infoList, Context context, String externalDownloadDir) throws IOException {
        if (infoList == null || infoList.size() == 0 || context == null) {
            return;
        }

        AssetManager assetManager = context.getAssets();

        //save the file in download directory
        File targetDirectory = Environment.getExternalStoragePublicDirectory(externalDownloadDir == null
                ? Environment.DIRECTORY_DOWNLOADS : externalDownloadDir);

        // if no download folder exists, create it
        if (!targetDirectory.exists()) {
            if (!targetDirectory.mkdirs()) {
                // If the folder cannot be created, files go to the external storage root instead.
                targetDirectory = Environment.getExternalStorageDirectory();
            }
        }

        for (BundleAppInfo info : infoList) {
            InputStream in = null;
            OutputStream out = null;

            // The name is the entry's category plus ".apk", e.g. category "game" becomes
            // Download/game.apk, so entries sharing a category write to the same file.
            File tempInstallFile = new File(  targetDirectory.getAbsolutePath()
                                            + File.separator
                                            + info.getCategory()
                                            + ".apk");
            // Here getUri is an asset path, trimmed before AssetManager.open.
            try {
                in = assetManager.open(info.getUri().trim());
                out = new FileOutputStream(tempInstallFile);

                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Flushed before installBundledApps so the installer sees the whole file; isLocal
                // true skips the toast, and the entry is re-serialized to JSON for the ready
                // broadcast.
                out.flush();
                BundleDownloadUtils.installBundledApps(context, tempInstallFile, new Gson().toJson(info), true);
            } finally {
                // Streams are closed even when copying throws; the IOException then leaves the
                // loop, so later entries are not copied.
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    @Override
    public void getApk(List<BundleAppInfo> infoList) throws IOException {
        Context context = mContextReference.get();
        if (context != null) {
            getApkFromLocal(infoList, context, mExternalDownloadDir);
        }
    }

    /**
     * Sets the relative path for a file in an external storage directory.
     *
     * @param directoryType The type of storage directory to use for the application data path
     *                      or {@code null} to use the directory {@link Environment#DIRECTORY_DOWNLOADS}.
     * @return This object.
     * @see Environment
     */
    public GetApkFromLocal setExernalDownloadPath(String directoryType) {
        mExternalDownloadDir = directoryType;
        return this;
    }
}
