/*
 * Carries the values of one share as a Serializable object, so it can be placed into an Intent or
 * Bundle as a whole.
 */
package com.youdao.translator.data;

import java.io.Serializable;

/**
 * What is shared: title, text, page and image, and the chosen platform.
 */
public class TranslatorShareInfo implements Serializable {
    /**
     * Every field is a String or an int, so serializing this object needs nothing from other
     * classes.
     */
    private String title;
    private String shareContent;
    private String pageUrl;
    private String imageUrl;
    /**
     * A plain int code with no range check here. It is 0 until set.
     */
    private int platform;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }
}
