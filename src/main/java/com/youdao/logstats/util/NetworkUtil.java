/*
 * Reads the active network from ConnectivityManager to answer three questions: is the device
 * connected, is that connection Wi-Fi, and what short label describes it. Each method queries the
 * system services again on every call and keeps no state. The Context passed in must be able to
 * supply those services.
 */
package com.youdao.logstats.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class NetworkUtil {

    /**
     * True only when an active network exists and reports itself connected. A null active network
     * counts as no connection.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWiFi(Context context) {
        // Starts as true and is cleared when no active network is connected or its type is not
        // Wi-Fi. The result is therefore true only for a connected Wi-Fi network.
        boolean isWiFi = true;

        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
            if (mNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                isWiFi = false;
            }
        } else {
            isWiFi = false;
        }

        return isWiFi;
    }

    /**
     * Returns the Wi-Fi network name, "2G", "3G" or "4G" for the mobile subtypes listed, the
     * system's subtype or type name for anything else, or "unknown" when nothing is connected.
     */
    public static String getNetworkClass(Context context) {
        String networkClass;

        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
            switch (mNetworkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                        // A quoted SSID has its quotes removed: "Office" with quotes is 8
                        // characters long, and substring(1, 7) gives Office.
                        if (wifiInfo.getSSID().startsWith("\"") && wifiInfo.getSSID().endsWith("\"")) {
                            networkClass = wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1);
                        } else {
                            networkClass = wifiInfo.getSSID();
                        }
                        break;
                    }

                // When the SSID is missing or empty, the Wi-Fi case reaches no break, so control
                // continues here and the label comes from the subtype switch below.
                case ConnectivityManager.TYPE_MOBILE:
                    switch (mNetworkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            networkClass = "2G";
                            break;

                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            networkClass = "3G";
                            break;

                        case TelephonyManager.NETWORK_TYPE_LTE:
                            networkClass = "4G";
                            break;

                        // Any subtype not listed above is labelled with its system subtype name.
                        default:
                            networkClass = mNetworkInfo.getSubtypeName();
                    }
                    break;

                // Connected networks of any other type, such as Ethernet, are labelled with the
                // system type name.
                default:
                    networkClass = mNetworkInfo.getTypeName();
            }
        } else {
            networkClass = "unknown";
        }

        return networkClass;
    }
}
