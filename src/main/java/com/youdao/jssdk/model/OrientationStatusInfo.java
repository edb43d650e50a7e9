/*
 * An orientation value for the page, with code 1000 and errMsg "OK" preset.
 */
package com.youdao.jssdk.model;

public class OrientationStatusInfo {
    private int code = 1000;
    private String errMsg = "OK";
    private String orientation;

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }
}
