/*
 * Reads device facts for a Context: a device identifier, Wi-Fi and network state, screen rotation
 * and metrics, and dp, sp and pixel conversions. The identifier is resolved once per process and
 * kept in a static field. On first use it is loaded from a private preferences file. Failing that,
 * it comes from the telephony service and is replaced by a random UUID when empty or listed in an
 * optional check file. It is then saved back to preferences. The other methods are stateless
 * lookups on system services.
 */
package com.youdao.jssdk.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

public class YDDevice {

    /**
     * Process-wide cache. Once it is set, later calls return it without touching preferences,
     * telephony or the check file.
     */
    private static String mIMEI = null;

    public static String getIMEI(Context context) {
        File checkFile = null;
        return getIMEI(context, checkFile);
    }

    /**
     * The check file is opened only when it can be read. Any failure while opening leaves the
     * stream null, and the id is then used without the list check.
     */
    public static String getIMEI(Context context, File checkFile) {
        if (mIMEI == null) {
            InputStream is = null;
            if (checkFile != null) {
                try {
                    if (checkFile.canRead()) {
                        is = new FileInputStream(checkFile);
                    }
                } catch (Exception e) {
                    ;
                }
            }

            mIMEI = getIMEI(context, is);
        }
        return mIMEI;
    }

    /**
     * Lookup order is cache, then stored value, then telephony device id. Only a newly derived id
     * is written to preferences, so a stored value is reused across restarts.
     */
    public static String getIMEI(Context context, InputStream is) {
        if (mIMEI == null) {
            mIMEI = PrefsUtil.getIMEI(context, null);
            if (mIMEI == null) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                mIMEI = telephonyManager.getDeviceId();
                if (mIMEI == null || mIMEI.equals("")) {
                    mIMEI = UUID.randomUUID().toString();
                } else {
                    // A device id that appears in the check file is not used; a random UUID is
                    // taken instead.
                    if (checkIMEI(mIMEI, is)) {
                        mIMEI = UUID.randomUUID().toString();
                    }
                }
                PrefsUtil.setIMEI(context, mIMEI);
            }
        }
        return mIMEI;
    }

    /**
     * Returns true when any line of the stream equals the id, ignoring case; for example, a line
     * "abc123" matches id "ABC123". A read error stops the scan and keeps what was found so far.
     */
    private static boolean checkIMEI(String imei, InputStream input) {
        boolean ret = false;
        if (imei != null && input != null) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(input));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    if (imei.equalsIgnoreCase(line)) {
                        ret = true;
                        break;
                    }
                }
            } catch (Exception e) {
                ;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                        ;
                    }
                }
            }
        }
        return ret;
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    public static String getSSID(Context context) {
        String ret = null;
        WifiInfo wifiInfo = getWifiInfo(context);
        if (wifiInfo != null) {
            ret = wifiInfo.getSSID();
        }
        return ret;
    }

    public static String getMacAddress(Context context) {
        String ret = null;
        WifiInfo wifiInfo = getWifiInfo(context);
        if (wifiInfo != null) {
            ret = wifiInfo.getMacAddress();
        }
        return ret;
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isWifiConnected(Context context) {
        boolean ret = false;
        NetworkInfo active = getNetworkInfo(context);
        if (active != null) {
            // A Wi-Fi link that is still connecting already counts here, unlike
            // isNetworkConnected, which needs a finished connection.
            if (active.isConnected() || (active.getState() == NetworkInfo.State.CONNECTING)) {
                if (active.getType() == ConnectivityManager.TYPE_WIFI) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    public static boolean isNetworkConnected(Context context) {
        boolean ret = false;
        NetworkInfo active = getNetworkInfo(context);
        if (active != null) {
            ret = active.isConnected();
        }
        return ret;
    }

    @SuppressLint("NewApi")
    public static int getRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Before Froyo only getOrientation exists; both calls report the rotation of the default
        // display.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            return display.getOrientation();
        } else {
            return display.getRotation();
        }
    }

    /**
     * Takes metrics from the default display, whereas getResourceDisplayMetrics reads those of the
     * context's resources.
     */
    public static DisplayMetrics getDefaultDisplayMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    public static DisplayMetrics getResourceDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to nearest. At density 2.0, 10 dp
     * gives 20.5 and then 20, while 10.3 dp gives 21.1 and then 21.
     */
    public static int dip2px(Context context, float dpValue) {
        DisplayMetrics dm = getResourceDisplayMetrics(context);
        float scale = dm.density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Same rounding in reverse: 33 px at density 2.0 gives 16.5 + 0.5, so 17 dp.
     */
    public static int px2dip(Context context, float pxValue) {
        DisplayMetrics dm = getResourceDisplayMetrics(context);
        float scale = dm.density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Uses scaledDensity, which includes the user's font scale, instead of density.
     */
    public static int sp2px(Context context, float spValue) {
        DisplayMetrics dm = getResourceDisplayMetrics(context);
        float scale = dm.scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    /**
     * Unlike the other conversions, this returns an unrounded float.
     */
    public static float px2sp(Context context, float pxValue) {
        DisplayMetrics dm = getResourceDisplayMetrics(context);
        float scale = dm.scaledDensity;
        return pxValue / scale;
    }

    /**
     * Lazily opens the private "yddevice" preferences file and caches it in a volatile field. The
     * application context is used so the cache holds no Activity.
     */
    static class PrefsUtil {

        private static final String mNameSpace = "yddevice";
        private static final String TYPE_IMEI = "imei";

        private static volatile SharedPreferences mPrefs = null;

        private PrefsUtil() {
            // hide constructor
        }

        private static SharedPreferences getSharePreferences(Context context) {
            if (mPrefs == null) {
                mPrefs = context.getApplicationContext().getSharedPreferences(mNameSpace, Context.MODE_PRIVATE);
            }
            return mPrefs;
        }

        public static String getIMEI(Context context, String defValue) {
            return getSharePreferences(context).getString(TYPE_IMEI, defValue);
        }

        /**
         * commit writes synchronously, so the id is stored before this returns.
         */
        public static void setIMEI(Context context, String imei) {
            getSharePreferences(context).edit().putString(TYPE_IMEI, imei).commit();
        }
    }
}
