package com.youdao.jssdk.model;

import java.util.ArrayList;

/**
 * Images of the page: the chosen local ids, an uploaded server id, a downloaded local id, and
 * for a preview the current url among urls.
 */
public class ImageInfo {
    /**
     * 1000 and OK are the answer's defaults until setCode and setErrMsg replace them.
     */
    private int code = 1000;
    private String errMsg = "OK";
    private ArrayList<String> localIds;
    private String serverId;
    private String localId;
    private String current;
    private ArrayList<String> urls;

    /**
     * Appends, so repeated calls gather ids; the list is made on first use and stays null before
     * it.
     */
    public void addLocalIds(ArrayList<String> ids) {
        if (localIds == null) {
            localIds = new ArrayList<String>();
        }
        localIds.addAll(ids);
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getCurrent() {
        return current;
    }

    public ArrayList<String> getUrls() {
        return urls;
    }
}
