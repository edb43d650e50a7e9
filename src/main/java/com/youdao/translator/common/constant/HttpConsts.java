package com.youdao.translator.common.constant;

import com.youdao.translator.common.http.HttpRequester;

/**
 * Addresses and fixed values of the servers that the app calls.
 */
public class HttpConsts {

    public static final String DEFAULT_USER_AGENT = " translator/android";

    public static final String PRODUCT_KEY = "translator";

    /** Push registration; formatted with imei, keyfrom and the switch state. */
    public static final String REGISTER_URL = "http://pushreg.example/register?imei=%s&keyfrom=%s&push=%s";

    public static final String ACCESS_POINT_URL = "push-domain.example";

    /**
     * Ends with "keyfrom=", so the caller appends the keyfrom value.
     */
    public static final String AD_LOG_URL = "http://impservice.dictapp.youdao.com/imp/log?keyfrom=";

    /**
     * Ends with "?": HttpManager appends the common parameters directly.
     */
    public static final String TRANSLATE_A_URL = "http://fanyi.youdao.com/appapi/bing?";

    /**
     * Already carries parameters, so the caller appends the URL-encoded query and then "&" before
     * the common parameters.
     */
    public static final String SENTENCE_URL = "http://dict.youdao.com/jsonapi?client=mobile&dicts=sentences&q=";

    public static final String PUSH_SIGNATURE_URL = "http://www.translator.example/push/signature?";

    public static final String USER_INFO_URL = "http://www.translator.example/user/info?";

    public static final String ACTIVITY_CENTER_URL = "http://www.translator.example/activity/center?";

    /** Launch ad; formatted with keyfrom, imei, screen width and height. */
    public static String GET_LAUNCH_AD_URL() {
        // Read from HttpRequester at each call rather than copied into a constant here.
        return HttpRequester.GET_LAUNCH_AD_URL;
    }
}
