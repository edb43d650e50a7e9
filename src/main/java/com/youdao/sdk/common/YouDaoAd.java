/*
 * Static access point for two options objects that are created once when the class loads, plus a
 * call that stops every download. Each getter returns the same instance every time, so a setter
 * used by one caller changes the value every other reader sees.
 */
package com.youdao.sdk.common;

import com.youdao.sdk.other.DownloadManager;

/**
 * 有道广告SDK的入口。
 *
 */
public class YouDaoAd {

    private static final YouDaoOptions youDaoOptions = new YouDaoOptions();

    private static final NativeDownloadOptions nativeDownloadOptions = new NativeDownloadOptions();


    /**
     * 获取有道的高级设置选项
     * @return 有道的高级设置选项
     */
    public static YouDaoOptions getYouDaoOptions() {
        return youDaoOptions;
    }

    /**
     * 获取有道原生广告的下载设置选项
     * @return 原生广告APP下载设置选项
     */
    @Deprecated
    public static NativeDownloadOptions getNativeDownloadOptions() {
        return nativeDownloadOptions;
    }

    /**
     * 停止所有正在下载的任务
     */
    public static void stopDownload() {
        // Delegates to the DownloadManager singleton, which stops all of its tasks.
        DownloadManager.getInstance().stopAll();
    }

}
