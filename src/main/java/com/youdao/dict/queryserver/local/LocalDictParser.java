/*
 * Wraps the native dictParser library, which loads when the class initializes: the dictionary
 * index is opened from the app's assets on the first lookUpDict call, and each lookup then goes
 * through native code.
 */
package com.youdao.dict.queryserver.local;

import android.content.res.AssetManager;

import com.youdao.TranslatorApplication;
import com.youdao.dict.DictSetting;
import com.youdao.translator.common.utils.YLog;

import java.util.ArrayList;

public class LocalDictParser {
    static {
        System.loadLibrary("dictParser");
    }
    public static final int OPEN_SUCCEEDED = 0;
    public static final int OPEN_FAILED = -1;
    public static final int FILE_CORRUPTED = -2;
    /**
     * Holds the last code returned by open; it starts as OPEN_FAILED so the first lookup triggers
     * the open.
     */
    private static int mStatus = OPEN_FAILED;

    public static ArrayList<SYDDictResult> lookUpDict(String strWord, int nNumber){
        // Double-checked so concurrent first callers do not open the index twice; a failed open
        // leaves the status unsuccessful, so the next call tries again.
        if(mStatus != OPEN_SUCCEEDED){
            synchronized (LocalDictParser.class){
                if(mStatus != OPEN_SUCCEEDED){
                    mStatus = open(TranslatorApplication.getInstance().getAssets(),
                            DictSetting.LOCAL_DICT_DEFAULT_DIR+"/"+DictSetting.LOCAL_DICT_DEFAULT_INDEX_NAME,
                            DictSetting.LOCAL_DICT_DEFAULT_DIR);
                    YLog.d(DictSetting.LOCAL_DICT_DEFAULT_DIR+"/"+DictSetting.LOCAL_DICT_DEFAULT_INDEX_NAME);
                    if(mStatus != OPEN_SUCCEEDED){
                        YLog.e("Local dict file open error with status:"+mStatus+".");
                        // Callers treat this null the same as a lookup with no results.
                        return null;
                    }
                }
            }
        }
        return lookUp(strWord,nNumber);
    }

    /**
     * Synchronized, so native lookups from different threads run one at a time.
     */
    private static synchronized native ArrayList<SYDDictResult> lookUp(String strWord, int nNumber);
    private static native int open(AssetManager assetManager,String indexFile,String dictAssetDir);
    public native static void close();
}
