package com.youdao.ydbundlemanager.strategy.apk;

import android.content.Context;

import com.youdao.downloadprovider.notification.DownloadNotification;
import com.youdao.ydbundlemanager.model.BundleAppInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits the list by each entry's From value, copying Local entries from assets and downloading
 * Network entries.
 */
public class GetApkFromLocalAndNetwork implements GetApkStrategy {

    private WeakReference<Context> mContextReference;

    /**
     * -1 leaves the choice to getApkFromNetwork, which turns it into 2.
     */
    private int mAllowedNetworkTypes = -1;

    private String mExternalDownloadDir;

    private int mNotificationType = -1;

    private Class<? extends DownloadNotification> mDownloadNotification;

    public GetApkFromLocalAndNetwork(Context context) {
        mContextReference = new WeakReference<>(context);
    }

    @Override
    public void getApk(List<BundleAppInfo> infoList) throws IOException {
        Context context = mContextReference.get();
        if (context != null) {
            List<BundleAppInfo> localAppInfo = new ArrayList<>();
            List<BundleAppInfo> netAppInfo = new ArrayList<>();
            List<String> packageName= new ArrayList<>();
            // Deduplicates by package name, so the first entry wins. An entry with any other From
            // value is dropped but still claims its package.
            for (BundleAppInfo info : infoList) {
                // filter the same
                if (!packageName.contains(info.getPackageX())) {
                    packageName.add(info.getPackageX());

                    if (info.getFrom() == BundleAppInfo.From.Network) {
                        netAppInfo.add(info);
                    } else if (info.getFrom() == BundleAppInfo.From.Local) {
                        localAppInfo.add(info);
                    }
                }
            }
            // Local entries are handled first, so an IOException here means no network download is
            // enqueued.
            GetApkFromLocal.getApkFromLocal(localAppInfo, context, mExternalDownloadDir);
            // A null file name sends every network download to the directory rather than to a
            // fixed name.
            GetApkFromNetwork.getApkFromNetwork(netAppInfo, context, mExternalDownloadDir,
                    null, mAllowedNetworkTypes, mNotificationType, mDownloadNotification);
        }
    }

    /**
     * Set the types of network connections over which this download should be allowed to proceed.
     */
    public GetApkFromLocalAndNetwork setAllowedNetworkTypes(int allowedNetworkTypes) {
        mAllowedNetworkTypes = allowedNetworkTypes;
        return this;
    }

    /**
     * Sets the relative path for a file in an external storage directory.
     *
     * @param directoryType The type of storage directory to use for the application data path
     *                      or {@code null} to use the directory {@link android.os.Environment#DIRECTORY_DOWNLOADS}.
     * @return This object.
     * @see android.os.Environment
     */
    public GetApkFromLocalAndNetwork setExernalDownloadPath(String directoryType) {
        mExternalDownloadDir = directoryType;
        return this;
    }

    /**
     * Whether the performing download should show a notification.
     */
    public GetApkFromLocalAndNetwork setNotificationType(int notificationType) {
        mNotificationType = notificationType;
        return this;
    }

    /**
     * Sets the notification class used for the download.
     */
    public GetApkFromLocalAndNetwork setNotificationClass(Class<? extends DownloadNotification> clazz) {
        mDownloadNotification = clazz;
        return this;
    }
}
