package com.youdao.translator.common.utils;

import android.util.Log;

import com.youdao.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * define some log interface on top of android.util.Log;
 * writing to a log file is switched off.
 */

public class YLog {
    private static final int LOG_LEVEL_VERBOSE = 0;
    private static final int LOG_LEVEL_DEBUG = 1;
    private static final int LOG_LEVEL_ERROR = 2;
    private static final int LOG_LEVEL_EXCEPTION = 3;

    /**
     * Indexed by the LOG_LEVEL_* constants 0 to 3, so the order must match them.
     */
    private static final String[] LOG_FILE_NAME = {
            "log_v",
            "log_d",
            "log_e",
            "exception"
    };

    private static final String FILE_EXTENSION = ".txt";
    /**
     * Size limit of one log file, in KB.
     */
    private static final int FILE_LIMIT = 200;


    private static final String LOG_FORMAT = "[%s(%d)]%s"; // file, line number, log
    private static final String APP_TAG = "YoudaoTranslator";

    private static final int LOG_LEVEL = LOG_LEVEL_VERBOSE;

    private static final boolean SHOW_IN_LOG_FILE = false;
    private static final boolean SHOW_IN_LOGCAT = true;

    private static final int LOG_FILE_CYCLE = 10;
    private static String mLogFilePath = null;


    /**
     * Set the absolute path of the directory where the log file will store
     *
     * @param path the absolute path of the directory
     */
    public static void SetLogFilePath(String path) {
        mLogFilePath = path;
    }

    /**
     * Send a VERBOSE Log message
     *
     * @param msg The message to display in the Log
     */
    public static boolean v(String msg) {
        if (check(LOG_LEVEL_VERBOSE)) {
            LOG(msg, LOG_LEVEL_VERBOSE);
            return true;
        }
        return false;
    }

    /**
     * Send a DEBUG Log message
     *
     * @param msg The message to display in the Log
     */
    public static boolean d(String msg) {
        if (!check(LOG_LEVEL_DEBUG)) {
            return false;
        }
        LOG(msg, LOG_LEVEL_DEBUG);
        return true;
    }

    /**
     * Send a ERROR Log message
     *
     * @param msg The message to display in the Log
     */
    public static boolean e(String msg) {
        if (!check(LOG_LEVEL_ERROR)) {
            return false;
        }
        LOG(msg, LOG_LEVEL_ERROR);
        return true;
    }

    /**
     * Send a EXCEPTION Log message
     *
     * @param throwable      the exception thrown
     * @param addtionalInfo  the Additional info you want to display
     * @param stackTraceLine the number of line of the stack trace
     */
    public static boolean exception(Throwable throwable, String addtionalInfo, int stackTraceLine) {
        if (!check(LOG_LEVEL_EXCEPTION)) {
            return false;
        }

        // One slot for the throwable, one for the optional info, and stackTraceLine frames. A
        // negative stackTraceLine can give a negative size and throw; when the stack is shorter
        // than stackTraceLine, the trailing slots stay null and are logged as "null".
        String[] info = new String[stackTraceLine + 1 + ((addtionalInfo != null) ? 1 : 0)];
        int index = 0;
        if (addtionalInfo != null) {
            info[index++] = addtionalInfo;
        }
        info[index++] = throwable.toString();
        if (stackTraceLine > 0) {
            StackTraceElement[] STEs = throwable.getStackTrace();
            for (int i = 0; i < stackTraceLine && i < STEs.length; ++i) {
                info[index++] = STEs[i].toString();
            }
        }

        return LOG(info, LOG_LEVEL_EXCEPTION);
    }

    private static File getFile(int level) {
        if ((mLogFilePath == null)
                || (level < 0) || (level >= LOG_FILE_NAME.length)) {
            return null;
        }
        String directory = mLogFilePath;
        // An empty path throws StringIndexOutOfBoundsException here.
        if (directory.charAt(directory.length() - 1) != '/') {
            directory += "/";
        }

        File file = new File(directory);
        if (!file.exists()) {
            file.mkdirs();
        }
        if (!file.exists()) {
            return null;
        }

        int index;
        // Rotates over up to 10 files per level, such as log_e0.txt to log_e9.txt, and picks the
        // first one that is missing or under 200 KB.
        for (index = 0; index < LOG_FILE_CYCLE; ++index) {
            file = new File(directory
                    + LOG_FILE_NAME[level]
                    + String.format(Locale.getDefault(), "%d", index)
                    + FILE_EXTENSION);
            if ((!file.exists()) || (Utils.getFileLength(file) < FILE_LIMIT * 1024)) {
                break;
            }
        }
        // When all 10 are full, file 0 is deleted and started again, so older logs are lost
        // instead of the directory growing.
        if (index >= LOG_FILE_CYCLE) {
            directory = directory + LOG_FILE_NAME[level] + "0" + FILE_EXTENSION;
            file = new File(directory);
            file.delete();
        } else {
            directory = directory
                    + LOG_FILE_NAME[level]
                    + String.format(Locale.getDefault(), "%d", index)
                    + FILE_EXTENSION;
        }
        file = new File(directory);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                return null;
            }
        }
        return new File(directory);
    }

    private static boolean check(int level) {
        // Always false, so v, d, e and exception never log and always return false.
        return false;
    }

    private static boolean LOG(String msg, int level) {
        String[] info = {msg};
        return LOG(info, level);
    }

    private static boolean LOG(String[] info, int level) {
        int logNum = info.length;

        StackTraceElement[] stes = new Throwable().getStackTrace();
        int pos = 0;
        // check whether the log operation comes from YLog
        while (stes[pos].getClassName().endsWith("com.youdao.translator.common.utils.YLog")) {
            ++pos;
        }

        StackTraceElement ste = stes[pos];

        FileOutputStream fos = null;
        boolean operationWriteToFile = false;

        for (int index = 0; index < logNum; ++index) {
            String logString = String.format(Locale.getDefault(), LOG_FORMAT, ste.getFileName(),
                    ste.getLineNumber(), info[index]);
            switch (level) {
                case LOG_LEVEL_VERBOSE:
                    android.util.Log.v(APP_TAG, logString);
                    break;
                case LOG_LEVEL_DEBUG:
                    android.util.Log.d(APP_TAG, logString);
                    break;
                case LOG_LEVEL_ERROR:
                    // ERROR level is written at warn priority, and EXCEPTION at error priority.
                    android.util.Log.w(APP_TAG, logString);
                    break;
                case LOG_LEVEL_EXCEPTION:
                    android.util.Log.e(APP_TAG, logString);
                    break;
                default:
                    android.util.Log.i(APP_TAG, logString + "(unkown level)");
                    break;
            }

            // operationWriteToFile is never set true, so fos stays null and nothing is written to
            // file.
            if (operationWriteToFile) {
                String toStore = Utils.getCurrentTimeString("[yyyy-MM-dd hh:mm:ss]") + logString + "\n";
                try {
                    fos.write(toStore.getBytes());
                } catch (IOException e) {
                }
            }
        }
        if (operationWriteToFile) {
            try {
                fos.close();
            } catch (IOException e) {
            }
        }

        return true;
    }
}
