package com.youdao.dict.queryserver;

import com.youdao.dict.model.LocalDictSuggest;
import com.youdao.dict.model.YDLocalDictEntity;

/**
 * Local Dictionary Query Server
 *
 */
public interface LocalQueryServer {
	/**
	 * Query Suggest only, example: Can you find this word ?
	 */
	public LocalDictSuggest[] querySuggest(final String word,final boolean isExactMatch);

	/**
	 * Query translating result
	 */
	public YDLocalDictEntity queryWord(final String word);
}
