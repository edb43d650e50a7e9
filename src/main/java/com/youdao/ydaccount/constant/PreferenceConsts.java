package com.youdao.ydaccount.constant;

/**
 * 包含YDAccount本地存储的需要用到的常量
 */
public class PreferenceConsts {
    /**
     * SharedPreference 设备ID对应的 Key
     */
    public static final String DEVICE_ID = "device_id";

    /**
     * SharedPreference 登录账号信息对应的 Key
     */
    public static final String ACCOUNT_INFO_KEY = "com.youdao.account_info";

    /**
     * 用于存储用户 profile 信息
     */
    public static final String ACCOUNT_PROFILE = "com.youdao.account_profile";
}
