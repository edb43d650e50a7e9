/*
 * Background job that runs OCR on the bitmap given as its parameter and stores an OCRResult
 * through setResult. For the language at SUPPORT_ARRAY[1] it uses doOCR's single-word pick, then
 * checks the word, or a stemmed form of it, against the local dictionary. For any other language
 * it takes doMitavikOCR's filtered full text, which keeps the default SUCESS type even when that
 * text is null.
 */
package com.youdao.ocr.common;

import android.graphics.Bitmap;

import com.youdao.dict.model.YDLocalDictEntity;
import com.youdao.dict.queryserver.LocalQueryServer;
import com.youdao.dict.queryserver.QueryServerManager;
import com.youdao.ocr.controller.UIOperateController;
import com.youdao.translator.data.LanguageSelectData;

public class OCRJobRunnable extends UIOperateController.DictRunnable{
    public static final int FIRST_OCR_TIME_LIMIT = 2000;

    private LocalQueryServer queryServer;
    @Override
    public void run() {
        Bitmap img = (Bitmap)getPara();
        // Only the recognition call is timed, and the elapsed time decides whether an INVALID
        // result keeps its text.
        long time = System.currentTimeMillis();
        OCRResult result = new OCRResult();
        if (LanguageSelectData.SUPPORT_ARRAY[1].equals(LanguageSelectData.getOcrLangFrom())) {
            result = OCREngine.getInstance().doOCR(img);
        } else {
            result.setResult(OCREngine.getInstance().doMitavikOCR(img));
        }
        time = System.currentTimeMillis() - time;

        if (result.getResultType() == OCRResult.RESULT_TYPE.SUCESS){
            if (LanguageSelectData.getOcrLangFrom().equals(LanguageSelectData.SUPPORT_ARRAY[1])) {
                // When the exact word is missing, the stem is tried first. Next comes the stem
                // plus "e" when the stemmer reports a duplicate. The result text is replaced only
                // when one of these lookups succeeds.
                if (!isInLocalDict(result.getResult())) {

                    // 试试词干形式是否在本地词典中
                    DictWordStemmer stemmer = new DictWordStemmer(new String(result.getResult()));
                    if (!stemmer.toString().equals(result.getResult())
                            && isInLocalDict(stemmer.toString())) {
                        result.setResult(stemmer.toString());
                        result.setIsInLocalDict(true);
                    } else if (stemmer.hasDup()
                            && isInLocalDict(stemmer.toString() + "e")){
                        result.setResult(stemmer.toString() + "e");
                        result.setIsInLocalDict(true);
                    } else {
                        result.setIsInLocalDict(false);
                    }
                } else {
                    result.setIsInLocalDict(true);
                }
            }
        }else if(result.getResultType() != OCRResult.RESULT_TYPE.INVALID || time >= FIRST_OCR_TIME_LIMIT){
            result.setResult(null);
            result.setIsInLocalDict(false);
        }

        setResult(result);
    }

    /**
     * Fetches the local query server on first use and reuses it afterwards. A word counts as
     * present only when its entry is non-null and non-empty.
     */
    private boolean isInLocalDict(String word) {
        if(queryServer == null) {
            queryServer = QueryServerManager.getLocalQueryServer();
        }
        YDLocalDictEntity dict = queryServer.queryWord(word);
        return dict != null && !dict.isEmpty();
    }
}
