/*
 * Response model for the app-info request; its msg list holds ExItem entries, and only the first
 * is used.
 */
package com.youdao.translator.common.neteaseappexchange;

import java.util.List;

public class AppExResult extends ExResult {
    private List<ExItem> msg;                 //消息

    public List<ExItem> getMsg() {
        return msg;
    }

    public void setMsg(List<ExItem> msg) {
        this.msg = msg;
    }
}
