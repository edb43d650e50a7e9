/*
 * Adds the milliseconds between startUse and endUse to the "useInterval" preference total. The
 * start time is static and shared across all callers.
 */
package com.youdao.ocr.utils;

import com.youdao.translator.common.utils.PreferenceUtils;

public class UseTimeUtil {
	
	  static long startTime =0;
	  static long endTime =0;
	  public static void startUse(){
		  startTime=System.currentTimeMillis();
	  }
	  public static void endUse(){
		  endTime=System.currentTimeMillis();
		  // If startUse never ran, startTime is still 0 and the whole current epoch time is added.
		  long interval=endTime-startTime;
		  long allTime=PreferenceUtils.getLong("useInterval", 0);
		  allTime=allTime+interval;
		  PreferenceUtils.putLong("useInterval", allTime);
	  }
	  
}
