/*
 * Holds the settings used for app download prompts: whether a confirmation dialog is shown, the
 * dialog and toast texts, the save directory and an icon resource. It also holds two
 * PropertyListener strategies that build each ad's dialog tip and title from its NativeResponse.
 * The scalar fields are volatile, so a value set on one thread is visible to readers on another.
 * Setters store their argument as given, with no checks. The path helpers append the file name
 * straight to the directory string, so the directory needs a trailing separator.
 */
package com.youdao.sdk.common;

import android.content.Context;
import android.text.TextUtils;

import com.youdao.sdk.nativeads.NativeResponse;
import com.youdao.sdk.other.DownloadTextHelper;
import com.youdao.sdk.other.IDownloadOptions;

/**
 * 原生广告APP下载设置选项。
 *
 */
@Deprecated
public class NativeDownloadOptions implements IDownloadOptions {

    /**
     * Strategy that builds one display string for a given ad response and context.
     */
    public interface PropertyListener {
        String getText(NativeResponse response, Context context);
    }

    /**
     * Default tip: the message is built by DownloadTextHelper from the ad's download title.
     */
    static final PropertyListener TIP_PROPERTY_LISTENER = new PropertyListener() {
        @Override
        public String getText(NativeResponse response, Context context) {
            return DownloadTextHelper.buildMessage(response.getDownloadTitle(),context);
        }
    };
    /**
     * Default title: uses the ad's own title, or the fixed fallback when that title is null or
     * empty.
     */
    static final PropertyListener TITLE_PROPERTY_LISTENER = new PropertyListener() {
        @Override
        public String getText(NativeResponse response, Context context) {
            return TextUtils.isEmpty(response.getTitle()) ? "推广" : response.getTitle();
        }
    };
    /**
     * Both listeners start as the shared static defaults; a replacement set later, null included,
     * is stored as given.
     */
    private PropertyListener tipListener = TIP_PROPERTY_LISTENER;
    private PropertyListener titleListener = TITLE_PROPERTY_LISTENER;
    private volatile boolean isConfirmDialogEnabled = true;

    private volatile String title = "应用下载";

    private volatile String startTips = "开始下载...";

    private volatile String failTips = "下载失败";

    private volatile String failNotWiFiTips = "网络环境为非WiFi，已停止下载";

    /**
     * Ends with a slash because getApkTempPath and getApkFilePath join the file name without
     * adding a separator.
     */
    private volatile String apkDownloadPath = "/sdcard/update/";

    private volatile String networkOutTip = "无法连接网络，请稍后再试";

    private volatile String taskDownloading = "已有任务正在下载，请稍后再试";

    private volatile String okText = "确定";

    private volatile String cancelText = "取消";

    /**
     * Zero until setIconResId is called.
     */
    private volatile int iconResId = 0;

    public NativeDownloadOptions() {
    }

    @Override
    public boolean isConfirmDialogEnabled() {
        return isConfirmDialogEnabled;
    }

    /**
     * 设置是否启用确认下载对话框，默认是开启的
     * @param confirmDialogEnabled 开启确认下载对话框
     */
    public void setConfirmDialogEnabled(boolean confirmDialogEnabled) {
        this.isConfirmDialogEnabled = confirmDialogEnabled;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * 设置提示框标题
     *
     * @param title 标题文字
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getStartTips() {
        return startTips;
    }

    /**
     * 下载开始提示
     *
     * @param startTips 提示文字
     */
    public void setStartTips(String startTips) {
        this.startTips = startTips;
    }

    @Override
    public String getApkDownloadPath() {
        return apkDownloadPath;
    }

    @Override
    public String getApkTempPath(String fileName) {
        // Example: with the default directory, fileName "app" gives "/sdcard/update/app.temp". It
        // reads the path through the getter, so a value set later is used.
        return getApkDownloadPath()+fileName+".temp";
    }

    @Override
    public String getApkFilePath(String fileName) {
        // Same join with ".apk": fileName "app" gives "/sdcard/update/app.apk".
        return getApkDownloadPath()+fileName+".apk";
    }


    /**
     * 下载apk设置保存路径
     *
     * @param apkDownloadPath 路径
     */
    public void setApkDownloadPath(String apkDownloadPath) {
        // No separator is added, so "/data/dl" with fileName "app" yields "/data/dlapp.apk".
        this.apkDownloadPath = apkDownloadPath;
    }

    @Override
    public String getNetworkOutTip() {
        return networkOutTip;
    }

    /**
     * 网络不可用时的提示
     *
     * @param networkOutTip 提示
     */
    public void setNetworkOutTip(String networkOutTip) {
        this.networkOutTip = networkOutTip;
    }

    @Override
    public String getTaskDownloading() {
        return taskDownloading;
    }

    /**
     * 已有任务正在下载时的提示
     *
     * @param taskDownloading 提示
     */
    public void setTaskDownloading(String taskDownloading) {
        this.taskDownloading = taskDownloading;
    }

    @Override
    public String getOkText() {
        return okText;
    }

    /**
     * 给话框确认按钮文字
     *
     * @param okText 文字
     */
    public void setOkText(String okText) {
        this.okText = okText;
    }


    @Override
    public String getCancelText() {
        return cancelText;
    }

    /**
     * 对话框取消按钮文字
     *
     * @param cancelText 文字
     */
    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }


    /**
     * Returns the tip strategy; this class does not call it itself.
     */
    public PropertyListener getTipListener() {
        return tipListener;
    }

    /**
     * 弹出对话框提示内容监听器
     *
     * @param tipListener 监听器
     */
    public void setTipListener(PropertyListener tipListener) {
        this.tipListener = tipListener;
    }

    public PropertyListener getTitleListener() {
        return titleListener;
    }

    /**
     * 弹出对话框标题监听器
     *
     * @param titleListener 监听器
     */
    public void setTitleListener(PropertyListener titleListener) {
        this.titleListener = titleListener;
    }

    @Override
    public String getFailTips() {
        return failTips;
    }

    /**
     * 下载失败提示
     *
     * @param failTips 提示文字
     */
    public void setFailTips(String failTips) {
        this.failTips = failTips;
    }

    @Override
    public String getFailNotWiFiTips() {
        return failNotWiFiTips;
    }

    /**
     * 网络环境为非wifi下载失败
     *
     * @param failNotWiFiTips 提示文字
     */
    public void setFailNotWiFiTips(String failNotWiFiTips) {
        this.failNotWiFiTips = failNotWiFiTips;
    }

    @Override
    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }
}
