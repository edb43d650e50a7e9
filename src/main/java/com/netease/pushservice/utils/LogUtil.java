/*
 * Sends Android log output through one static level shared by every caller, so setLevel changes
 * the output app-wide. Each method writes only when level reaches its threshold.
 */
package com.netease.pushservice.utils;

import android.util.Log;

/**
 * 日志工具：级别 0 关闭，1 错误，2 加信息，3 加调试
 */
public class LogUtil
{
    /**
     * The default of 1 prints only e calls until setLevel raises it. Any value below 1 silences
     * every method.
     */
    private static int level = 1;

    public static String makeLogTag(Class<?> cls)
    {
        // For FileUtil this gives "PushService_FileUtil".
        return "PushService_" + cls.getSimpleName();
    }

    public static void setLevel(int level)
    {
        LogUtil.level = level;
    }

    public static void d(String tag, String msg)
    {
        if (level >= 3)
        {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr)
    {
        if (level >= 3)
        {
            Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg)
    {
        if (level >= 2)
        {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg)
    {
        if (level >= 1)
        {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr)
    {
        if (level >= 1)
        {
            Log.e(tag, msg, tr);
        }
    }
}
