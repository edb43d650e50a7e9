package com.youdao.sharesdk.listener;

/**
 * Passed along with a share; the clients report their results themselves.
 */
public interface OnShareExecuteListener {
}
