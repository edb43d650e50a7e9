/*
 * Compile-time switches and limits that other app code reads; every field is static final except
 * needAdjustSystemVolume, which other code may change at run time.
 */
package com.youdao.translator.common.constant;

import com.youdao.translator.R;

public class Config {

    // 是否为测试环境
    public static final boolean ON_TEST_MODEl = false;

    // 首发渠道与其首发标志, 下标一一对应
    public static final String[] FIRST_RELEASE_VENDORS = {"baidu"};
    /**
     * Adding a vendor means adding its drawable at the same position here, or the two arrays fall
     * out of step.
     */
    public static final int[] FIRST_RELEASE_DRAWABLES = {R.drawable.ic_first_release_baidu};

    // 是否为调试模式
    public static final boolean isDebugMode = false;

    // 是否是更新包
    public static final boolean isUpdatePgk = false;

    //安智定制APK
    public static final boolean isAnZhiApk = false;

    public static final int TTS_TIMEOUT = 8000;

    // 历史记录的最大条数
    public static final int HISTORY_MAX = 50;

    // autotts是否需要特殊处理系统音量
    public static boolean needAdjustSystemVolume = false;
}
