/*
 * Reads a JSON array of bundle app records from the app's assets and keeps those that
 * BundleDownloadUtils.checkNeedInstallApp accepts, tagging each kept record as Local. The static
 * getInfoFromLocal does the work so other strategies can call it directly; the instance form holds
 * the Context weakly plus an optional asset path from the chainable setPath.
 */
package com.youdao.ydbundlemanager.strategy.info;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.youdao.ydbundlemanager.BundleDownloadUtils;
import com.youdao.ydbundlemanager.model.BundleAppInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GetInfoFromLocal implements GetInfoStrategy {

    /**
     * Held weakly so the strategy does not keep the Context alive; once it is collected
     * getAppsInfo returns null.
     */
    private WeakReference<Context> mContextReference;
    /**
     * Asset path under the assets root; null or empty selects bundle/bundle.json.
     */
    private String mPath;

    public GetInfoFromLocal(Context context) {
        mContextReference = new WeakReference<>(context);
    }

    public static List<BundleAppInfo> getInfoFromLocal(Context context, String path) throws IOException {
        if (context == null) {
            return null;
        }
        InputStream stream = context.getAssets()
                .open(TextUtils.isEmpty(path) ? "bundle/bundle.json" : path);

        // The anonymous TypeToken subclass captures the generic List<BundleAppInfo> type so Gson
        // builds BundleAppInfo elements.
        Type type = new TypeToken<List<BundleAppInfo>>() {
        }.getType();
        List<BundleAppInfo> bundleAppInfos = new Gson().fromJson(BundleDownloadUtils.readFromStream(stream), type);
        // Empty JSON or an empty array gives null, but a non-empty array whose entries all fail
        // the install check gives an empty list; callers must handle both.
        if (bundleAppInfos == null || bundleAppInfos.size() == 0) {
            return null;
        }
        List<BundleAppInfo> pendingList = new ArrayList<>();
        for (BundleAppInfo appInfo : bundleAppInfos) {
            if (BundleDownloadUtils.checkNeedInstallApp(context.getPackageManager(), appInfo)) {
                appInfo.setFrom(BundleAppInfo.From.Local);
                pendingList.add(appInfo);
            }
        }
        return pendingList;
    }

    @Override
    public List<BundleAppInfo> getAppsInfo() throws IOException {
        Context context = mContextReference.get();
        if (context == null) {
            return null;
        }
        return getInfoFromLocal(context, mPath);
    }

    public GetInfoFromLocal setPath(String path) {
        mPath = path;
        return this;
    }
}
