/*
 * Compares getSdkVersion against Build.VERSION_CODES constants. Each "newer" check uses strict
 * greater-than, so isNewerThanV14 first holds on API 15.
 */
package com.youdao.ocr.utils;

import android.content.Context;
import android.os.Build;

public final class SdkVersionUtils {

	public static boolean isNewerThanV3() {
		return getSdkVersion() > Build.VERSION_CODES.CUPCAKE;
	}

	/**
	 * 判断系统版本是否小于11
	 * @return 版本号小于11时为 true
     */
	public static boolean isOlderThanV11() {
		return getSdkVersion() < Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isNewerThanV13() {
		return getSdkVersion() > Build.VERSION_CODES.HONEYCOMB_MR2;
	}


	public static boolean isNewerThanV14() {
		return getSdkVersion() > Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isNewerThanV18() {
		return getSdkVersion() > Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/**
	 * Always false, whatever context is passed.
	 */
	public static boolean isTablet(Context context) {
		return false;
	}

	/**
	 * 获取当前机器的 安卓版本号
	 * @return SDK 版本号，获取失败时为 0
     */
	public static int getSdkVersion() {
		// If the read fails, 0 is returned, which makes every isNewer check false and
		// isOlderThanV11 true.
		int sdkInt = 0;
		try {
			sdkInt = Build.VERSION.SDK_INT;
		} catch (Exception e) {
			// ignore
		}
		return sdkInt;
	}
}
