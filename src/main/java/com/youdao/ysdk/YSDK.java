package com.youdao.ysdk;

import com.youdao.translator.common.constant.HttpConsts;

/**
 * DEFAULT_USER_AGENT is read once, when the class loads; "Dalvik" stands in when http.agent is
 * unset.
 */
public class YSDK {
    /**
     * The system's agent with the app's suffix, as the web views send it.
     */
    public static final String DEFAULT_USER_AGENT = System.getProperty("http.agent", "Dalvik")
            + HttpConsts.DEFAULT_USER_AGENT;
}
