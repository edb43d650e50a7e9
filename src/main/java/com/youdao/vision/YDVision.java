/*
 * Loads the native YDVision library on first use of the class and exposes its text background
 * removal call.
 */
package com.youdao.vision;

import android.graphics.Rect;

import java.util.Vector;

public class YDVision
{
	static {
		System.loadLibrary("YDVision");
	}

	public static native int[] removeTextBackgroundByRegion(Vector<Rect> boxList, int[] pixels, int width, int height, float textAngle);
}
