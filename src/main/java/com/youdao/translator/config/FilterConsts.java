/*
 * String markers for matching hosts and URL schemes, finding href attributes in markup and
 * signalling a return to the main page.
 */
package com.youdao.translator.config;

/**
 * 常量等
 *
 */
public class FilterConsts {

	public static final String YOUDAO_MAIN_FILTER = "www.youdao.com";
	public static final String YOUDAO_HOST_FILTER = "youdao.com";
	public static final String TRANS_PROTOCOL = "ydtranslator://";
	public static final String HTTP_PROTOCOL = "http://";
	public static final String HREF_TAG = "href=\"";
	// 回退到主页面的filter
	public static final String BACK_MAIN_FILTER = "_back_main_";
}
