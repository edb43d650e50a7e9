/*
 * Wraps the "NetEasePushService" shared preferences as string settings. Each construction copies
 * every non-null meta-data entry whose key starts with NETEASE_ into the preferences as a string,
 * so those values overwrite any earlier setProperty value under the same key. The second
 * constructor then also stores a host and port. getProperty returns a fixed text instead of null
 * for missing keys.
 */
package com.netease.pushservice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * SDK配置：保存在 "NetEasePushService" 配置中（服务从中读取服务器地址、端口、SDK版本与key），
 * 应用 meta-data 中以 NETEASE_ 开头的项（如 NETEASE_DOMAIN）在初始化时写入
 */
public class ConfigManager
{
    private static final String LOGTAG = LogUtil.makeLogTag(ConfigManager.class);

    private static final String NOT_EXIST = "value not exist.";

    private SharedPreferences prefs;

    public ConfigManager(Context context)
    {
        prefs = context.getSharedPreferences("NetEasePushService", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null)
            {
                for (String key : metaData.keySet())
                {
                    // Non-string meta-data values, such as numbers or booleans, are stored as
                    // their String.valueOf text.
                    if (key.startsWith("NETEASE_") && metaData.get(key) != null)
                    {
                        editor.putString(key, String.valueOf(metaData.get(key)));
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package info cannot be read, nothing is copied, but the commit still runs and
            // earlier values stay.
            LogUtil.e(LOGTAG, "read meta-data failed", e);
        }
        // commit writes to disk synchronously before the constructor returns.
        editor.commit();
    }

    public ConfigManager(String domain, int port, Context context)
    {
        this(context);
        // Runs after the meta-data copy, so these host and port values win over meta-data under
        // the same keys; the port is stored as an int.
        prefs.edit().putString("NETEASE_POMELO_HOST", domain).putInt("NETEASE_POMELO_PORT", port).commit();
    }

    /**
     * @return 配置值，不存在时为 "value not exist."
     */
    public String getProperty(String key)
    {
        // Callers must test for the "value not exist." text, since a missing key never yields
        // null.
        return prefs.getString(key, NOT_EXIST);
    }

    public void setProperty(String key, String value)
    {
        prefs.edit().putString(key, value).commit();
    }
}
