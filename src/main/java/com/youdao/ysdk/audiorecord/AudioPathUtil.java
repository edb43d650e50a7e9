package com.youdao.ysdk.audiorecord;

import android.os.Environment;

import java.io.File;

public class AudioPathUtil {

    /**
     * A new file path for a recording, in the app's record folder on external storage.
     */
    public static String getPath() {
        // The mkdirs result is ignored.
        File dir = new File(Environment.getExternalStorageDirectory(), "Youdao/Translator/record");
        dir.mkdirs();
        // Named by the current millisecond, so two calls in the same millisecond give the same
        // path.
        return new File(dir, "record_" + System.currentTimeMillis() + ".wav").getAbsolutePath();
    }
}
