/*
 * Holds one activity card's fields. id has a getter but no setter, so only code that fills fields
 * directly can give it a value.
 */
package com.youdao.translator.data;

/**
 * An activity card of the main screen, read from JSON by name.
 */
public class ActivityInfo {
    private String id;
    private String title;
    private String url;
    /**
     * One card can carry several image addresses. The array is stored and returned as given, not
     * copied.
     */
    private String[] imgUrl;
    /**
     * false until set.
     */
    private boolean active;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String[] getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String[] imgUrl) {
        this.imgUrl = imgUrl;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
