/*
 * Fetches the bundle list from a server URL with a plain HTTP GET, parses the JSON envelope with
 * Gson, and returns records that checkNeedInstallApp accepts, tagged as Network. The static
 * getInfoFromNetwork holds the logic so GetInfoFromLocalOrNetwork can reuse it; the instance form
 * keeps the Context weakly and the server fixed at construction.
 */
package com.youdao.ydbundlemanager.strategy.info;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.youdao.ydbundlemanager.BundleDownloadUtils;
import com.youdao.ydbundlemanager.model.BundleAppInfo;
import com.youdao.ydbundlemanager.model.BundleAppInfoWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GetInfoFromNetwork implements GetInfoStrategy {

    private WeakReference<Context> mContextReference;
    private String mServer;
    /**
     * Both timeouts are 10 * 1000 = 10,000 ms, so a stalled connect or read fails with an
     * IOException after about ten seconds.
     */
    private static final int READ_TIMEOUT = 10 * 1000;
    private static final int CONNECT_TIMEOUT = 10 * 1000;

    public GetInfoFromNetwork(Context context, String server) {
        mServer = server;
        mContextReference = new WeakReference<>(context);
    }

    public static List<BundleAppInfo> getInfoFromNetwork(Context context, String server) throws IOException {
        // A null or empty server skips the request and returns null.
        if (TextUtils.isEmpty(server) || context == null) {
            return null;
        }
        InputStream is = null;
        try {
            URL url = new URL(server);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            conn.connect();

            int response = conn.getResponseCode();
            // Any HTTP status other than 200 returns null instead of throwing, so callers see the
            // same result as no data.
            if (response != HttpURLConnection.HTTP_OK) {
                return null;
            }
            is = conn.getInputStream();
            String contentString = BundleDownloadUtils.readFromStream(is);
            BundleAppInfoWrapper appInfoWrapper = new Gson().fromJson(contentString, BundleAppInfoWrapper.class);
            // The envelope carries its own result code; an HTTP 200 body whose inner code is not
            // 200 is also treated as no data.
            if (appInfoWrapper.getResult().getCode() != 200) {
                return null;
            }
            List<BundleAppInfo> bundleAppInfos = new ArrayList<>();
            // Entries from the apps list come before those from the data list, and the install
            // check runs over the merged list.
            bundleAppInfos.addAll(appInfoWrapper.getApps());
            bundleAppInfos.addAll(appInfoWrapper.getData());

            if (bundleAppInfos == null || bundleAppInfos.size() == 0) {
                return null;
            }

            List<BundleAppInfo> pendingList = new ArrayList<>();
            for (BundleAppInfo appInfo : bundleAppInfos) {
                if (BundleDownloadUtils.checkNeedInstallApp(context.getPackageManager(), appInfo)) {
                    appInfo.setFrom(BundleAppInfo.From.Network);
                    pendingList.add(appInfo);
                }
            }
            return pendingList;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    @Override
    public List<BundleAppInfo> getAppsInfo() throws IOException {
        Context context = mContextReference.get();
        if (context == null) {
            return null;
        }
        return getInfoFromNetwork(context, mServer);
    }
}
