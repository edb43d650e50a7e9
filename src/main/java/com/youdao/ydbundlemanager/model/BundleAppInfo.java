package com.youdao.ydbundlemanager.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A related app offered for install: its package, the apps that make it relevant (recNum of recApps
 * installed), its apk name and address (asset path or URL), category, promotion text and md5.
 */
public class BundleAppInfo {

    public enum From {
        Local, Network
    }

    /**
     * "package" is a Java keyword, so the JSON key is mapped to packageX.
     */
    @SerializedName("package")
    private String packageX;
    private List<RelatedApkInfo> recApps;
    private int recNum;
    private String apk;
    private String uri;
    private String category;
    private String promote;
    private String appMd5;
    /**
     * The only field with a setter. Callers record here whether the entry came from a local asset
     * or the network.
     */
    private From from;

    public String getPackageX() {
        return packageX;
    }

    public List<RelatedApkInfo> getRecApps() {
        return recApps;
    }

    public int getRecNum() {
        return recNum;
    }

    public String getApk() {
        return apk;
    }

    public String getUri() {
        return uri;
    }

    public String getCategory() {
        return category;
    }

    public String getPromote() {
        return promote;
    }

    public String getAppMd5() {
        return appMd5;
    }

    public From getFrom() {
        return from;
    }

    public void setFrom(From from) {
        this.from = from;
    }
}
