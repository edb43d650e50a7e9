/*
 * Eagerly created process-wide holder through which other code reaches the current offline package
 * adapter. The adapter is null until setAdapter is called. After that, it stays whatever was set
 * last until replaced.
 */
package com.youdao.translator.data.offline;

import com.youdao.translator.activity.setting.OfflineDataDownloadActivity;

public class DownloadInfoManager {
    private static final String TAG = "DownloadInfoManager";
    private static DownloadInfoManager instance;
    private OfflineDataDownloadActivity.OfflinePackageAdapter adapter;

    static {
        instance = new DownloadInfoManager();
    }

    private DownloadInfoManager() {
        adapter = null;
    }

    public static DownloadInfoManager getInstance() {
        return instance;
    }

    public void setAdapter(OfflineDataDownloadActivity.OfflinePackageAdapter offlinePackageAdapter) {
        this.adapter = offlinePackageAdapter;
    }

    public OfflineDataDownloadActivity.OfflinePackageAdapter getAdapter() {
        return adapter;
    }
}
