/*
 * Network state for the page: whether it is online and the network type, with code 1000 and errMsg
 * "OK" preset.
 */
package com.youdao.jssdk.model;

public class NetworkTypeInfo {
    private int code = 1000;
    private String errMsg = "OK";
    private boolean onLine;
    private String networkType;

    public void setOnLine(boolean onLine) {
        this.onLine = onLine;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }
}
