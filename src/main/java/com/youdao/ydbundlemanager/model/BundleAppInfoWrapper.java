/*
 * Container for a server response that Gson can fill: a result code and message, plus two lists of
 * BundleAppInfo under the keys data and apps. Both lists start empty. A response missing either
 * key therefore leaves an empty list rather than null, unless a setter later stores null.
 */
package com.youdao.ydbundlemanager.model;

import java.util.ArrayList;
import java.util.List;

public class BundleAppInfoWrapper {

    private ResultEntity result;
    private List<BundleAppInfo> data = new ArrayList<>();
    private List<BundleAppInfo> apps = new ArrayList<>();

    public ResultEntity getResult() {
        return result;
    }

    public void setResult(ResultEntity result) {
        this.result = result;
    }

    public List<BundleAppInfo> getData() {
        return data;
    }

    public void setData(List<BundleAppInfo> data) {
        this.data = data;
    }

    public List<BundleAppInfo> getApps() {
        return apps;
    }

    public void setApps(List<BundleAppInfo> apps) {
        this.apps = apps;
    }

    public static class ResultEntity {
        private int code;
        private String msg;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }
}
