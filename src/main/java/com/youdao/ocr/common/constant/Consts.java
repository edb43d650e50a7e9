/*
 * Holds shared app-wide static settings: a test-mode flag, an app id placeholder, and the
 * pronunciation audio directory name.
 */
package com.youdao.ocr.common.constant;

public class Consts {

    public static boolean ON_TEST_MODEl=false;


    /**
     * MITAVIK 应用 id
     */
    public static String APP_ID_FOR_MITAVIK = "YOUR_MITAVIK_APP_ID";

    //发音音频存储目录
    public static String PRONOUNCE_DEFAULT_DIR = "yd_speech";
}
