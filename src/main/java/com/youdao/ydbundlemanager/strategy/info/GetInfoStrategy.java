/*
 * Common contract for sources of pending bundle app lists, from assets, network or both.
 */
package com.youdao.ydbundlemanager.strategy.info;

import com.youdao.ydbundlemanager.model.BundleAppInfo;

import java.io.IOException;
import java.util.List;

public interface GetInfoStrategy {
    public List<BundleAppInfo> getAppsInfo() throws IOException;
}
