package com.youdao.ydbundlemanager;

import com.youdao.ydbundlemanager.model.BundleAppInfo;

import java.util.List;

/**
 * Receives the outcome of findPendingApps: the found app list or a not-found signal.
 */
public interface CheckAppsListener {
    void onAppAllFound(List<BundleAppInfo> appInfos);
    void onAppNotFound();
}
