/*
 * Gathers device details for the push service: the active network kind as "none", "wifi" or
 * "mobile", the first IPv4 address that is not loopback, and a device id. The id is made once and
 * kept in the "NetEasePushService" preferences, so it stays the same across calls.
 */
package com.netease.pushservice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * 设备信息：网络类型、本机IP与设备UUID
 */
public class DeviceInfo
{
    private static final String LOGTAG = LogUtil.makeLogTag(DeviceInfo.class);

    public static String getNetworkType(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like having no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
        {
            return "none";
        }
        // Any connected network that is not Wi-Fi, ethernet for example, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static String getIp(Context context)
    {
        try
        {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress address : Collections.list(ni.getInetAddresses()))
                {
                    // A four-byte address is IPv4; the first one found in interface order wins.
                    // When none is found or the lookup fails, "" is returned.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4)
                    {
                        return address.getHostAddress();
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogUtil.e(LOGTAG, "get ip failed", e);
        }
        return "";
    }

    public static String getUUID(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("NetEasePushService", Context.MODE_PRIVATE);
        String uuid = prefs.getString("NETEASE_DEVICE_UUID", null);
        if (uuid == null)
        {
            // A random UUID with its dashes removed, 32 hex characters, is stored once and reused
            // after that.
            uuid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("NETEASE_DEVICE_UUID", uuid).commit();
        }
        return uuid;
    }
}
