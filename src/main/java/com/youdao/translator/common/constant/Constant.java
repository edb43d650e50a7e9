/*
 * Holds shared identifiers, delays and file paths as static constants. TEMP_FILE_PATH is computed
 * once, at class initialization, from the external storage directory, and PHOTO_PATH and both
 * offline picture names build on it.
 */
package com.youdao.translator.common.constant;

import android.os.Environment;

public class Constant {

    public static final String XUNFEI_APPID = "YOUR_XUNFEI_APPID";

    public static final String TRANS_DATA_UNZIP_DIRECTORY = "transdata/data/";
    /**
     * TEMP_FILE_PATH prefixes this relative path with the external storage root, while TMP_PATH
     * appends tmp/ to it without that root.
     */
    public static final String LOCAL_TRANS_DATA_INSTALL_PATH = "Youdao/Translator/";
    /**
     * Both splash delays are longs in milliseconds.
     */
    public static final long SPLASH_NEXT_PAGE_TIME = 2500;
    public static final long SPLASH_NEXT_PAGE_TIME_MORE = 1000;
    /**
     * The same value as FilterConsts.YOUDAO_HOST_FILTER; keep the two in step.
     */
    public static final String YOUDAO_HOST_FILTER = "youdao.com";

    // sdcard上Youdao/Translator的路径
    public static final String TEMP_FILE_PATH = Environment.getExternalStorageDirectory()
            .getAbsoluteFile() + "/" + Constant.LOCAL_TRANS_DATA_INSTALL_PATH;
    // 用于存放tmp临时文件的路径
    public static final String TMP_PATH = LOCAL_TRANS_DATA_INSTALL_PATH + "tmp/";

    // 拍照图片的路径
    public static final String PHOTO_PATH = TEMP_FILE_PATH + "photo/";

    // 存储离线图片的路径和文件名
    public static final String OFFLINE_PIC_NAME = Constant.TEMP_FILE_PATH + "fanyiguan_temp.png";
    /**
     * With a storage root of /sdcard, this resolves to
     * /sdcard/Youdao/Translator/fanyiguan_first.png, beside OFFLINE_PIC_NAME.
     */
    public static final String OFFLINE_OLDPIC_NAME = Constant.TEMP_FILE_PATH + "fanyiguan_first.png";
}
