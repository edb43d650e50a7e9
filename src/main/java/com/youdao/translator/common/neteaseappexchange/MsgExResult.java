/*
 * Response model whose message is a single plain string.
 */
package com.youdao.translator.common.neteaseappexchange;

public class MsgExResult extends ExResult {
    public String msg;          //消息
}
