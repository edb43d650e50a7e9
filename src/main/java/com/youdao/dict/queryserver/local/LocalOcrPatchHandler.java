/*
 * Answers word lookups from a dictionary read out of the app's assets, creating the reader lazily
 * on the first query and reusing it afterward. A non-empty definition becomes the only translation
 * of a new entity, while empty words, missing definitions and any error all yield null.
 * Suggestions are never served.
 */
package com.youdao.dict.queryserver.local;

import android.content.Context;
import android.text.TextUtils;

import com.youdao.dict.DictSetting;
import com.youdao.dict.model.LocalDictSuggest;
import com.youdao.dict.model.YDLocalDictEntity;
import com.youdao.dict.queryserver.LocalOcrPatchServer;

import java.io.IOException;

public class LocalOcrPatchHandler implements LocalOcrPatchServer {

    private Context context;
    private LocalOcrPatchReader ocrPatchReader = null;

    public LocalOcrPatchHandler(Context context) {
        this.context = context;
    }

    /**
     * Builds the reader on the first call only; later calls keep that instance.
     */
    public void tryToCreateDict() throws IOException {
        if (ocrPatchReader == null) {
            ocrPatchReader = new LocalOcrPatchReader(context.getAssets(),
                    DictSetting.LOCAL_DICT_DEFAULT_DIR);
        }
    }

    @Override
    public YDLocalDictEntity queryWord(String word) {
        if (TextUtils.isEmpty(word)) {
            return null;
        }
        YDLocalDictEntity entity = null;
        try {
            tryToCreateDict();
            String def = ocrPatchReader.getDefinition(word);
            if (def != null && def.length() > 0) {
                entity = new YDLocalDictEntity();
                entity.word = word;
                entity.translations.add(def);
            }
        } catch (Exception e) {
            return null;
        }
        return entity;
    }

    @Override
    public LocalDictSuggest[] querySuggest(String word, boolean isExactMatch) {
        return null;
    }

}
