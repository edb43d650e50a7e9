package com.youdao.ydinternet.constant;

/**
 * Constants
 */
public class Consts {


    /**
     * Volley设置30秒超时
     */
    public static final int DEFAULT_TIMEOUT = 30 * 1000;
    /**
     * Volley默认设置10M磁盘缓存
     */
    public static final int DEFAULT_DISK_USAGE_BYTES = 10 * 1024 * 1024;

}
