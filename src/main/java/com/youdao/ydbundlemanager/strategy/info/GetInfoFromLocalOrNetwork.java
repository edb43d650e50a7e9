/*
 * Tries the bundled asset list first and queries the server only when that yields nothing, so a
 * shipped list takes priority over the network.
 */
package com.youdao.ydbundlemanager.strategy.info;

import android.content.Context;

import com.youdao.ydbundlemanager.model.BundleAppInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class GetInfoFromLocalOrNetwork implements GetInfoStrategy {

    private WeakReference<Context> mContextReference;
    private String mServer;
    private String mPath;

    public GetInfoFromLocalOrNetwork(Context context, String server) {
        mContextReference = new WeakReference<>(context);
        mServer = server;
    }

    @Override
    public List<BundleAppInfo> getAppsInfo() throws IOException {
        Context context = mContextReference.get();
        if (context == null) {
            return null;
        }
        List<BundleAppInfo> pendingList = GetInfoFromLocal.getInfoFromLocal(context, mPath);
        // Null and empty both count as nothing local; an IOException from a missing asset
        // propagates instead of triggering the network fallback.
        if (pendingList == null || pendingList.size() == 0) {
            pendingList = GetInfoFromNetwork.getInfoFromNetwork(context, mServer);
        }
        return pendingList;
    }

    public GetInfoFromLocalOrNetwork setPath(String path) {
        mPath = path;
        return this;
    }
}
