/*
 * Holds the newest version name, the download address and the change log as strings, all null
 * until set. latestVersion is text, not a number, so any comparison with the installed version has
 * to parse it first.
 */
package com.youdao.translator.data;

public class UpdateInfo {
    private String latestVersion;
    private String downloadUrl;
    private String changeLog;

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }
}
