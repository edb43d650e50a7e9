/*
 * Process-wide entry point holding the application context and two strategies: one fetches the
 * list of bundle apps, the other obtains their APKs. Callers choose strategies through the setters
 * or the setFrom* shortcuts. They then call findPendingApps to receive the list through a
 * CheckAppsListener, and installApps to fetch the chosen entries. Both run their work in a
 * UserTask background step, and if the needed strategy is unset they only log an error.
 */
package com.youdao.ydbundlemanager;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.youdao.downloadprovider.service.DownloadService;
import com.youdao.ydbundlemanager.model.BundleAppInfo;
import com.youdao.ydbundlemanager.strategy.apk.GetApkFromLocal;
import com.youdao.ydbundlemanager.strategy.apk.GetApkFromLocalAndNetwork;
import com.youdao.ydbundlemanager.strategy.apk.GetApkFromNetwork;
import com.youdao.ydbundlemanager.strategy.apk.GetApkStrategy;
import com.youdao.ydbundlemanager.strategy.info.GetInfoFromLocal;
import com.youdao.ydbundlemanager.strategy.info.GetInfoFromLocalOrNetwork;
import com.youdao.ydbundlemanager.strategy.info.GetInfoFromNetwork;
import com.youdao.ydbundlemanager.strategy.info.GetInfoStrategy;

import java.io.IOException;
import java.util.List;

public class BundleManager {

    public static final String TAG = "BundleManager";

    public static final String ACTION_PACKAGE_READY = "youdao.intent.ACTION_PACKAGE_READY";

    /**
     * Created lazily by getInstance; later calls ignore their context argument and return the
     * first instance.
     */
    private static BundleManager smBundleManager;
    private Context mContext;

    private GetInfoStrategy mGetAppsInfoStrategy;
    private GetApkStrategy mGetApkStrategy;

    private BundleManager() {
    }

    private BundleManager(Context context) {
        mContext = context;
    }

    public static BundleManager getInstance(Context context) {
        if (smBundleManager == null) {
            // The application context is stored, so an activity passed in is not retained by the
            // singleton.
            smBundleManager = new BundleManager(context.getApplicationContext());
        }
        return smBundleManager;
    }

    public void setGetAppsInfoStrategy(GetInfoStrategy getAppsInfoStrategy) {
        this.mGetAppsInfoStrategy = getAppsInfoStrategy;
    }

    public void setGetApkStrategy(GetApkStrategy downloadAppsStrategy) {
        this.mGetApkStrategy = downloadAppsStrategy;
    }

    public GetApkStrategy getApkStrategy() {
        return mGetApkStrategy;
    }

    /**
     * Only this shortcut starts DownloadService; setFromLocalOrNetworkStrategy does not, even
     * though its APK strategy can queue network downloads.
     */
    public void setFromNetworkStrategy(String serverUrl) {
        this.setGetAppsInfoStrategy(new GetInfoFromNetwork(mContext, serverUrl));
        this.setGetApkStrategy(new GetApkFromNetwork(mContext));
        startDownloadService();
    }

    public void setFromLocalStrategy() {
        this.setGetAppsInfoStrategy(new GetInfoFromLocal(mContext));
        this.setGetApkStrategy(new GetApkFromLocal(mContext));
    }

    public void setFromLocalOrNetworkStrategy(String serverUrl) {
        this.setGetAppsInfoStrategy(new GetInfoFromLocalOrNetwork(mContext, serverUrl));
        this.setGetApkStrategy(new GetApkFromLocalAndNetwork(mContext));
    }

    //start download service
    public void startDownloadService() {
        Intent intent = new Intent();
        intent.setClass(mContext, DownloadService.class);
        mContext.startService(intent);
    }

    /**
     * The listener receives exactly one callback: onAppAllFound with a non-empty list, or
     * onAppNotFound.
     */
    public void findPendingApps(@NonNull final CheckAppsListener listener) {
        new UserTask<Void, Void, List<BundleAppInfo>>() {
            // Holds an IOException from the background step so onPostExecute can see it; a
            // failure, a null list and an empty list all end in onAppNotFound.
            private Exception e;
            @Override
            public List<BundleAppInfo> doInBackground(Void... params) {
                // Returning null here is turned into onAppNotFound by onPostExecute.
                if (mGetAppsInfoStrategy == null) {
                    Log.e(TAG, "Not specify GetAppsInfoStrategy, please set GetAppsInfoStrategy first!");
                    return null;
                }
                try {
                    return mGetAppsInfoStrategy.getAppsInfo();
                } catch (IOException e) {
                    this.e = e;
                    Log.e(TAG, "GetAppsInfoStrategy exception! \n" + e.toString());
                }
                return null;
            }

            @Override
            public void onPostExecute(List<BundleAppInfo> bundleAppInfos) {
                if (e != null) {
                    listener.onAppNotFound();
                    return;
                }
                if (bundleAppInfos == null || bundleAppInfos.size() == 0) {
                    listener.onAppNotFound();
                    return;
                }
                listener.onAppAllFound(bundleAppInfos);
            }
        }.execute();
    }

    /**
     * No listener is involved: an IOException from the strategy is only logged, so the caller
     * never learns how far the list got.
     */
    public void installApps(final List<BundleAppInfo> infoList) {
        new UserTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                if (mGetApkStrategy == null) {
                    Log.e(TAG, "Not specify mGetApkStrategy, please set mGetApkStrategy first!");
                    return null;
                }
                try {
                    mGetApkStrategy.getApk(infoList);
                } catch (IOException e) {
                    Log.e(TAG, "mGetApkStrategy exception! \n" + e.toString());
                }
                return null;
            }
        }.execute();
    }
}
