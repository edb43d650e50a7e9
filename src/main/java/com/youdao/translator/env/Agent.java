/*
 * Gathers device and app details once at construction and serves them to callers, mainly as pieces
 * of URL query strings. The constructor reads the display metrics and package info, then loads or
 * creates the stored device id, then loads or stores the vendor; model and mid are prepared
 * earlier by field initializers. getCommonInfo and getCommonInfoWithoutAnd build their strings on
 * the first call and cache them, while getCommonInfoWithoutImei rebuilds on every call. network
 * asks the connectivity service again on each call.
 */
package com.youdao.translator.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.youdao.TranslatorApplication;
import com.youdao.translator.common.utils.DeviceUtils;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.utils.PreferenceUtil;
import com.youdao.translator.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Agent {
    private TelephonyManager telManager;
    private ConnectivityManager connManager;
    private SharedPreferences mPrefs;
    /**
     * Field initializers run before the constructor body, so mid and model exist before any init
     * method runs.
     */
    private String mid = encode(Build.VERSION.RELEASE);
    private String model = escapeSource(Build.MODEL);
    private String imei;
    private String abtest;
    private String vendor;
    private String screen;
    private String systemLanguage;
    /**
     * Query fragments cached after their first build, so later changes to the values they contain
     * are not reflected.
     */
    private String commonInfo;
    private String commonInfoWithoutAnd;

    private PackageInfo packageInfo;
    private int screenWidth;
    private int screenHeight;

    private Context mContext;

    /**
     * mPrefs must be assigned before initIMEI, which reads and writes the stored id through it.
     */
    Agent(Context context) {
        this.mContext = context;
        mPrefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        initMisc();
        initIMEI();
        initVendor();
    }

    /**
     * Each value passes through URLEncoder.encode with the platform default charset; abtest is
     * added only when non-empty at the time of the first call.
     */
    public String getCommonInfo() {
        if (commonInfo == null) {
            StringBuffer url = new StringBuffer();
            url.append("&model=").append(URLEncoder.encode(model()));
            url.append("&mid=").append(URLEncoder.encode(mid()));
            url.append("&imei=").append(URLEncoder.encode(imei()));
            url.append("&vendor=").append(URLEncoder.encode(vendor()));
            url.append("&screen=").append(URLEncoder.encode(screen()));
            url.append("&version=").append(URLEncoder.encode(version()));
            url.append("&keyfrom=").append(URLEncoder.encode(keyFrom()));
            if (!TextUtils.isEmpty(abtest)) {
                url.append("&abtest=").append(URLEncoder.encode(abtest()));
            }
            commonInfo = url.toString();
        }
        return commonInfo;
    }

    /**
     * Rebuilt on every call; the imei key is sent with an empty value.
     */
    public String getCommonInfoWithoutImei() {
        StringBuffer url = new StringBuffer();
        url.append("&model=").append(URLEncoder.encode(model()));
        url.append("&mid=").append(URLEncoder.encode(mid()));
        url.append("&vendor=").append(URLEncoder.encode(vendor()));
        url.append("&screen=").append(URLEncoder.encode(screen()));
        url.append("&version=").append(URLEncoder.encode(version()));
        url.append("&keyfrom=").append(URLEncoder.encode(keyFrom()));
        url.append("&imei=");
        if (!TextUtils.isEmpty(abtest)) {
            url.append("&abtest=").append(URLEncoder.encode(abtest()));
        }
        return url.toString() ;
    }

    /**
     * Encodes with UTF-8 and returns null only if that charset is reported unsupported.
     */
    public String getEncodedImei() {
        String encodedImei = null;
        try {
            encodedImei = URLEncoder.encode(imei(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedImei;
    }

    /**
     * Same fields as getCommonInfo but without the leading & and without keyfrom, so it can start
     * a query string.
     */
    public String getCommonInfoWithoutAnd() {
        if (commonInfoWithoutAnd == null) {
            StringBuffer url = new StringBuffer();
            url.append("model=").append(URLEncoder.encode(model()));
            url.append("&mid=").append(URLEncoder.encode(mid()));
            url.append("&imei=").append(URLEncoder.encode(imei()));
            url.append("&vendor=").append(URLEncoder.encode(vendor()));
            url.append("&screen=").append(URLEncoder.encode(screen()));
            url.append("&version=").append(URLEncoder.encode(version()));
            if (!TextUtils.isEmpty(abtest)) {
                url.append("&abtest=").append(URLEncoder.encode(abtest()));
            }
            commonInfoWithoutAnd = url.toString();
        }
        return commonInfoWithoutAnd;
    }


    public String imei() {
        return imei;
    }

    /**
     * IMEI匿名化处理方式应该避免被猜测出IMEI原码，因此只取前面部分内容
     */
    public String mayAnonyImei() {
        String result;
        // When saving of OCR pictures is allowed the stored id is returned unchanged; otherwise
        // its tail is cut.
        if(PreferenceSetting.getInstance().isAllowSaveOcrpic()) {
            result = imei;
        }  else {
            final int NUM_CHARS_KEPT = 3;  // 去掉末尾三位字符
            final String PREFIX        = "ANONY";
            // Example: a 15-character id keeps its first 12 characters, giving ANONY followed by
            // them; an id of three or fewer characters yields just ANONY.
            int keptlen = imei.length() - NUM_CHARS_KEPT;
            if (keptlen < 0) {
                keptlen = 0;  // 全部删除
            }
            result = PREFIX + imei.substring(0, keptlen);
        }
        return result;
    }

    private String getSSID() {
        return null;
    }

    public String ssid() {
        return getSSID();
    }

    public String abtest() {
        return abtest;
    }

    public PackageInfo pkgInfo() {
        return packageInfo;
    }

    public String version() {
        return packageInfo.versionName;
    }

    public String screen() {
        return screen;
    }

    public int screenWidth() {
        return screenWidth;
    }

    public int screenHeight() {
        return screenHeight;
    }

    public String vendor() {
        return vendor;
    }

    public String mid() {
        return mid;
    }

    public String model() {
        return model;
    }

    public String systemLanguage() {
        return systemLanguage;
    }

    public String UA() {
        return "android";
    }

    /**
     * Returns unknown when the service or an active network is missing, and wifi for WiFi; for
     * mobile, unknown or 2g for the named subtypes and 3g for every other subtype; any other type
     * returns the platform's type name.
     */
    public String network() {
        if(connManager == null) {
            return "unknown";
        }

        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        if (netInfo == null) {
            return "unknown";
        }

        switch (netInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                switch (netInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        return "unknown";
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return "2g";
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return "2g";
                    // 部分国内的3G
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return "3g";
                    default:
                        return "3g";
                }
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            default:
                return netInfo.getTypeName();
        }
    }

    /**
     * The result is "fanyi." followed by the package versionName and ".android".
     */
    public String keyFrom() {
        return "fanyi." + version() + ".android";
    }

    /**
     * Keeps ASCII letters, digits and the characters . _ - /, turns spaces into underscores and
     * drops everything else; e.g. "Model 5 (X)" becomes "Model_5_X".
     */
    private String escapeSource(String src) {
        StringBuilder result = new StringBuilder();
        for (char c : src.toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                result.append(c);
            } else if (c >= 'A' && c <= 'Z') {
                result.append(c);
            } else if (c >= '0' && c <= '9') {
                result.append(c);
            } else if (c == '.' || c == '_' || c == '-' || c == '/') {
                result.append(c);
            } else if (c == ' ') {
                result.append('_');
            }
        }
        return result.toString();
    }

    private void initMisc() {
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

        }

        // screen is width then height in pixels joined by x, e.g. 1080x1920.
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screen = dm.widthPixels + "x" + dm.heightPixels;
        systemLanguage = Utils.getCurrentSystemLanguage();
    }

    /**
     * Any exception, including one from a null input, leaves the empty string as the result.
     */
    private String encode(String str) {
        String res = "";
        try {
            res = URLEncoder.encode(str, "utf-8");
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * The id is read from the package-named preferences under deviceId; only when it is empty is
     * it fetched from DeviceUtils and written back with commit, so later instances reuse the
     * stored value.
     */
    private void initIMEI() {
        String id = mPrefs.getString("deviceId", "");
        if (StringUtils.isEmpty(id)) {
            id = DeviceUtils.getDevicesId(TranslatorApplication.getInstance());
            mPrefs.edit().putString("deviceId", id).commit();
        }
        imei = id;
    }

    /**
     * An empty or missing stored vendor is replaced by a fixed default, which is saved so later
     * reads return it.
     */
    private void initVendor() {
        vendor = PreferenceUtil.getString("translator_vendor", null);
        if (TextUtils.isEmpty(vendor)) {
            vendor = "wandoujia";
            PreferenceUtil.putString("translator_vendor", vendor);
        }
        if (TextUtils.isEmpty(vendor)) {
            vendor = "EMPTY_VENDOR";
        }
    }
}
