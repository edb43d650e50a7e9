/*
 * Contract for looking up a word's local dictionary entry and its suggestions, exact or not.
 */
package com.youdao.dict.queryserver;

import com.youdao.dict.model.LocalDictSuggest;
import com.youdao.dict.model.YDLocalDictEntity;

public interface LocalOcrPatchServer {
    YDLocalDictEntity queryWord(String word);
    LocalDictSuggest[] querySuggest(String word, boolean isExactMatch);
}
