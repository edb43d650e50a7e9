/*
 * Caches basic device facts in static fields so other code can read them without a Context. init
 * stores the context and records the default display's width and height, the telephony device id
 * and the API level, and the simple getters return those cached values. Until init has run, the
 * getters return the initial values: a 0x0 screen, an empty id and level 0. statusBarHeight is
 * separate: it measures from an Activity on first use and then reuses the stored number.
 */
package com.youdao.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class DeviceUtils {
	private static Context mContext = null;
	/**
	 * Stays 0x0 if init is never called or if the display size methods are missing, because that
	 * NoSuchMethodError is caught and ignored.
	 */
	private static Point  mScreenSize = new Point(0, 0);
	private static String mIMEI = "";
	private static int mAPILevel = 0;
	/**
	 * Zero doubles as "not measured yet" for statusBarHeight.
	 */
	private static int mStatusBarHeight = 0;
	
	private static final String TAG = "DeviceUtils";
	/**
	 * API-level numbers for comparison with sdk(), e.g. sdk() >= SdkVersion.ANDROID_4_0 holds on
	 * level 14 and above.
	 */
	public class SdkVersion {
		/**
	     * android 1.5
	     */
	    public static final int ANDROID_1_5 = 3;
	    
	    /**
	     * android 1.6
	     */
	    public static final int ANDROID_1_6 = 4;
	    
	    /**
	     * android 2.1
	     */
	    public static final int ANDROID_2_1 = 7;
	
	    /**
	     * android 2.2
	     */
	    public static final int ANDROID_2_2 = 8;

	    /**
	     * android 2.3.3
	     */
	    public static final int ANDROID_2_3_3 = 10;
	
	    /**
	     * android 3.0
	     */
	    public static final int ANDROID_3_0 = 11;
	    
	    /**
	     * android 3.1
	     */
	    public static final int ANDROID_3_1 = 12;
	    
	    /**
	     * android 3.2
	     */
	    public static final int ANDROID_3_2 = 13;
	    
	    /**
	     * android 4.0
	     */
	    public static final int ANDROID_4_0 = 14;
	    
	    /**
	     * android 4.0.3
	     */
	    public static final int ANDROID_4_0_3 = 15;
	
	    /**
	     * android 4.1.2
	     */
	    public static final int ANDROID_4_1_2 = 16;

	    /**
	     * android 4.2
	     */
	    public static final int ANDROID_4_2 = 17;
	}

	/**
	 * Returns false only for a null context, leaving earlier cached values untouched; otherwise it
	 * refreshes the cached fields and returns true.
	 */
	@SuppressLint("NewApi") public static boolean init(Context ct) {
		if (ct == null) return false;
		mContext = ct;
		
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		
		try {
			mScreenSize.x = wm.getDefaultDisplay().getWidth();
			mScreenSize.y = wm.getDefaultDisplay().getHeight();
		} catch (NoSuchMethodError e) {
		}

		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The getDeviceId result is stored as returned, replacing the "" default.
        mIMEI = tm.getDeviceId();

		mAPILevel = android.os.Build.VERSION.SDK_INT;

		return true;
	}
	
	public static int screenHeight() {
		return mScreenSize.y;
	}
	
	public static int screenWidth() {
		return mScreenSize.x;
	}
	
	public static String imei() {
		return mIMEI;
	}
	
	public static int sdk() {
		return mAPILevel;
	}
	
	public static int statusBarHeight(Activity ac) {
		// A measured top of 0 is indistinguishable from "unset", so in that case the frame is
		// measured again on every call.
		if (mStatusBarHeight == 0) {
			Rect frame = new Rect();
			Window window = ac.getWindow();
			// The visible frame starts just below the status bar, so its top edge is taken as the
			// bar height in pixels, e.g. a top of 50 yields 50.
			window.getDecorView().getWindowVisibleDisplayFrame(frame);
			mStatusBarHeight = frame.top;
			Log.d(TAG, "mStatusBarHeight: " + mStatusBarHeight);
			
			return mStatusBarHeight;
		} else {
			return mStatusBarHeight;
		}
	}

}
