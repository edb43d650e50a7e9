package com.youdao.translator.config;

public class Config {

    // 是否为调试模式
    public static final boolean isDebugMode = false;

    // 是否是更新包
    public static final boolean isUpdatePgk = false;

    //安智定制APK
    public static final boolean isAnZhiApk = false;

    /**
     * Milliseconds, going by the name and the value.
     */
    public static final int TTS_TIMEOUT = 8000;

    // 历史记录的最大条数
    public static final int HISTORY_MAX = 50;

    // autotts是否需要特殊处理系统音量
    public static boolean needAdjustSystemVolume = false;
}
