/*
 * Stores small text data in named files under one shared folder on external storage, in two
 * layouts. Property files hold each value as its character codes in binary, written by
 * writeProperty and decoded by getProperty. Value files hold a set of strings as property keys
 * with empty values, read by getValues and written by writeValue or writeValues. Every write first
 * loads the whole file through getAllProperties, changes it in memory, then rewrites the file
 * through store. getFile resolves every name and creates the folder when it is absent.
 */
package com.netease.pushservice.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * 推送数据文件：属性文件（值以二进制串保存）与值列表文件，放在外部存储的公共目录，供各应用的服务共用
 */
public class FileUtil
{
    private static final String LOGTAG = LogUtil.makeLogTag(FileUtil.class);

    /**
     * The result of mkdirs is not checked, so a folder that cannot be created is only noticed when
     * the file is later read or written.
     */
    private static File getFile(String fileName)
    {
        File dir = new File(Environment.getExternalStorageDirectory(), "netease/pushservice");
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }

    public static boolean dataFileExists(String fileName)
    {
        return getFile(fileName).exists();
    }

    public static void deleteFile(String fileName)
    {
        getFile(fileName).delete();
    }

    /**
     * Returns null both when the file is absent and when loading it throws, so callers treat an
     * unreadable file the same as a missing one.
     */
    public static Properties getAllProperties(String fileName)
    {
        File file = getFile(fileName);
        if (!file.exists())
        {
            return null;
        }
        Properties pt = new Properties();
        InputStream in = null;
        try
        {
            in = new FileInputStream(file);
            pt.load(in);
        }
        catch (IOException e)
        {
            LogUtil.e(LOGTAG, "read " + fileName + " failed", e);
            return null;
        }
        finally
        {
            close(in);
        }
        return pt;
    }

    /**
     * @return 解码后的值，文件或键不存在时为 null
     */
    public static String getProperty(String fileName, String key)
    {
        Properties pt = getAllProperties(fileName);
        // A key that is present with an empty stored value is not null here; it decodes to an
        // empty string.
        if (pt == null || pt.getProperty(key) == null)
        {
            return null;
        }
        return binary2str(pt.getProperty(key));
    }

    public static void writeProperty(String fileName, String key, String value)
    {
        Properties pt = getAllProperties(fileName);
        if (pt == null)
        {
            pt = new Properties();
        }
        // The other keys survive because pt was loaded from the file. A value of "ab" is stored as
        // "1100001 1100010".
        pt.setProperty(key, str2binary(value));
        store(fileName, pt);
    }

    /**
     * @return 文件中的全部值，文件不存在时为 null
     */
    public static Set<String> getValues(String fileName)
    {
        Properties pt = getAllProperties(fileName);
        if (pt == null)
        {
            return null;
        }
        // Only the keys are returned, so a value written twice appears once.
        Set<String> values = new HashSet<String>();
        for (String name : pt.stringPropertyNames())
        {
            values.add(name);
        }
        return values;
    }

    public static void writeValue(String fileName, String value)
    {
        Set<String> values = getValues(fileName);
        if (values == null)
        {
            values = new HashSet<String>();
        }
        values.add(value);
        writeValues(fileName, values);
    }

    public static void writeValues(String fileName, Set<String> values)
    {
        // Starts from empty Properties, so the file is replaced by exactly this set and anything
        // not in it is dropped.
        Properties pt = new Properties();
        for (String value : values)
        {
            pt.setProperty(value, "");
        }
        store(fileName, pt);
    }

    private static void store(String fileName, Properties pt)
    {
        OutputStream out = null;
        try
        {
            // FileOutputStream truncates the file before writing. An IOException is only logged,
            // so callers get no sign that the write failed.
            out = new FileOutputStream(getFile(fileName));
            pt.store(out, null);
        }
        catch (IOException e)
        {
            LogUtil.e(LOGTAG, "write " + fileName + " failed", e);
        }
        finally
        {
            close(out);
        }
    }

    /**
     * Writes each UTF-16 char in binary without leading zeros, separated by single spaces. For
     * example 'a' is 97 and becomes "1100001". An empty string gives "".
     */
    static String str2binary(String str)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++)
        {
            if (i > 0)
            {
                sb.append(' ');
            }
            sb.append(Integer.toBinaryString(str.charAt(i)));
        }
        return sb.toString();
    }

    /**
     * Returns "" for null. Empty pieces from extra spaces are skipped, and a piece that is not
     * base-2 makes parseInt throw NumberFormatException.
     */
    public static String binary2str(String binary)
    {
        StringBuilder sb = new StringBuilder();
        if (binary != null)
        {
            for (String bits : binary.trim().split(" "))
            {
                if (bits.length() > 0)
                {
                    sb.append((char) Integer.parseInt(bits, 2));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Skips null, so the finally blocks can call it even when opening the stream failed. A failure
     * to close is only logged.
     */
    private static void close(java.io.Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (IOException e)
            {
                LogUtil.e(LOGTAG, "close failed", e);
            }
        }
    }
}
