/*
 * Obtains the APKs for the given bundle app entries, from assets or by download, possibly throwing
 * IOException.
 */
package com.youdao.ydbundlemanager.strategy.apk;

import com.youdao.ydbundlemanager.model.BundleAppInfo;

import java.io.IOException;
import java.util.List;

public interface GetApkStrategy {
    void getApk(List<BundleAppInfo> infoList) throws IOException;
}
