package com.youdao.ydbundlemanager.strategy.apk;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.youdao.downloadprovider.DownloadManager;
import com.youdao.downloadprovider.database.DownloadProviderHelper;
import com.youdao.downloadprovider.notification.DownloadNotification;
import com.youdao.ydbundlemanager.model.BundleAppInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class GetApkFromNetwork implements GetApkStrategy {

    /**
     * This is held weakly so the strategy does not keep the context alive. getApk does nothing
     * once it has been collected.
     */
    private WeakReference<Context> mContextReference;

    /**
     * -1 means unset, and the default network types are applied later.
     */
    private int mAllowedNetworkTypes = -1;

    private String mExternalDownloadDir;

    /**
     * -1 means unset, and the default notification visibility is applied later.
     */
    private int mNotificationType = -1;

    private String mFileName;

    private Class<? extends DownloadNotification> mDownloadNotification;

    public static final String TAG = "BundleManager_GetApkFromNetwork";
    /**
     * This separates TAG from the JSON payload in the download tag.
     */
    public static final String TAG_SEP = "::::";

    public GetApkFromNetwork(Context context) {
        mContextReference = new WeakReference<>(context);
    }

    public static void getApkFromNetwork(List<BundleAppInfo> infoList, Context context,
                                         String externalDownloadDir, String fileName,
                                         int allowedNetworkTypes, int notificationType,
                                         Class<? extends DownloadNotification> clazz) {
        // A null or empty list, or a null context, enqueues nothing.
        if (infoList == null || infoList.size() == 0 || context == null) {
            return;
        }

        for (BundleAppInfo info : infoList) {
            Uri srcUri = Uri.parse(info.getUri().trim());
            DownloadManager.Request request = new DownloadManager.Request(srcUri);

            //save the file in download directory
            if (externalDownloadDir == null) {
                File targetDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // if no download folder exists, create it
                if (!targetDirectory.exists()) {
                    // If the directory cannot be created, the file goes to the external storage
                    // root instead.
                    if (!targetDirectory.mkdirs()) {
                        targetDirectory = Environment.getExternalStorageDirectory();
                    }
                }
                request.setDestinationPath(targetDirectory.getPath());
            } else {
                File targetDirectory = Environment.getExternalStoragePublicDirectory(externalDownloadDir);
                // A custom file name is used only for a single download, since several downloads
                // cannot share one name. Any existing file of that name is deleted first so the
                // download lands on that exact name.
                if (!TextUtils.isEmpty(fileName) && infoList.size() == 1) {
                    File file = new File(targetDirectory, fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                    request.setDestinationInExternalPublicDir(externalDownloadDir, fileName);
                } else {
                    if (!targetDirectory.exists()) {
                        if (!targetDirectory.mkdirs()) {
                            targetDirectory = Environment.getExternalStorageDirectory();
                        }
                    }
                    request.setDestinationPath(targetDirectory.getPath());
                }
            }

            //Restrict the types of networks over which this download may proceed.
            allowedNetworkTypes = allowedNetworkTypes < 0 ? android.app.DownloadManager.Request.NETWORK_WIFI : allowedNetworkTypes;
            // Negative values mean "not set" (the fields start at -1) and fall back to Wi-Fi only
            // and a visible notification. The parameters are overwritten on the first pass, so
            // later items get the same values.
            notificationType = notificationType < 0 ? android.app.DownloadManager.Request.VISIBILITY_VISIBLE : notificationType;

            // The download tag is TAG, then TAG_SEP, then the BundleAppInfo as JSON, so the info
            // can be recovered by splitting on the separator.
            request.setDescription(info.getPromote())
                    .setTitle(info.getApk())
                    .setMimeType("application/vnd.android.package-archive")
                    .setDownloadTag(TAG + TAG_SEP + new Gson().toJson(info))
                    .setAllowedNetworkTypes(allowedNetworkTypes)
                    .setNotificationShowType(notificationType, clazz);

            Uri downloadUri = DownloadManager.getInstance(context).enqueue(request);

            // The md5 is written onto the download row only after enqueue, because that call
            // returns the row's Uri. It is skipped when empty.
            if (!TextUtils.isEmpty(info.getAppMd5())) {
                ContentValues values = new ContentValues();
                values.put("md5", info.getAppMd5());
                DownloadProviderHelper.getInstance(context).update(downloadUri, values, null, null);
            }
        }
    }

    @Override
    public void getApk(List<BundleAppInfo> infoList) {
        Context context = mContextReference.get();
        if (context != null) {
            getApkFromNetwork(infoList,
                    context, mExternalDownloadDir, mFileName, mAllowedNetworkTypes, mNotificationType, mDownloadNotification);
        }
    }

    /**
     * Set the types of network connections over which this download should be allowed to proceed.
     */
    public GetApkFromNetwork setAllowedNetworkTypes(int allowedNetworkTypes) {
        mAllowedNetworkTypes = allowedNetworkTypes;
        return this;
    }

    /**
     * Sets the relative path for a file in an external storage directory.
     *
     * @param directoryType The type of storage directory to use for the application data path
     *                      or {@code null} to use the directory {@link Environment#DIRECTORY_DOWNLOADS}.
     * @return This object.
     * @see Environment
     */
    public GetApkFromNetwork setExernalDownloadPath(String directoryType) {
        mExternalDownloadDir = directoryType;
        return this;
    }

    /**
     * Sets the name of the output file inside the external download directory.
     * If it is {@code null} or empty, the download directory is used as destination.
     *
     * @param fileName name of the output file.
     */
    public GetApkFromNetwork setFileName(String fileName) {
        mFileName = fileName;
        return this;
    }

    /**
     * Whether the performing download should show a notification.
     */
    public GetApkFromNetwork setNotificationType(int notificationType) {
        mNotificationType = notificationType;
        return this;
    }

    /**
     * Sets the notification class used for the download.
     */
    public GetApkFromNetwork setNotificationClass(Class<? extends DownloadNotification> clazz) {
        mDownloadNotification = clazz;
        return this;
    }
}
