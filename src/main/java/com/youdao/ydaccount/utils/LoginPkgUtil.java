package com.youdao.ydaccount.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class LoginPkgUtil {

    /**
     * The installed package's version name, or null when it is not installed.
     */
    public static String getPkgVersionName(Context context, String pkgName) {
        try {
            // Flags 0 fetch only basic package data, which includes versionName.
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
            // versionName is itself null when the package declares none, so null does not always
            // mean the package is missing.
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
