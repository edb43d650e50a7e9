/*
 * Pairs a status code from the constants below with an untyped result, and stamps endTime when the
 * object is constructed.
 */
package com.youdao.dict.model;

public class DictResponse {
    /**
     * Response State
     */
    public static final int SUCCESS = 1; // 查询成功
    public static final int CANCELLED = 2;
    public static final int EXCEPTION = 3; // 意外状况
    public static final int TIMEOUT = 4;

    public int statusCode;
    /**
     * Milliseconds from System.currentTimeMillis, which is the same clock DictRequest uses for
     * startTime.
     */
    public long endTime;
    public Object result;

    public DictResponse(int statusCode, Object result) {
        this.statusCode = statusCode;
        this.result = result;
        this.endTime = System.currentTimeMillis();
    }
}
