/*
 * Holds the preference file name and key for asset update information.
 */
package com.youdao.dict.updator;

public class DictAssetsUpdator {
	public static final String ASSETS_UPDATOR_PREF_NAME = "com.youdao.dict.updator.assets";

	public static final String UPDATES_INFO = "updates_info";
}
