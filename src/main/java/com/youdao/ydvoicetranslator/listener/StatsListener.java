/*
 * One callback that receives a map of string key-value pairs for statistics.
 */
package com.youdao.ydvoicetranslator.listener;

import java.util.Map;

public interface StatsListener {

    void doStats(final Map<String, String> strs);
}
