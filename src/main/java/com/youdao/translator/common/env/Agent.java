/*
 * Collects device and app identity (OS release, model, device id, vendor, screen size, app
 * version) once at construction and formats it for requests. The constructor fills the fields in
 * order. The getCommonInfo variants then join them into URL query fragments or a map, with each
 * value URL-encoded, and two of those strings are cached after their first build. The device id is
 * kept in the package-named preferences, and mayAnonyImei asks PreferenceSetting whether to hide
 * part of it. network() reads the live connection on every call instead of caching.
 */
package com.youdao.translator.common.env;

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
import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.common.utils.PreferenceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Agent {
    private Context mContext;
    private SharedPreferences mPrefs;

    private PackageInfo packageInfo;

    private int screenWidth;
    private int screenHeight;
    private String screen;
    private String vendor;
    private String mid;
    private String model;
    private String systemLanguage;
    /**
     * Built lazily by getCommonInfo and getCommonInfoWithoutAnd and then returned unchanged, so
     * later changes to the fields are not reflected.
     */
    private String commonInfo;
    private String commonInfoWithoutAnd;
    private String imei;
    private String abtest;

    /**
     * The init calls need mContext and mPrefs set first, because initMisc reads the context and
     * initIMEI reads the device id from mPrefs.
     */
    Agent(Context context) {
        this.mContext = context;
        this.mPrefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        this.mid = encode(Build.VERSION.RELEASE);
        // escapeSource removes characters that are unsafe in a query, e.g. a model of "Pixel 4
        // (XL)" becomes "Pixel_4_XL".
        this.model = escapeSource(Build.MODEL);
        initMisc();
        initIMEI();
        initVendor();
    }

    /**
     * The result starts with "&" so it can be appended after existing parameters, and abtest is
     * added only when it is non-empty.
     */
    public String getCommonInfo() {
        if (commonInfo == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("&model=").append(URLEncoder.encode(model()));
            sb.append("&mid=").append(URLEncoder.encode(mid()));
            sb.append("&imei=").append(URLEncoder.encode(imei()));
            sb.append("&vendor=").append(URLEncoder.encode(vendor()));
            sb.append("&screen=").append(URLEncoder.encode(screen()));
            sb.append("&version=").append(URLEncoder.encode(version()));
            sb.append("&keyfrom=").append(URLEncoder.encode(keyFrom()));
            if (!TextUtils.isEmpty(abtest)) {
                sb.append("&abtest=").append(URLEncoder.encode(abtest()));
            }
            commonInfo = sb.toString();
        }
        return commonInfo;
    }

    /**
     * Built fresh on every call; the values are already URL-encoded, so callers must not encode
     * them again.
     */
    public Map<String, String> getCommonInfoMap() {
    	Map<String, String> commonIfno = new HashMap<String, String>();
    	commonIfno.put("model", URLEncoder.encode(model()));
    	commonIfno.put("mid", URLEncoder.encode(mid()));
    	commonIfno.put("imei", URLEncoder.encode(imei()));
    	commonIfno.put("vendor", URLEncoder.encode(vendor()));
    	commonIfno.put("screen", URLEncoder.encode(screen()));
    	commonIfno.put("version", URLEncoder.encode(version()));
    	commonIfno.put("keyfrom", URLEncoder.encode(keyFrom()));
    	if (!TextUtils.isEmpty(abtest)) {
    		commonIfno.put("abtest", URLEncoder.encode(abtest()));
    	}
    	return commonIfno;
    }
    
	public String getCommonInfoWithoutImei() {
		StringBuffer sb = new StringBuffer();
		sb.append("&model=").append(URLEncoder.encode(model()));
		sb.append("&mid=").append(URLEncoder.encode(mid()));
		sb.append("&vendor=").append(URLEncoder.encode(vendor()));
		sb.append("&screen=").append(URLEncoder.encode(screen()));
		sb.append("&version=").append(URLEncoder.encode(version()));
		sb.append("&keyfrom=").append(URLEncoder.encode(keyFrom()));
		// The imei parameter is included but left without a value.
		sb.append("&imei=");

		if (!TextUtils.isEmpty(abtest)) {
			sb.append("&abtest=").append(URLEncoder.encode(abtest()));
		}
		return sb.toString();
	}

	/**
	 * Returns null if UTF-8 encoding is reported as unsupported.
	 */
	public String getEncodedImei(){
    	String encodedImei = null;
		try {
			encodedImei = URLEncoder.encode(imei(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodedImei;
	}

    /**
     * Unlike getCommonInfo, this starts without "&" and leaves out keyfrom, so it can open a query
     * string.
     */
    public String getCommonInfoWithoutAnd() {
    	if (commonInfoWithoutAnd == null) {
    		StringBuffer sb = new StringBuffer();
    		sb.append("model=").append(URLEncoder.encode(model()));
    		sb.append("&mid=").append(URLEncoder.encode(mid()));
    		sb.append("&imei=").append(URLEncoder.encode(imei()));
    		sb.append("&vendor=").append(URLEncoder.encode(vendor()));
    		sb.append("&screen=").append(URLEncoder.encode(screen()));
    		sb.append("&version=").append(URLEncoder.encode(version()));
			if (!TextUtils.isEmpty(abtest)) {
				sb.append("&abtest=").append(URLEncoder.encode(abtest()));
			}
    		commonInfoWithoutAnd = sb.toString();
    	}
    	return commonInfoWithoutAnd;
    }

    public String imei() {
        return imei;
    }

    /**
     * When saving OCR pictures is not allowed, the id gets an "ANONY" prefix and loses its last
     * three characters, e.g. "123456789" gives "ANONY123456"; an id shorter than three characters
     * becomes just "ANONY".
     */
    public String mayAnonyImei() {
        String res;
        if (PreferenceSetting.getInstance().isAllowSaveOcrpic())
            res = imei;
        else {
            int idkeptlen = imei.length() - 3;
            if (idkeptlen < 0)
                idkeptlen = 0;
            res = "ANONY" + imei.substring(0, idkeptlen);
        }
        return res;
    }

	private String getSSID() {
        return null;
    }

    public String ssid() {
        return getSSID();
    }

    /**
     * Maps the active connection to a label. No connection gives "unknown", Wi-Fi gives "wifi",
     * GPRS or EDGE gives "2g", and every other known mobile subtype gives "3g", so LTE also
     * reports "3g". Any other connection type returns the platform's type name.
     */
    public String network() {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager == null ? null : connManager.getActiveNetworkInfo();
        if (netInfo == null) {
            return "unknown";
        }

        switch (netInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                switch (netInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        return "unknown";
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return "2g";
                    default:
                        return "3g";
                }
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            default:
                return netInfo.getTypeName();
        }
    }

    public String abtest() {
    	return abtest;
    }

    public PackageInfo pkgInfo() {
    	return packageInfo;
    }


    /**
     * Depends on initMisc having found the package info.
     */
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
     * For example, version "3.3.0" yields "fanyi.3.3.0.android".
     */
    public String keyFrom() {
        return "fanyi." + version() + "." + UA();
    }

    /**
     * Keeps ASCII letters, digits and . _ - /, turns spaces into underscores and drops every other
     * character.
     */
    private String escapeSource(String src) {
        StringBuilder sb = new StringBuilder();
        for (char c : src.toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                sb.append(c);
                continue;
            }
            if (c >= 'A' && c <= 'Z') {
                sb.append(c);
                continue;
            }
            if (c >= '0' && c <= '9') {
                sb.append(c);
                continue;
            }
            if (c == '.' || c == '_' || c == '-' || c == '/') {
                sb.append(c);
                continue;
            }
            if (c == ' ') {
                sb.append('_');
                continue;
            }
        }
        return sb.toString();
    }

    private void initMisc() {
        try {
            PackageManager pm = mContext.getPackageManager();
            packageInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Formatted as width x height in pixels, e.g. "1080x1920", for the screen parameter.
        screen = dm.widthPixels + "x" + dm.heightPixels;
        systemLanguage = LanguageUtils.getCurrentSystemLanguage();
    }

    /**
     * Returns an empty string instead of throwing when encoding fails.
     */
    private String encode(String value) {
        String res = "";
        try {
            res = URLEncoder.encode(value, "utf-8");
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * The id is generated only when none is stored, then saved with apply, so later launches reuse
     * the same value.
     */
    private void initIMEI() {
    	String deviceId = mPrefs.getString(DEVICEID_KEY, "");
    	if (TextUtils.isEmpty(deviceId)) {
    		deviceId = DeviceUtils.getDevicesId(TranslatorApplication.getInstance());
			mPrefs.edit().putString(DEVICEID_KEY, deviceId).apply();
    	}
    	imei = deviceId;
    }

    /**
     * A missing stored vendor is replaced by a fixed default and saved. The second check only
     * covers the case where that default is empty.
     */
    private void initVendor() {
        vendor = PreferenceUtils.getString(VENDOR_KEY, null);
        if (TextUtils.isEmpty(vendor)) {
            vendor = "baidu";
            PreferenceUtils.putString(VENDOR_KEY, vendor);
        }
        if (TextUtils.isEmpty(vendor)) {
            vendor = "EMPTY_VENDOR";
        }
    }

    private static final String DEVICEID_KEY = "deviceId";
    private static final String VENDOR_KEY = "translator_vendor";
}
