/*
 * Groups the list of OfflinePackageData with the two address strings that come with it. All fields
 * are null until set.
 */
package com.youdao.translator.data;

import java.util.List;

/**
 * The offline package list: download and image base addresses, and the packages.
 */
public class OfflinePackageInfo {
    private String downUrl;
    private String imgUrl;
    /**
     * The list is stored and returned as given, not copied, so changes made through getList show
     * up in this object.
     */
    private List<OfflinePackageData> list;

    public String getDownUrl() {
        return downUrl;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public List<OfflinePackageData> getList() {
        return list;
    }

    public void setList(List<OfflinePackageData> list) {
        this.list = list;
    }
}
