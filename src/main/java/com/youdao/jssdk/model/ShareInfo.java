package com.youdao.jssdk.model;

/**
 * A share asked by the page: title, desc, imgUrl, link and the platform type; a silent one is
 * only kept for the screen's own share menu. The answer carries the type.
 */
public class ShareInfo {
    private int code = 1000;
    private String errMsg = "OK";
    private String title;
    private String desc;
    private String imgUrl;
    private String link;
    private String type;
    /**
     * Defaults to false; only a true value limits the share to the screen's menu.
     */
    private boolean silence;

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getLink() {
        return link;
    }

    public String getType() {
        return type;
    }

    /**
     * The only setter, because the answer carries the type back to the page.
     */
    public void setType(String type) {
        this.type = type;
    }

    public boolean isSilence() {
        return silence;
    }
}
