/*
 * Download prompt settings bound to a single ad. They hold the same dialog texts, save directory
 * and icon fields as the shared options, plus a per-ad message and app title. init fills the
 * message and app title from a NativeResponse only when they are still empty, so values set
 * earlier through the setters win. The scalar settings are volatile; the message and app title
 * fields are not. The path helpers join directory and file name directly, so the directory must
 * end with a separator.
 */
package com.youdao.sdk.common;

import android.content.Context;
import android.text.TextUtils;

import com.youdao.sdk.nativeads.NativeResponse;
import com.youdao.sdk.other.DownloadTextHelper;
import com.youdao.sdk.other.IDownloadOptions;

public class NativeIndividualDownloadOptions implements IDownloadOptions {
    //desc
    private String message = null;
    //app title
    private String appTitle = null;
    /**
     * The confirmation dialog is on unless setConfirmDialogEnabled(false) is called.
     */
    private volatile boolean isConfirmDialogEnabled = true;

    private volatile String title = "应用下载";

    private volatile String startTips = "开始下载...";

    private volatile String failTips = "下载失败";

    private volatile String failNotWiFiTips = "网络环境为非WiFi，已停止下载";

    /**
     * Trailing slash required: the path helpers add no separator.
     */
    private volatile String apkDownloadPath = "/sdcard/update/";

    private volatile String networkOutTip = "无法连接网络，请稍后再试";

    private volatile String taskDownloading = "已有任务正在下载，请稍后再试";

    private volatile String okText = "确定";

    private volatile String cancelText = "取消";

    private volatile int iconResId = 0;

    public NativeIndividualDownloadOptions(){

    }

    /**
     * Fills both per-ad fields unconditionally from the response; it can be called only from
     * inside this class.
     */
    private NativeIndividualDownloadOptions(NativeResponse response, Context context) {
        this.message = DownloadTextHelper.buildMessage(response.getDownloadTitle(), context);
        this.appTitle = response.getDownloadTitle();
    }

    /**
     * Null until setMessage or init provides a value.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Null until setAppTitle or init provides a value.
     */
    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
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
        // Example: fileName "app" gives "/sdcard/update/app.temp" with the default directory.
        return getApkDownloadPath()+fileName+".temp";
    }

    @Override
    public String getApkFilePath(String fileName) {
        // Example: fileName "app" gives "/sdcard/update/app.apk"; any directory set later is read
        // through the getter.
        return getApkDownloadPath()+fileName+".apk";
    }


    /**
     * 下载apk设置保存路径
     *
     * @param apkDownloadPath 路径
     */
    public void setApkDownloadPath(String apkDownloadPath) {
        // Stored verbatim; a value without a trailing slash fuses with the file name in the path
        // helpers.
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

    /**
     * Each field is filled only when it is null or empty, so calling init again or after a setter
     * keeps existing values. The response is dereferenced only when a field is empty; if both are
     * already set, a null response is never touched. The message is built from the download title,
     * the same way the private constructor does it.
     */
    public void init(NativeResponse response, Context context){
        if(TextUtils.isEmpty(message)){
            message = DownloadTextHelper.buildMessage(response.getDownloadTitle(), context);
        }
        if(TextUtils.isEmpty(appTitle)){
            appTitle = response.getDownloadTitle();
        }
    }
}
