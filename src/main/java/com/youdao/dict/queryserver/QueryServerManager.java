/*
 * Routes a DictRequest to the local dictionary by its queryToken and wraps whatever comes back in
 * a DictResponse. One LocalQueryServer, built when the class loads, backs every lookup. getResult
 * first collapses extra spaces in the request word, then asks for a full entry, suggestions, a raw
 * OCR entry, or an OCR entry that falls back to the dictionary path.
 */
package com.youdao.dict.queryserver;

import android.text.TextUtils;

import com.youdao.TranslatorApplication;
import com.youdao.dict.model.DictRequest;
import com.youdao.dict.model.DictResponse;
import com.youdao.dict.model.LocalDictSuggest;
import com.youdao.dict.model.YDLocalDictEntity;
import com.youdao.dict.queryserver.local.LocalDictHandler;

/**
 * Query Manager, manager all query method
 */
public class QueryServerManager {
    private static final LocalQueryServer mLocalQueryServer;
    static {
        try {
            // init local dictionary server
            mLocalQueryServer = new LocalDictHandler(TranslatorApplication.getInstance());
        } catch (Exception e) {
            // A failure here surfaces as ExceptionInInitializerError on first use of the class,
            // and the class stays unusable for the rest of the process.
            throw new RuntimeException(
                    "QueryServerManager: error's occurred in static initialize!", e);
        }
    }
    /**
     * Get local dictionary query server
     */
    public static LocalQueryServer getLocalQueryServer(){
        return mLocalQueryServer;
    }
    public static DictResponse getResult(final DictRequest req) {
        Object result = null;
        // 删除多余空格
        if (req != null && !TextUtils.isEmpty(req.word)) {
            // The cleaned word is written back into the request, so the caller's req holds the
            // normalized form afterwards.
            req.word = deleteRedundantSpace(req.word);
        }
        switch (req.queryToken) {
            case DictRequest.LOCAL_DICT_QUERY_TOKEN:
                result = queryLocalDict(req.word);
                break;
            case DictRequest.LOCAL_SUGGEST_QUERY_TOKEN:
                result = queryLocalSuggest(req.word);
                break;

            case DictRequest.LOCAL_OCR_PATCH_TOKEN:
                result = queryLocalOCRPatch(req.word);
                break;

            case DictRequest.LOCAL_OCR_QUERY_TOKEN:
                result = queryLocalOCRPatch(req.word);
                // The raw lookup returns an entry even when its translations are empty; only a
                // null result falls through to queryLocalDict.
                if(result == null){
                    result = queryLocalDict(req.word);
                }
                break;

            default:
                break;
        }

        // Unknown tokens leave result null, yet the response is still marked SUCCESS.
        return new DictResponse(DictResponse.SUCCESS, result);
    }
    
    /**
     * 删除多余空格
     */
    public static String deleteRedundantSpace(String word) {
        if (!TextUtils.isEmpty(word)) {
        StringBuffer sBuffer = new StringBuffer();
        // Splits on the plain space only, so other whitespace inside a piece stays, though trim
        // strips it at piece ends. Example: "  hello   world " splits into empty pieces plus
        // "hello" and "world", which are joined as "hello world " and trimmed to "hello world".
        String[] wordLists = word.split(" ");
            if (wordLists != null) {
                for (String str : wordLists) {
                    if (!TextUtils.isEmpty(str)) {
                        sBuffer.append(str.trim() + " ");
                    }
                }
                word = sBuffer.toString().trim();
            }
        }
        return word;
    }
    public static YDLocalDictEntity queryLocalDict(final String word) {
        YDLocalDictEntity entity = getLocalQueryServer().queryWord(word);
        // An entry that is found but has no translations is replaced by a bare entity holding only
        // the query word and null translations, dropping any other fields; a null lookup result is
        // returned as null.
        if(entity!=null && (entity.translations==null || entity.translations.size()==0)){
            entity = new YDLocalDictEntity();
            entity.word = word;
            entity.translations = null;
        }
        return entity;
    }
    
    
    public static YDLocalDictEntity queryLocalOCRPatch(final String word) {
        return getLocalQueryServer().queryWord(word);
    }

    public static LocalDictSuggest[] queryLocalSuggest(final String word){
        // A null or empty word skips the server entirely and yields null.
        if(TextUtils.isEmpty(word))
            return null;
        return getLocalQueryServer().querySuggest(word,false);
    }
}
