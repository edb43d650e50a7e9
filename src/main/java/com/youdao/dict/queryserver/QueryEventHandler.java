package com.youdao.dict.queryserver;

import com.youdao.dict.model.DictRequest;
import com.youdao.dict.model.DictResponse;

/**
 * Query Event Handler ,widely used for framework's callbacks hooks 
 */
public interface QueryEventHandler {
	/**
	 * call this before running query
	 */
	public void beforeLoading(final DictRequest req);

	/**
	 * call this after query finished
	 */
	public void gotRenderEvent(final DictRequest req, final DictResponse resp);
}
