/*
 * Holds mutable static URL prefixes for speech audio requests. Callers append an audio value to
 * them, and the three dictvoice prefixes differ only in their type parameter.
 */
package com.youdao.ocr.common.constant;

public class HttpConsts {

	public static String SPEACH_URL="http://dict.example/speech?audio=";
	public static String SOUND_US_A="http://dict.example/dictvoice?type=2&audio=";
	public static String SOUND_US_B="http://dict.example/dictvoice?type=3&audio=";
	public static String SOUND_UK="http://dict.example/dictvoice?type=1&audio=";

}
