/*
 * Decides when to trigger a manual camera focus through a callback, based on the time since the
 * last focus and a count of failed attempts. Callers report failures and focus requests, and
 * needCallRequestAutoFocus then fires callAutoFocus, which resets both.
 */
package com.youdao.ocr.common;

/**
 * 自动Focus控制类。 保持频繁request，失败两次或短期内再长时间没成功也会再次手动Call Focus。
 * 
 */
public class AutoFocusController {
	// 两次手动对焦之间的最小间隔。
	private static final int MIN_INTERVAL = 1000;
	// 距上次对焦超过这个时间，需要手动Call一次Focus.
	private static final int MAX_INTERVAL = 3000;
	public static final float K1 = 0.45f;
	public static final float K2 = 0.60f;
	private long lastAutoFocusTime;
	private int failCount = 0;

	private AutoFocusCallBack callback;

	public AutoFocusController(AutoFocusCallBack callback) {
		this.callback = callback;
	}

	public void increaseFailCount() {
		failCount++;
	}

	/**
	 * 根据距上次对焦的时间和失败次数决定是否手动Call Focus，调用了则返回true
	 */
	public boolean needCallRequestAutoFocus() {
		boolean bCall = false;
		// For example, with 2 failures and 500 ms elapsed nothing is called, while at 1500 ms it
		// fires. Because lastAutoFocusTime starts at 0, the first check fires.
		if (System.currentTimeMillis() - lastAutoFocusTime > MAX_INTERVAL
				|| failCount >= 2) {
			if (System.currentTimeMillis() - lastAutoFocusTime > MIN_INTERVAL) {
				callAutoFocus();
				bCall = true;
			}
		} 
		return bCall;
	}

	public void setLastRequestFocusTime(){
		lastAutoFocusTime = System.currentTimeMillis();
	}
	/**
	 * 当上次自动Focus超过一定时间后在再次调用
	 */
	private void callAutoFocus() {
		if (callback != null)
			callback.callAutoFocus();
		lastAutoFocusTime = System.currentTimeMillis();
		failCount = 0;
	}

	public void clearCount() {
		lastAutoFocusTime = System.currentTimeMillis();
		failCount = 0;
	}

	public interface AutoFocusCallBack {
		void callAutoFocus();
	}

}
