/*
 * Holds only the package name that checkNeedInstallApp tests for installation.
 */
package com.youdao.ydbundlemanager.model;

public class RelatedApkInfo {

    private String packageName;

    public String getPackageName() {
        return packageName;
    }
}
