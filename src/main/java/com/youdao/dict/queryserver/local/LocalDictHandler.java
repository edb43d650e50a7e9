/*
 * Answers local word and suggestion lookups by asking LocalDictParser for up to
 * DictSetting.MAX_SUGGEST_NUMBER raw results and converting each with
 * YDLocalDictEntity.parseFromRaw. querySuggest keeps every result, or, when an exact match is
 * asked for, just those whose word matches ignoring case. queryWord picks a single entry,
 * preferring a match with identical case. Both return null for an empty word, for no results and
 * on any exception.
 */
package com.youdao.dict.queryserver.local;

import android.content.Context;
import android.text.TextUtils;

import com.youdao.dict.DictSetting;
import com.youdao.dict.model.LocalDictSuggest;
import com.youdao.dict.model.YDLocalDictEntity;
import com.youdao.dict.queryserver.LocalQueryServer;
import com.youdao.translator.common.utils.YLog;

import java.util.ArrayList;

/**
 * @brief 用jni代码查本地词库，并输出词典格式。
 *
 */
public class LocalDictHandler implements LocalQueryServer {
    private Context context;		//上下文环境

    public LocalDictHandler(Context context) {
        this.context = context;

    }

    @Override
    public LocalDictSuggest[] querySuggest(final String word,final boolean isExactMatch) {
        LocalDictSuggest[] suggests=null;
        if (!TextUtils.isEmpty(word)) {
            try{
                ArrayList<SYDDictResult> definitions = LocalDictParser.lookUpDict(word, DictSetting.MAX_SUGGEST_NUMBER);
                YLog.d("definitions size : " + (definitions == null ? 0 : definitions.size()));
                if (definitions == null){
                    return suggests;
                }
                else {
                    ArrayList<LocalDictSuggest> suggestArrayList = new ArrayList<LocalDictSuggest>();
                    for (SYDDictResult result: definitions) {
                        YLog.d("result : " + result.getStrInterp());
                        YDLocalDictEntity entity = YDLocalDictEntity.parseFromRaw(result);

                        // Example: querying "apple" with exact match keeps results "Apple" and
                        // "apple" but drops "applet"; without exact match all three are kept.
                        if (!isExactMatch) {
                            suggestArrayList.add(new LocalDictSuggest(entity.word, entity.getTranslations()));
                        } else {
                            if(word.toLowerCase().equals(entity.word.toLowerCase()))
                            {
                                suggestArrayList.add(new LocalDictSuggest(entity.word, entity.getTranslations()));

                            }
                        }
                    }
                    // The list is non-empty here, so toArray either fills the one-slot array for a
                    // single result or allocates a new array of the right size, leaving no empty
                    // slot.
                    suggests = suggestArrayList.size() == 0 ?null:suggestArrayList.toArray(new LocalDictSuggest[1]);
                    return suggests;
                }
            } catch (Exception e){ // exception
                // Any exception, including one from parsing a single result, yields null rather
                // than the suggestions gathered so far.
                return suggests;
            }
        } else { // empty word
            return suggests;
        }

    }

    @Override
    public YDLocalDictEntity queryWord(final String word) {
        YDLocalDictEntity entity = null;

        // 输入非空
        if (!TextUtils.isEmpty(word)) {
            try{
                YDLocalDictEntity multiCaseEntity = null;
                ArrayList<SYDDictResult> definitions = LocalDictParser.lookUpDict(word, DictSetting.MAX_SUGGEST_NUMBER);
                YLog.d("definitions size : " + (definitions == null ? 0 : definitions.size()));
                if (definitions == null){
                    return entity;
                }
                else {
                    for (SYDDictResult result: definitions) {
                        YLog.d("result : " + result.getStrInterp());
                        // A case-sensitive match wins and ends the loop at once.
                        if(word.equals(result.getStrWord()))
                        {
                            // 大小写完全一致，直接返回查询结果
                            return YDLocalDictEntity.parseFromRaw(result);

                        }else if(word.toLowerCase().equals(result.getStrWord().toLowerCase())) {
                            // Later case-insensitive matches overwrite earlier ones, so with no
                            // exact hit the last one wins: querying "Apple" against results
                            // "apple" then "APPLE" returns the APPLE entry.
                            multiCaseEntity = YDLocalDictEntity.parseFromRaw(result);
                        }
                    }
                    // Null when no result matches in any casing.
                    return multiCaseEntity;
                }
            } catch (Exception e){
                // exception
                e.printStackTrace();
                return entity;
            }
        } else {
            // empty word
            return entity;
        }
    }
}
